/*
 * Reacts only to BOOT_COMPLETED, ignoring a null or any other intent, and asks LocationService to
 * synchronize monitoring again; any throwable from that call is caught and logged, so it never
 * escapes onReceive.
 */
package com.fennotix.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennotix.TinyApplication;

/**
 * Proximity alerts don't survive a reboot: re-registers them after BOOT_COMPLETED.
 */
public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = BootReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.w(TAG, "Ignoring the intent " + intent);
			return;
		}
		if (TinyApplication.INFO) Log.i(TAG, "Device rebooted, re-registering the proximity alerts.");
		try {
			LocationService.getInstance().synchronizeMonitoring(true);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in onReceive()", t);
		}
	}
}
