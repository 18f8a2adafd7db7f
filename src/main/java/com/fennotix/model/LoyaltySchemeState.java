/*
 * Names are persisted, so renaming a constant makes valueOf fail on names already stored.
 */
package com.fennotix.model;

/**
 * State of the loyalty card: collecting stamps, a changed scheme to accept, or a full card to
 * redeem. The names are used as template actions and stored in the preferences.
 */
public enum LoyaltySchemeState {
	additive, update, redeem
}
