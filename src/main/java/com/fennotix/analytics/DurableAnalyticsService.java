/*
 * Each loyalty event becomes a full analytics URL that is appended to a pending list in the JSON
 * cache before any network use, then a background task sends the list in order. Locking on the
 * instance guards each read-modify-write of the list, while deliveryLock allows one delivery at a
 * time, so a URL is sent and removed once.
 */
package com.fennotix.analytics;

import android.util.Log;

import com.fennotix.TinyApplication;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the loyalty events to the in-house analytics endpoint without losing any: each event is
 * first stored in a pending list (shared preferences) and leaves it only once the backend
 * answered it. Events still pending are retried with the next event.
 */
public class DurableAnalyticsService {
	private static final String TAG = DurableAnalyticsService.class.getName();

	/** Key of the pending event URLs in the default shared preferences. */
	private static final String PENDING_EVENTS = DurableAnalyticsService.class.getName() + ".PENDING_EVENTS";

	private static final DurableAnalyticsService INSTANCE = new DurableAnalyticsService();

	/** Held while sending, so two deliveries never send the same pending event. */
	private final Object deliveryLock = new Object();

	public static DurableAnalyticsService get() {
		return INSTANCE;
	}

	/** @param amount the number of stamps just added */
	public void loyaltyStampAdded(int amount) {
		record("loyalty_stamp_added", "&value=" + amount);
	}

	public void loyaltyCardCompleted() {
		record("loyalty_card_completed", "");
	}

	public void loyaltyCardRedeemed() {
		record("loyalty_card_redeemed", "");
	}

	/** Stores the event's URL as pending, then delivers all pending ones in the background. */
	private void record(String event, String extraParams) {
		// E.g. three stamps give domain + "/AppAnalytics?id=" + app id +
		// "&platform=android_smartphone&event=loyalty_stamp_added&value=3".
		String url = TinyApplication.getDomain() + "/AppAnalytics?id=" + TinyApplication.getAppId()
				+ "&platform=android_smartphone&event=" + event + extraParams;
		synchronized (this) {
			List<String> pending = getPendingEvents();
			pending.add(url);
			ModelUtils.cacheObjectAsJson(PENDING_EVENTS, pending);
		}
		Utils.persistentAnalyticsLog("Recorded: " + url);
		if (TinyApplication.DEBUG) Log.d(TAG, "Recorded " + url);

		new AsyncTaskV2<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				deliverPendingEvents();
				return null;
			}
		}.execute();
	}

	/** Sends the pending events oldest first; stops at the first one the backend doesn't take. */
	private void deliverPendingEvents() {
		synchronized (deliveryLock) {
			List<String> pending;
			synchronized (this) {
				pending = getPendingEvents();
			}
			for (String url : pending) {
				// A null response counts as not delivered; returning keeps that URL and every
				// later one for the next record call.
				if (HttpUtils.doHttpGetRequest(url) == null) {
					Log.w(TAG, "Not delivered, kept for the next event: " + url);
					return;
				}
				synchronized (this) {
					// Reloads instead of reusing the snapshot, so events recorded meanwhile are
					// kept; remove drops only the first equal URL, so two identical events take
					// two deliveries.
					List<String> stillPending = getPendingEvents();
					stillPending.remove(url);
					ModelUtils.cacheObjectAsJson(PENDING_EVENTS, stillPending);
				}
				Utils.persistentAnalyticsLog("Delivered: " + url);
				if (TinyApplication.DEBUG) Log.d(TAG, "Delivered " + url);
			}
		}
	}

	/** @return the stored pending event URLs, oldest first, as a new mutable list */
	private List<String> getPendingEvents() {
		List<String> pending = ModelUtils.getCachedJsonAsList(PENDING_EVENTS, String.class);
		// Copied so callers can add and remove without touching whatever list the cache returned.
		return pending == null ? new ArrayList<String>() : new ArrayList<String>(pending);
	}
}
