// Stand-in for the social network SDK's app events logger (com.facebook.AppEventsLogger): it
// checks and logs the application id the app activates. Nothing is sent.
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * App activation logger.
 */
public class AppEventsLogger {

	private static final String TAG = AppEventsLogger.class.getSimpleName();

	public static void activateApp(Context context, String applicationId) {
		if (context == null) throw new IllegalArgumentException("context is null");
		if (applicationId == null || applicationId.isEmpty()) {
			throw new IllegalArgumentException("applicationId is blank");
		}
		// Only writes to the log here, whereas the real SDK sends the activation event over the
		// network.
		Log.i(TAG, "activated app " + applicationId);
	}
}
