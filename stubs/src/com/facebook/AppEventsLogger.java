// Stand-in for the social network SDK's app events logger (com.facebook.AppEventsLogger): it
// records the application ids the app activates, so a run or a test can read them back.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * App activation logger: keeps each activateApp() id, in order.
 */
public class AppEventsLogger {

	private static final String TAG = AppEventsLogger.class.getSimpleName();

	private static final List<String> activatedAppIds = new ArrayList<String>();

	public static synchronized void activateApp(Context context, String applicationId) {
		if (context == null) throw new IllegalArgumentException("context is null");
		if (applicationId == null || applicationId.isEmpty()) {
			throw new IllegalArgumentException("applicationId is blank");
		}
		activatedAppIds.add(applicationId);
		Log.i(TAG, "activated app " + applicationId);
	}

	/** The ids passed to activateApp() since the process started, in order. */
	public static synchronized List<String> getActivatedAppIds() {
		return new ArrayList<String>(activatedAppIds);
	}
}
