/*
 * Matches an AppFeature whose name equals the configured name, for filtering feature collections
 * with Guava.
 */
package com.fennotix.model;

import android.util.Log;

import com.google.common.base.Predicate;

/**
 * A predicate for use by the FluentIterable class in the Google Guava library.
 * Filtering an iterator is useful.
 * 
 */
public class AppFeaturePredicate implements Predicate<AppFeature> {
	private static final String TAG = AppFeaturePredicate.class.getName();
	
	private String appFeatureName = null;
	
	/**
	 * A blank name is logged, not rejected, and is stored as given.
	 */
	public AppFeaturePredicate(String appFeatureName) {
		if(appFeatureName == null || (appFeatureName.length() < 1)) {
			Log.e(TAG,"appFeatureName was blank.");
		}
		setAppFeatureName(appFeatureName);
	}
	
	/**
	 * A null feature, or a feature with a null name, never matches; otherwise the result is an
	 * exact, case-sensitive equals against the stored name.
	 */
	@Override
	public boolean apply(AppFeature appFeature) {
		boolean isComparisonCorrect;
		if(appFeature == null) {
			isComparisonCorrect = false;
		} else {
			if(appFeature.getName() == null) {
				isComparisonCorrect = false;
			} else {
				isComparisonCorrect = this.appFeatureName.equals(appFeature.getName());
			}
			
		}
		return isComparisonCorrect;
	}

	public String getAppFeatureName() {
		return appFeatureName;
	}

	/**
	 * Uses the same blank check as the constructor, so renaming later is logged the same way.
	 */
	public void setAppFeatureName(String appFeatureName) {
		if(appFeatureName == null || (appFeatureName.length() < 1)) {
			Log.e(TAG,"appFeatureName was blank.");
		}

		this.appFeatureName = appFeatureName;
	}
	
}
