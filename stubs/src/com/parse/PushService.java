// Stand-in for the push service SDK's service (com.parse.PushService, a manifest service): it keeps
// channel subscriptions and the default push callback in a SharedPreferences file of its own
// ("com.parse.push"), so they survive restarts and can be read back. No push is received.
package com.parse;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

/**
 * Push subscriptions: the channels subscribed to, the activity each opens, and the default
 * activity a push opens.
 */
public class PushService extends Service {

	private static final String TAG = PushService.class.getSimpleName();

	/** Name of the SharedPreferences file holding the push state. */
	public static final String PREFS_NAME = "com.parse.push";

	private static final String KEY_CHANNELS = "channels";
	private static final String KEY_CHANNEL_CALLBACK_PREFIX = "callback.";
	private static final String KEY_DEFAULT_CALLBACK = "defaultCallback";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Subscribes to a channel; a push on it opens the given activity.
	 */
	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		if (channel == null || cls == null) throw new IllegalArgumentException("channel and class are required");
		final SharedPreferences prefs = prefs(context);
		final Set<String> channels = new TreeSet<String>(prefs.getStringSet(KEY_CHANNELS, new TreeSet<String>()));
		channels.add(channel);
		// Saved only on the device here, whereas the real subscribe() also registers the channel
		// with the push service.
		prefs.edit()
				.putStringSet(KEY_CHANNELS, channels)
				.putString(KEY_CHANNEL_CALLBACK_PREFIX + channel, cls.getName())
				.commit();
		Log.i(TAG, "subscribed to " + channel + " -> " + cls.getName());
	}

	/**
	 * Drops a channel subscription and its activity.
	 */
	public static synchronized void unsubscribe(Context context, String channel) {
		final SharedPreferences prefs = prefs(context);
		final Set<String> channels = new TreeSet<String>(prefs.getStringSet(KEY_CHANNELS, new TreeSet<String>()));
		channels.remove(channel);
		prefs.edit()
				.putStringSet(KEY_CHANNELS, channels)
				.remove(KEY_CHANNEL_CALLBACK_PREFIX + channel)
				.commit();
		Log.i(TAG, "unsubscribed from " + channel);
	}

	/**
	 * Sets the activity a push without a channel opens; null clears it.
	 */
	public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		final SharedPreferences.Editor editor = prefs(context).edit();
		if (cls == null) {
			editor.remove(KEY_DEFAULT_CALLBACK);
		} else {
			editor.putString(KEY_DEFAULT_CALLBACK, cls.getName());
		}
		editor.commit();
		Log.i(TAG, "default push callback: " + (cls == null ? "none" : cls.getName()));
	}

	/**
	 * The channels subscribed to, as a copy (safe to unsubscribe while iterating).
	 */
	public static synchronized Set<String> getSubscriptions(Context context) {
		return new TreeSet<String>(prefs(context).getStringSet(KEY_CHANNELS, new TreeSet<String>()));
	}

	/**
	 * Class name of the default push callback activity, or null when none is set.
	 */
	public static synchronized String getDefaultPushCallback(Context context) {
		return prefs(context).getString(KEY_DEFAULT_CALLBACK, null);
	}

	/**
	 * Class name of the activity a channel's push opens, or null when not subscribed.
	 */
	public static synchronized String getChannelCallback(Context context, String channel) {
		return prefs(context).getString(KEY_CHANNEL_CALLBACK_PREFIX + channel, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only logs the saved subscriptions here; the real service keeps a connection open and
		// receives pushes.
		Log.i(TAG, "started; subscriptions: " + getSubscriptions(this));
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
