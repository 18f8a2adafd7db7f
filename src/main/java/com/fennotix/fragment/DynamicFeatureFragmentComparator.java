package com.fennotix.fragment;

import android.util.Log;

import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.Model;

import java.util.Comparator;

/**
 * Orders fragments by the feature index of their AppFeature. The feature looked up by name in the
 * model's App is preferred; the fragment's own feature is used only when the model has no App.
 */
public class DynamicFeatureFragmentComparator implements Comparator<DynamicFeatureFragment> {
	private static final String TAG = DynamicFeatureFragmentComparator.class.getName();
	/**
     * Compares its two dynamicFeatureFragments for order by feature index.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     */
	public int compare(DynamicFeatureFragment dynamicFeatureFragment1, DynamicFeatureFragment dynamicFeatureFragment2) {
		if (dynamicFeatureFragment1 == null || dynamicFeatureFragment2 == null) {
			Log.e(TAG, "Failed to compare " + dynamicFeatureFragment1 + " with " + dynamicFeatureFragment2);
			// Null fragments, missing features and missing indices all compare as equal and are
			// only logged.
			return 0;
		}
		String appFeatureName1 = dynamicFeatureFragment1.getAppFeatureName();
		String appFeatureName2 = dynamicFeatureFragment2.getAppFeatureName();
		AppFeature appFeature1;
		AppFeature appFeature2;
		AppContent appContent = Model.getAppContent();
		if(appContent != null 
			&& appContent.getApp() != null)
		{
			App app = appContent.getApp();
			appFeature1 = app.appFeatureForName(appFeatureName1);
			appFeature2 = app.appFeatureForName(appFeatureName2);
		} else {
			//If the model does not deliver an App, take the AppFeature from the dynamicFeatureFragment.
			appFeature1 = dynamicFeatureFragment1.getAppFeature();
			appFeature2 = dynamicFeatureFragment2.getAppFeature();
		}
		if (appFeature1 == null || appFeature2 == null) {
			Log.e(TAG, "Failed to compare " + dynamicFeatureFragment1 + " with " 
					+ dynamicFeatureFragment2 + ". AppFeature(s) missing.");
			return 0;
		}
		int result;
		Integer featureIndex1 = appFeature1.getFeatureIndex();
		Integer featureIndex2 = appFeature2.getFeatureIndex();
		if (featureIndex1 == null || featureIndex2 == null) {
			Log.e(TAG, "Failed to compare " + dynamicFeatureFragment1 + " with " 
					+ dynamicFeatureFragment2 + ". FeatureIndex(es) missing.");
			 result = 0;
		} else {
			// Numeric comparison without subtraction, so 2 against 10 gives a negative result and
			// large values cannot overflow.
			result = featureIndex1.compareTo(featureIndex2);
		}
		return result;
	}
}
