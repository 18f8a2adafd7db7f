/*
 * Lowercase constant names let name() and valueOf() map straight to template action strings.
 */
package com.fennotix.model;

/**
 * Kind of the loyalty dialog the card's main button opens; the names are the template actions.
 */
public enum LoyaltyDialogType {
	additive, update, redeem
}
