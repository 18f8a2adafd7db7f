package com.fennotix.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.fennotix.LaunchActivity;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Region;
import com.fennotix.util.Utils;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Directed Intent receiver for Proximity/Geo-fencing events.
 */
public class ProximityReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.fennotix.location.REGION_ENTRY_OR_EXIT";
	
	/**
	 * A default tag for logging is we need one.
	 */
	private static final String TAG = ProximityReceiver.class.getName();

	/**
	 * We delay showing the notifications by a few seconds.
	 */
	private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors
			.newScheduledThreadPool(1);

	/**
	 * For determining if the current time is during operating hours.
	 */
	private final OpeningTimesService openingTimesService = OpeningTimesService.getInstance();

	/**
	 * For controlling the frequency of when and if a region enter or exit can notify the user.
	 * 
	 */
	private final RateLimiter rateLimiter = RateLimiter.getInstance();
	
	/**
	 * Everything runs inside a catch-all so any failure, including a missing or unknown region, is
	 * logged instead of escaping the receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing "entering" extra counts as an exit.
			boolean isEntering = intent.getBooleanExtra("entering", false);
			Optional<CircularRegion> region = regionOfIntent(intent);
			
			Utils.persistentGeoLog("NEW PROXIMITY MESSAGE RECEIVED");
			Utils.persistentGeoLog("=============================================");
			Utils.persistentGeoLog("isEntering: " + isEntering + ", Region: "
					+ ModelUtils.asPrettyJson(region));
			
			if(region.isPresent()) {
				CircularRegion aRegion = region.get();
				
				// Both checks run before the branch so both values show up in the suppression log.
				boolean frequencyFine = this.rateLimiter.isFrequencyFine(aRegion);

				boolean openRightNow = this.openingTimesService.isOpenRightNow(aRegion);

				// we don't do anything if the frequency or the opening times are not checking out
				if (frequencyFine && openRightNow) {
					String message = "GEO => scheduled notification for " + ModelUtils.asPrettyJson(aRegion);
					Log.i(TAG, message);
					Utils.persistentGeoLog(message);

					// The notification appears about five seconds later on a background thread,
					// after onReceive has returned.
					scheduleNotification(context, isEntering, aRegion);
					// The date is recorded at scheduling time, and only for what showNotification
					// shows: an exit outside debug mode does not use up the region's period.
					if (isEntering || TinyApplication.DEBUG)
						this.rateLimiter.registerLastNotificationDate(aRegion);

				} else {
					String message = "GEO => suppressed a region. frequencyFine: " + frequencyFine
							+ ", openRightNow: " + openRightNow + ", The region as JSON: "
							+ ModelUtils.asPrettyJson(aRegion);
					Log.i(TAG,message);
					
					Utils.persistentGeoLog(message);
				}
			} else {
				Log.w(TAG, "Unknown region encountered.");
			}		
		} catch (Throwable t){
			Log.e(TAG,"Fail in onReceive()",t);
			Utils.persistentGeoLog("Fail in onReceive: " + Throwables.getStackTraceAsString(t));				
		}
		// This sits after the try/catch, so the end marker is written on success and on failure.
		Utils.persistentGeoLog("END OF RELATED LOG MESSAGES FOR THIS NOTIFICATION");
		Utils.persistentGeoLog("=============================================");

	}

	/**
	 * The result is always present when this returns. A bad intent or an unknown identifier throws
	 * instead, and onReceive catches it.
	 */
	private Optional<CircularRegion> regionOfIntent(Intent intent) {
		Preconditions.checkArgument(intent != null, "Intent is null.");

		Bundle extras = intent.getExtras();
		Preconditions.checkArgument(extras != null,"Intent extras is null.");
		Preconditions.checkArgument(extras.isEmpty() == false,"Intent extras is empty.");
		// The key starts with a space; the sender must use exactly this string.
		Preconditions.checkArgument(extras.containsKey(Region.IDENTIFIER),
				"Intent extras missing extra with key " + Region.IDENTIFIER);
	
		String identifier = extras.getString(Region.IDENTIFIER);
		
		LocationService locationService = LocationService.getInstance();
		Set<CircularRegion> regions = locationService.getMonitoredRegions();
		
		// This throws NoSuchElementException when the identifier is not monitored, even if the
		// feed knows it.
		CircularRegion region = Iterables.find(regions, new Region.FindById(identifier));
		
		// prefer the region data from the feed when available
		Optional<CircularRegion> regionFromFeed = locationService.getCircularRegionById(identifier);
		if(regionFromFeed.isPresent()) {
			region = regionFromFeed.get();
		}
		
		return Optional.of(region);
	}
	
	/**
	 * Schedule the user messaging about the proximity event.
	 * 
	 * @param context
	 * @param isEntering
	 * @param region
	 */
	private void scheduleNotification(final Context context, final boolean isEntering, final CircularRegion region) {
		Runnable showNotification = new Runnable() {
			@Override
			public void run() {
				showNotification(context,isEntering,region);
			}
		};
		// A single shared thread runs every delayed notification in order.
		EXECUTOR_SERVICE.schedule(showNotification, 5, TimeUnit.SECONDS);
	}

	/**
	 * Show a user notification in Android's notification area/bar.
	 * 
	 * This is only shown if the user is either entering (proximity event) or are running the Application in Debug mode.
	 * 
	 * @param context
	 * @param isEntering
	 *            If false no notification is shown, unless in Debug mode.
	 * @param region
	 */
	private void showNotification(Context context, boolean isEntering,
			CircularRegion region) {

		// Exits produce no notification unless in debug mode.
		if (isEntering || TinyApplication.DEBUG) {
			String prefix = isEntering ? "ENTERING: " : "EXITING: ";
			String message = region.getMessage();							
			if(TinyApplication.DEBUG) {
				message = prefix + message;
			}
			
			String appName = context.getString(R.string.app_name);
			Optional<Bitmap> iconAsBitmap = iconAsBitmap(context);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.icon);
			if (iconAsBitmap.isPresent()) {
				builder.setLargeIcon(iconAsBitmap.get());
			}

			builder.setContentTitle(appName);
			builder.setContentText(message);

			builder.setDefaults(Notification.DEFAULT_ALL);

			Intent intent = new Intent(context, LaunchActivity.class);			
			
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares this one
			// PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			builder.setContentIntent(contentIntent);

			Notification notification = builder.build();
			

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The id comes from the region, so a later notification for the same region replaces
			// the earlier one.
			int notificationId = region.getPendingIntentRequestCode();
			manager.notify(notificationId, notification);
		}
	}

	private Optional<Bitmap> iconAsBitmap(Context context) {
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

		return Optional.of(icon);
	}

}
