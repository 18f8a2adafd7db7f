/*
 * Runs the shell build's login against a second app, 1002, which the setup copies from the 1001
 * sample with one display name and one deal text changed, so the two apps can be told apart. Tests
 * log in through the form with logIn, then check which app's requests, analytics hits and pages
 * followed. They also check the error shown for each kind of bad input, and that back from the
 * tabs returns to the login, where logging in to 1001 replaces 1002's content.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.LoginActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.Model;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.parse.PushService;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shell (preview) build's login leads to the chosen app's content. */
public class ShellLoginTest extends AppTestCase {

	@Before
	public void shellBuildWithASecondApp() throws Exception {
		ShadowShellBuildResources.shellBuild = true;
		// 1002's content is 1001's with "Deals" shown as "Offers" and the first deal replaced; its
		// state file is an unchanged copy.
		String content = Files.readString(dataFile("content/1001.json").toPath())
				.replace("\"display_name\": \"Deals\"", "\"display_name\": \"Offers\"")
				.replace("Two for one on sourdough loaves", "Half-price bagels all week");
		Files.writeString(dataFile("content/1002.json").toPath(), content);
		Files.copy(dataFile("state/1001.json").toPath(), dataFile("state/1002.json").toPath());
	}

	@Test
	public void loginLoadsTheChosenAppWithProgressThenShowsItsTabsWithoutSharingOrPush() {
		host.launch(LaunchActivity.class, 5);
		assertNotNull(host.top(LoginActivity.class));

		logIn("tester@example.com", "1002");

		assertNotNull(host.top(ContentActivity.class));
		assertEquals("1002", TinyApplication.getAppId());
		assertEquals("http://localhost:8765/AppContent?id=1002", TinyApplication.getContentUrl());
		List<String> requests = host.backend.requests();
		// Content and state are fetched for 1002 only; no request may mention 1001.
		assertTrue(requests.contains("/AppContent?id=1002&ver=6"));
		assertTrue(requests.contains("/AppState?id=1002&ver=2"));
		assertFalse(requests.toString().contains("id=1001"));
		// Keeps the last ProgressDialog shown, which the test expects to exist, to have reached
		// 100 and to be dismissed.
		ProgressDialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
		}
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		List<String> hits = GoogleAnalyticsTracker.getInstance().getHits();
		// The opened event is filed under 1001, the starting app, while the success event is filed
		// under 1002.
		assertTrue(hits.contains("event category=/1001/android_smartphone action=TF_LOGIN_OPENED label= value=1"));
		assertTrue(hits.contains("event category=/1002/android_smartphone action=TF_LOGIN_SUCCESSFUL label=1002 value=1"));

		List<DynamicFeatureFragment> pages = host.pages();
		assertEquals("Offers", pages.get(0).getDisplayName());
		assertTrue(Host.html(Host.webView(pages.get(0))).contains("Half-price bagels all week"));
		assertFalse("pull to refresh would stay pending", Model.anyOperationsRunning());
		assertTrue(PushService.getSubscriptions(host.app).isEmpty());

		// On the Share page, both a mail link and a web share link must show the shell build's
		// sharing-disabled dialog, and no external intent may be left.
		for (DynamicFeatureFragment page : pages) {
			if (page.getTabsTag().equals("Share")) {
				for (String link : new String[] { "mailto:?subject=Harbour", "https://www.facebook.com/sharer/sharer.php?u=x" }) {
					host.clickLink(Host.webView(page), link);
					assertEquals(host.app.getString(R.string.label_shell_app_sharing_disabled), Host.describe(host.dialog()));
					host.dialog().dismiss();
				}
			}
		}
		assertTrue(host.externalIntents.isEmpty());
	}

	@Test
	public void blankIdBadEmailNoNetworkAndUnknownIdShowTheirErrorsOnTheLoginScreen() {
		host.launch(LaunchActivity.class, 5);

		// Each case must show its own toast and stay on the login; an unknown id is logged as a
		// failure and leaves the app id at 1001.
		assertLoginError("tester@example.com", "", R.string.activity_login_no_app_id_error);
		assertLoginError("not-an-email", "1002", R.string.activity_login_email_invalid);
		assertLoginError("tester@example.com", "9999", R.string.activity_login_logging_in_error);
		assertTrue(GoogleAnalyticsTracker.getInstance().getHits()
				.contains("event category=/1001/android_smartphone action=TF_LOGIN_FAILED label=9999 value=1"));
		assertEquals("1001", TinyApplication.getAppId());
		host.setNetwork(false);
		// Offline, the attempt shows the connection error without any request for 1002 reaching
		// the backend.
		assertLoginError("tester@example.com", "1002", R.string.activity_login_conection_fail);
		assertFalse(host.backend.requests().toString().contains("id=1002"));
	}

	@Test
	public void backFromTheTabsReturnsToTheLoginWhereAnotherAppReplacesTheFirst() {
		host.launch(LaunchActivity.class, 5);
		logIn("tester@example.com", "1002");

		// Back from the tabs returns to the login after one pump.
		host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.pump(1);
		assertNotNull(host.top(LoginActivity.class));
		logIn("tester@example.com", "1001");

		assertNotNull(host.top(ContentActivity.class));
		assertEquals("1001", TinyApplication.getAppId());
		DynamicFeatureFragment deals = host.pages().get(0);
		assertEquals("Deals", deals.getDisplayName());
		String html = Host.html(Host.webView(deals));
		assertTrue(html.contains("Two for one on sourdough loaves"));
		assertFalse(html.contains("Half-price"));
	}

	/**
	 * Fills both fields, presses log in and lets the app settle.
	 */
	private void logIn(String email, String appId) {
		Activity login = host.top(LoginActivity.class);
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextAppId)).setText(appId);
		login.findViewById(R.id.buttonLogIn).performClick();
		host.settle(90);
	}

	/**
	 * Checks the latest toast against the expected message and that the login screen is still on
	 * top.
	 */
	private void assertLoginError(String email, String appId, int messageId) {
		logIn(email, appId);
		assertEquals(host.app.getString(messageId), ShadowToast.getTextOfLatestToast());
		assertNotNull(host.top(LoginActivity.class));
	}
}
