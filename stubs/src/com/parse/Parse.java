// Stand-in for the push service SDK's entry point (com.parse.Parse): it keeps the keys the app
// initializes it with, so a run or a test can read them back. No network is used.
package com.parse;

import android.content.Context;
import android.util.Log;

/**
 * Push service set-up: holds the application id and client key of the last initialize() call.
 */
public class Parse {

	private static final String TAG = Parse.class.getSimpleName();

	private static String applicationId;
	private static String clientKey;

	/**
	 * Keeps the keys for the push service. Blank keys are refused, as the service could not be
	 * reached with them.
	 */
	public static synchronized void initialize(Context context, String applicationId, String clientKey) {
		if (context == null) throw new IllegalArgumentException("context is null");
		if (applicationId == null || applicationId.trim().isEmpty()) {
			throw new IllegalArgumentException("applicationId is blank");
		}
		if (clientKey == null || clientKey.trim().isEmpty()) {
			throw new IllegalArgumentException("clientKey is blank");
		}
		// Only keeps the keys and logs them, whereas the real initialize() also sets up the SDK to
		// talk to the service.
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
		Log.i(TAG, "initialized with application id " + applicationId);
	}

	/** The application id of the last initialize() call, or null. */
	public static synchronized String getApplicationId() {
		return applicationId;
	}

	/** The client key of the last initialize() call, or null. */
	public static synchronized String getClientKey() {
		return clientKey;
	}
}
