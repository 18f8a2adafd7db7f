/*
 * Sends app usage to Google Analytics and to an in-house endpoint. Every Google Analytics method
 * first calls initGoogleTracker, which reads the tracking id from string resources and starts the
 * shared static tracker. The method then forwards the page view, event, dispatch or stop to that
 * tracker, or logs a warning if none exists. Event categories take the form
 * /<appId>/android_smartphone, and the static action and label strings fill the other event
 * fields. sendInstallInHouse reports an install with an HTTP GET on a background thread instead.
 */
package com.fennotix.util;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fennotix.R;
import com.fennotix.TinyApplication;

public class TrackingUtils {

	private final static String TAG = TrackingUtils.class.getName();

	/**
	 * Shared by all tracking methods; set only by initGoogleTracker and null until a valid id has
	 * been read once.
	 */
	private static GoogleAnalyticsTracker mGAT;

	public static String EVENT_ACTION_INSTALL = "install";
	public static String EVENT_ACTION_CONTACTS = "contact";
	public static String EVENT_ACTION_DEALS = "deals";
	public static String EVENT_ACTION_GALLERY = "gallery";
	public static String EVENT_ACTION_MAP = "map";
	public static String EVENT_ACTION_FACEBOOK = "facebook";
	public static String EVENT_ACTION_TWITTER = "twitter";
	public static String EVENT_ACTION_LINKEDIN = "linkedin";
	public static String EVENT_ACTION_CALL = "call";
	public static String EVENT_ACTION_EMAIL = "email";
	public static String EVENT_ACTION_WEBSITE = "website";
	public static String EVENT_ACTION_SHARE = "share";

	public static String EVENT_LABEL_FIRST_RUN = "firstRun";
	public static String EVENT_LABEL_ON_VIEW_MAP = "onViewMap";
	public static String EVENT_LABEL_ON_CALL = "onCall";
	public static String EVENT_LABEL_ON_EMAIL = "onEmail";
	public static String EVENT_LABEL_ON_WEBSITE = "onWebsite";
	public static String EVENT_LABEL_ON_VIEW_IMAGE = "onViewImage";
	public static String EVENT_LABEL_ON_CLAIM = "onClaim";
	public static String EVENT_LABEL_ON_VIEW_PROFILE = "onViewProfile";
	public static String EVENT_LABEL_ON_SHARE_VIA_FACEBOOK = "onShareViaFacebook";
	public static String EVENT_LABEL_ON_SHARE_VIA_TWITTER = "onShareViaTwitter";
	public static String EVENT_LABEL_ON_SHARE_VIA_EMAIL = "onShareViaEmail";
	public static String EVENT_LABEL_ON_VISIT_WEBSITE = "onVisitWebsite";

	public static String TF_LOGIN_OPENED = "TF_LOGIN_OPENED";
	public static String TF_LOGIN_SUCCESSFUL = "TF_LOGIN_SUCCESSFUL";
	public static String TF_LOGIN_FAILED = "TF_LOGIN_FAILED";

	public static String ANDROID_SMARTPHONE_LABEL = "android_smartphone";

    /**
     * Holds the id read on the latest initGoogleTracker call, overwritten every time.
     */
    private static String googleTrackId = null;

	/**
	 * Runs on every tracking call, so the tracker is started again each time, not once per
	 * process. If the id is rejected, mGAT keeps whatever value it had before, so a tracker
	 * started earlier is still returned.
	 */
	private static GoogleAnalyticsTracker initGoogleTracker(final Context cxt) {
		final String funcName = "initGoogleTracker()";
        googleTrackId = cxt.getString(R.string.google_track_id);

        if (TinyApplication.DEBUG) {
            Log.d(TAG, funcName + " googleTrackId:" + googleTrackId);
        }

		// Ids shorter than two characters count as missing and leave the tracker unstarted.
		if (googleTrackId != null && googleTrackId.length() > 1) {
			mGAT = GoogleAnalyticsTracker.getInstance();
			mGAT.start(googleTrackId, cxt);

			if (TinyApplication.INFO) {
				Log.i(TAG, "GoogleAnalyticsTracker started for: " + googleTrackId);
			}
		} else {
            String errMsg = "googleTrackId is missing, couldn't start trackign.";
			Log.w(TAG, errMsg);
		}

		return mGAT;
	}

    /**
     * Tracks a page view using the GoogleAnalyticsTracker via the initGoogleTracker() method.
     *
     * @param cxt
     * @param pageLabel
     * @param optionalTrackUrl
     */
    public static void trackPageView(final Context cxt, final String pageLabel, final String optionalTrackUrl) {
		final String funcName = "trackPageView()";

		initGoogleTracker(cxt);
		if (mGAT != null) {
			mGAT.trackPageView(pageLabel);

			if (TinyApplication.DEBUG) {
				Log.d(TAG, funcName + " + pageLabel=" + pageLabel);
			}
		} else {
			Log.w(TAG, "not tracked pageview for pageLabel " + pageLabel);
		}
	}

	public static void trackEvent(final Context cxt, final String category,
                                  final String action, final String label) {
		final String funcName = "trackEvent()";

		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Category:" + category + ", action:" + action);
		}

		initGoogleTracker(cxt);
		if (mGAT != null) {
			// The event value is always 1.
			mGAT.trackEvent(category, action, label, 1);

			if (TinyApplication.DEBUG) {
				Log.d(TAG, funcName + " catgory=" + category + ", action=" + action
						+ ", label=" + label);
			}
		} else {
			Log.w(TAG, "Failed to track event: catgory="
					+ category + ", action=" + action + ", label=" + label);
		}
	}

	public static void syncTracking(final Context cxt) {
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "syncTracking() initialising Google Tracker.");
		}
		initGoogleTracker(cxt);
		if (mGAT != null) {
			mGAT.dispatch();
		}
	}

	public static void stopTracking(final Context cxt) {
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "stopTracking() initialising Google Tracker.");
		}
		// The tracker is started here before being stopped, so stop always acts on a tracker
		// started with the current id.
		initGoogleTracker(cxt);
		if (mGAT != null) {
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "stopTracking() stopping Google Tracker.");
			}
			mGAT.stop();
		}
	}

	/**
	 * For example, an app id "abc" gives "/abc/android_smartphone".
	 */
	public static String getCategory() {
		String appId = TinyApplication.getAppId();
		return "/" + appId + "/" + ANDROID_SMARTPHONE_LABEL;
	}

	public static void sendInstallTrackEvent() {
		Context context = TinyApplication.getInstance()
				.getApplicationContext();
		String funcName = "sendInstallTrackEvent()";

		try {
			String appID = TinyApplication.getAppId();
			// Builds the same string that getCategory returns.
			String category = "/" + appID + "/";
			category += ANDROID_SMARTPHONE_LABEL;
			String action = TrackingUtils.EVENT_ACTION_INSTALL;
			String label = TrackingUtils.EVENT_LABEL_FIRST_RUN;
			TrackingUtils.trackEvent(context, category, action, label);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in " + funcName, t);
		}
	}

	public static void sendInstallInHouse() {
		String id = TinyApplication.getAppId();
		String domain = TinyApplication.getDomain();
		// Gives "<domain>/AppAnalytics?id=<id>&platform=android_smartphone&event=install", with
		// the parts concatenated as they are.
		final String analyticsServiceUrl = domain + "/AppAnalytics?"
				+ "id=" + id + "&platform=" + ANDROID_SMARTPHONE_LABEL
				+ "&event=" + EVENT_ACTION_INSTALL;
		// Runs the request off the calling thread at minimum priority; nothing waits for it and
		// its result is ignored.
		Thread thread = new Thread() {
			public void run() {
				// Dont need to check output response.
				HttpUtils.doHttpGetRequest(analyticsServiceUrl);
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public static void trackTwitterShare() {
		// Uses the application context, so this can be called without an Activity.
		Context context = getContext();
		String category = getCategory();
		String label = EVENT_LABEL_ON_SHARE_VIA_TWITTER;
		String action = EVENT_ACTION_SHARE;
		trackEvent(context, category, action, label);
	}

	private static Context getContext() {
		Context context = TinyApplication.getInstance().getApplicationContext();
		return context;
	}
}
