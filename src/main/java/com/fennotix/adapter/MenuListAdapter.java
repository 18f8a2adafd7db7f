/*
 * Adapts a list of DynamicFeatureFragment objects to menu rows, each showing the fragment's
 * display name and tab icon. The ArrayAdapter superclass is given the fragments' tab tags, so its
 * count and getItem follow that list. getView reads the fragment at the same position from the
 * kept fragment list.
 */
package com.fennotix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.EmbeddableIntoTabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List adapter that shows all menu items available for this app.
 */
public class MenuListAdapter extends ArrayAdapter<String> {
 
	private static final String TAG = MenuListAdapter.class.getName();

	private final Context context;
	/**
	 * Static, so every adapter instance shares it, and each new adapter replaces it with its own
	 * tags.
	 */
	private static List<String> values;
	private final List<DynamicFeatureFragment> dynamicFeatureFragments;
 
	public MenuListAdapter(Context context, List<DynamicFeatureFragment> dynamicFeatureFragments) {
		super(context, R.layout.menu_item, getValues(dynamicFeatureFragments));
		this.dynamicFeatureFragments = dynamicFeatureFragments;
		this.context = context;
	}
 
	/**
	 * Get all values.
	 * For convenient data storage in superclass only.
	 */
	private static List<String> getValues(List<DynamicFeatureFragment> dynamicFeatureFragments) 
	{
		values = new ArrayList<String>();
		for (EmbeddableIntoTabHost embeddableIntoTabHost : dynamicFeatureFragments)
		{
			values.add(embeddableIntoTabHost.getTabsTag());
		}
		return values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.menu_item, parent, false);
		TextView menuText = (TextView) rowView.findViewById(R.id.menu_text);
		ImageView menuIcon = (ImageView) rowView.findViewById(R.id.menu_icon);
		
		DynamicFeatureFragment dynamicFeatureFragment = dynamicFeatureFragments.get(position);
		if(dynamicFeatureFragment == null) Log.e(TAG, "DynamicFeatureFragment is null.");
		String displayName = dynamicFeatureFragment.getDisplayName();
		int resource = dynamicFeatureFragment.getTabsIcon();
 
		menuText.setText(displayName);
		menuIcon.setImageResource(resource);
		
		return rowView;
	}
 
	private String firstLetterUpperCase(String string) {
		if (string == null || string.length() < 1) {
			Log.e(TAG, "Can't capitalize blank String.");
			return string;
		} else {
			// Example: "deals" becomes "Deals"; casing uses the UK locale, so the result does not
			// depend on the device locale.
			return string.substring(0, 1).toUpperCase(Locale.UK) + string.substring(1, string.length());
		}
	}
}
