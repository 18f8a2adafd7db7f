package com.fennotix.fragment;

import android.content.Context;
import android.widget.TabHost;

/**
 * Something that shows as a tab of the main screen's TabHost (and a row of the sliding menu).
 */
public interface EmbeddableIntoTabHost {

	/** Adds this one's tab (indicator and content) to the tabHost. */
	void embedIntoTabHost(Context context, TabHost tabHost);

	/** @return the tag of the tab, unique among the tabs */
	String getTabsTag();

	/** @return the drawable resource id of the tab's icon */
	int getTabsIcon();

	/** @return the name shown on the tab */
	String getDisplayName();
}
