// Stand-in for the old analytics SDK's tracker (com.google.android.apps.analytics
// .GoogleAnalyticsTracker): hits are kept in memory, queued until dispatch(), so a run can print
// them and a test can assert them. Nothing is sent over the network.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics tracker singleton. Hits read like "pageview /1001/android_smartphone/deals" or
 * "event category=/1001/android_smartphone action=install label=firstRun value=1".
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = GoogleAnalyticsTracker.class.getSimpleName();

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> queued = new ArrayList<String>();
	private final List<String> all = new ArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts tracking for an account; hits tracked while not started are dropped.
	 */
	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
		Log.d(TAG, "started for " + accountId);
	}

	public synchronized void trackPageView(String page) {
		addHit("pageview " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		addHit("event category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}

	/**
	 * Sends the queued hits: here they leave the queue.
	 */
	public synchronized void dispatch() {
		Log.d(TAG, "dispatching " + queued.size() + " hit(s)");
		// In this stub the queued hits are just discarded, unlike the real tracker, whose
		// dispatch() sends them to the analytics servers.
		queued.clear();
	}

	/**
	 * Stops tracking until the next start(); queued hits stay queued.
	 */
	public synchronized void stop() {
		Log.d(TAG, "stopped for " + accountId);
		accountId = null;
	}

	private void addHit(String hit) {
		if (accountId == null) {
			Log.w(TAG, "tracker not started, dropped: " + hit);
			return;
		}
		Log.i(TAG, "hit: " + hit);
		queued.add(hit);
		all.add(hit);
	}

	/** Every hit tracked since the process started (or since clearHits()), in order. */
	public synchronized List<String> getHits() {
		return new ArrayList<String>(all);
	}

	/** For tests: forgets all hits. */
	public synchronized void clearHits() {
		queued.clear();
		all.clear();
	}
}
