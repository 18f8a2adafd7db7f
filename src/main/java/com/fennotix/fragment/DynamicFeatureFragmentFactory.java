/*
 * Maps each AppFeature's name to a new fragment of the matching class, skipping null features and
 * unknown names with a warning. A fresh fragment is made on every call, and the list follows the
 * set's iteration order.
 */
package com.fennotix.fragment;

import android.util.Log;

import com.fennotix.TinyApplication;
import com.fennotix.fragment.features.appsme.DealsFeatureFragment;
import com.fennotix.fragment.features.appsme.FacebookFeedFeatureFragment;
import com.fennotix.fragment.features.appsme.FormFeatureFragment;
import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment;
import com.fennotix.fragment.features.appsme.ShareFeatureFragment;
import com.fennotix.fragment.features.appsme.TwitterFeedFeatureFragment;
import com.fennotix.fragment.features.appsme.VideoFeatureFragment;
import com.fennotix.model.AppFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Creates the feature fragments of the app's features.
 */
public class DynamicFeatureFragmentFactory {
	private static final String TAG = DynamicFeatureFragmentFactory.class.getName();

	/**
	 * @return a new fragment for each feature that has a fragment class, unordered; features
	 *         without one are skipped. The list is mutable, so the caller can sort it.
	 */
	public static List<DynamicFeatureFragment> createInstances(Set<AppFeature> appFeatures) {
		List<DynamicFeatureFragment> fragments = new ArrayList<DynamicFeatureFragment>();
		// A null set yields an empty list, not null, so callers can iterate without checking.
		if (appFeatures == null) {
			Log.e(TAG, "No AppFeatures to create fragments for.");
			return fragments;
		}
		for (AppFeature appFeature : appFeatures) {
			// E.g. a set holding a deals feature and one with an unknown name gives one
			// DealsFeatureFragment and one warning.
			DynamicFeatureFragment fragment = createInstance(appFeature == null ? null : appFeature.getName());
			if (fragment == null) {
				Log.w(TAG, "No fragment for the feature " + appFeature + ", skipped.");
			} else {
				fragments.add(fragment);
			}
		}
		if (TinyApplication.DEBUG) Log.d(TAG, "Created " + fragments.size() + " fragments for " + appFeatures.size() + " features.");
		return fragments;
	}

	/** @return a new fragment for the feature name, or null if the name has no fragment class */
	private static DynamicFeatureFragment createInstance(String featureName) {
		// A switch on a null String throws a NullPointerException, hence the check first.
		if (featureName == null) {
			return null;
		}
		// Case labels on a String must be compile-time constants, so the AppFeature.Names values
		// have to stay constants; the match is exact and case-sensitive.
		switch (featureName) {
		case AppFeature.Names.DEALS:
			return new DealsFeatureFragment();
		case AppFeature.Names.FACEBOOK_FEED:
			return new FacebookFeedFeatureFragment();
		case AppFeature.Names.TWITTER_FEED:
			return new TwitterFeedFeatureFragment();
		case AppFeature.Names.FORM:
			return new FormFeatureFragment();
		case AppFeature.Names.LOYALTY:
			return new LoyaltyFeatureFragment();
		case AppFeature.Names.SHARE:
			return new ShareFeatureFragment();
		case AppFeature.Names.VIDEO:
			return new VideoFeatureFragment();
		default:
			return null;
		}
	}
}
