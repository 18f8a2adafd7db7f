package com.fennotix.location;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Region;
import com.fennotix.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Utility class for managing how frequently a proximity event can trigger a notification.
 * 
 * We want to keep quiet, lest we spam the user.
 * 
 *
 */
public final class RateLimiter { 
	/**
	 * For example, identifier "abc" gives the cache key "LAST_NOTIFICATION_abc".
	 */
	private static final String LAST_NOTIFICATION = "LAST_NOTIFICATION_%s";
	private static final String TAG = RateLimiter.class.getName();
	private static final RateLimiter INSTANCE = new RateLimiter();	

	/**
	 * Each region can have it's own notification period.
	 * If not set, we default to no more than one time a week.

	 */
	private static final Long ONE_WEEK_IN_MILLISECONDS = 7 * 24 * 60 * 60L * 1000;
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
	 */
	private static final Long DEFAULT_GEO_NOTIFICATION_PERIOD = ONE_WEEK_IN_MILLISECONDS;
	
	/**
	 * The constructor is private to facilitate our singleton desing.
	 */
	private RateLimiter() {
	}
	
	/**
	 * Get back the singleton instance
	 * @return
	 */
	public static final RateLimiter getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Determine if the last notification time plus the frequency is already in the past.
	 * 
	 * @param aRegion
	 * @return
	 */
	public final boolean isFrequencyFine(CircularRegion aRegion) {
		String jsonRegion = ModelUtils.asPrettyJson(aRegion);
		Log.d(TAG,"Deciding about frequency for " + jsonRegion);
		
		boolean isFrequencyFine = false;
		
		if (aRegion == null) {
			Log.w(TAG, "Region was null defaulting to false.");
		} else if (aRegion.hasIdentifier() == false) {
			Log.w(TAG, "Invalid region object with a blank identifier.");
		} else {
			String lastNotificationDateKey = getLastNotificationDateKey(aRegion);

			Long periodMilliseconds = DEFAULT_GEO_NOTIFICATION_PERIOD;
			if (aRegion.hasPeriodMilliseconds()) {
				periodMilliseconds = aRegion.getPeriodMilliseconds();
			}
					
			String dateString = ModelUtils.getCachedJsonAsObject(lastNotificationDateKey,
					String.class);
			// A region that has never notified is always allowed.
			if (dateString == null) {
				String message = "No last notification Date for " + aRegion.getIdentifier();
				Log.d(TAG, message);
				Utils.persistentGeoLog(message);
				
				isFrequencyFine = true;
			} else {
				DateTime lastNotificationDate = DateTime.parse(dateString);
				
				// This allows only strictly after last + period. For example, a region notified 8
				// days ago with the default period passes, and one notified 6 days ago does not.
				isFrequencyFine = lastNotificationDate.plus(periodMilliseconds).isBeforeNow();

				String message = "isFrequencyFine: " + isFrequencyFine + ", lastNotificationDate: "
						+ lastNotificationDate.toString() + ", periodMilliseconds: " + periodMilliseconds;

				Log.d(TAG,message);
				Utils.persistentGeoLog(message);
				
			}
		}
		
		return isFrequencyFine;
	}

	/**
	 * Add the region with the current time to the cache.
	 * 
	 * @param aRegion
	 */
	public final void registerLastNotificationDate(Region aRegion) {
		if (aRegion == null) {
			Log.e(TAG, "Arg aRegion is null: registerLastNotificationDate()");

		} else if (aRegion.getIdentifier() == null) {
			Log.e(TAG, "region.identifier null: registerLastNotificationDate()");

		} else {
			String dateKey = getLastNotificationDateKey(aRegion);
			// This is stored without a zone offset. DateTime.parse at read time takes it in the
			// device's default zone.
			ModelUtils.cacheObjectAsJson(dateKey, LocalDateTime.now().toString());
		}
	}

	/**
	 * Build the cache key for the last notification date of a region.
	 * 
	 * @param aRegion
	 * @return
	 */
	protected final String getLastNotificationDateKey(Region aRegion) {
		// Both checks throw IllegalArgumentException.
		Preconditions.checkArgument(aRegion != null);
		Preconditions.checkArgument(aRegion.hasIdentifier());

		// create a key specific to the region ID.
		return String.format(LAST_NOTIFICATION, aRegion.getIdentifier());
	}
}
