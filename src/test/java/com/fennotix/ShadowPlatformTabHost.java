/*
 * Makes the shadowed TabHost ignore a request for the tab that is already current, so the
 * tab-change listener is not called a second time.
 */
package com.fennotix;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost calls the listener again when the selected tab is selected, which the
 * platform's does not; ContentActivity re-selects the current tab while centring it.
 */
@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowTabHost {
	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		// Any other index goes to Robolectric's implementation.
		if (index != getCurrentTab()) {
			super.setCurrentTab(index);
		}
	}
}
