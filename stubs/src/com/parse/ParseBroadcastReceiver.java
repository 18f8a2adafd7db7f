// Stand-in for the push service SDK's receiver (com.parse.ParseBroadcastReceiver, named in the
// manifest): whatever it receives, it makes sure the push service runs.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts PushService on each broadcast it is registered for.
 */
public class ParseBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ParseBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "received " + (intent == null ? null : intent.getAction()) + ", starting PushService");
		try {
			context.startService(new Intent(context, PushService.class));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to start PushService", t);
		}
	}
}
