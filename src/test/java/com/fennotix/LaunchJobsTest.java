package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.host.ContactsProviderStub;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs 1, 2, 14 and 15: launches, content updates and the APK update. */
public class LaunchJobsTest extends AppTestCase {

	@Test
	public void firstLaunchDownloadsTheContentSetsUpThePhoneAndOpensTheTabs() {
		firstLaunch();

		assertNotNull(host.top(ContentActivity.class));
		assertTrue(host.backend.requests().contains("/AppContent?id=1001&ver=6"));
		assertTrue(host.backend.requests().contains("/AppState?id=1001&ver=2"));
		assertTrue(host.backend.requests().contains("/AppAnalytics?id=1001&platform=android_smartphone&event=install"));
		assertTrue(GoogleAnalyticsTracker.getInstance().getHits()
				.contains("event category=/1001/android_smartphone action=install label=firstRun value=1"));
		boolean shortcut = false;
		for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
			shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction());
		}
		assertTrue(shortcut);
		assertEquals(1, ContactsProviderStub.rows(ContactsProviderStub.PEOPLE).size());
		assertFalse(TinyApplication.getInstance().isFirstLaunch());
		List<String> tabs = new ArrayList<>();
		for (DynamicFeatureFragment page : host.pages()) {
			tabs.add(page.getTabsTag());
			assertTrue(page.getTabsTag(), page.isContentLoaded());
		}
		assertEquals("[Deals, Loyalty, Facebook, Twitter, Share, Video, Form]", tabs.toString());
	}
}
