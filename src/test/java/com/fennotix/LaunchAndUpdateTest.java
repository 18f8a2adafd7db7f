/*
 * Exercises launching and updating the app end to end on a simulated host, checking the requests
 * the fake backend records along with dialogs, toasts, broadcasts and analytics hits. Tests edit
 * the backend's JSON and asset files before or between launches, and most start from the inherited
 * firstLaunch. The next step is then driven through a dialog button or the debug menu, and each
 * helper lets the looper settle so background downloads and their callbacks finish before anything
 * is asserted. The APK tests pair serveApkUpdate, which rewrites the served state, with
 * signArchive, which sets the package manager's signatures, and both must run before the launch or
 * press that reads them.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Contacts;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.host.ContactsProviderStub;
import com.fennotix.model.AppState;
import com.fennotix.model.Model;
import com.fennotix.util.Storage;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Launches, content updates and the APK update. */
public class LaunchAndUpdateTest extends AppTestCase {
	/**
	 * Written into time_last_updated fields; the update tests rely on it comparing later than the
	 * timestamps of the content already cached, so the next update sees the content as changed.
	 */
	private static final String NEWER = "2026-03-01T09:00:00.000+0000";

	@Test
	public void firstLaunchDownloadsTheContentSetsUpThePhoneAndOpensTheTabs() {
		// A nameless person already in the contacts; the later check for two PEOPLE rows shows the
		// first launch adds exactly one contact next to it instead of failing on the missing name.
		host.app.getContentResolver().insert(Contacts.People.CONTENT_URI, new ContentValues()); // a person without a name
		firstLaunch();

		assertNotNull(host.top(ContentActivity.class));
		// Request paths are compared as whole strings, so any change to query parameters or their
		// order breaks these checks.
		assertTrue(host.backend.requests().contains("/AppContent?id=1001&ver=6"));
		assertTrue(host.backend.requests().contains("/AppState?id=1001&ver=2"));
		assertTrue(host.backend.requests().contains("/AppAnalytics?id=1001&platform=android_smartphone&event=install"));
		assertTrue(GoogleAnalyticsTracker.getInstance().getHits()
				.contains("event category=/1001/android_smartphone action=install label=firstRun value=1"));
		// Every broadcast is scanned because others are sent too; only one carrying the launcher's
		// install-shortcut action counts.
		boolean shortcut = false;
		for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
			shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction());
		}
		assertTrue(shortcut);
		assertEquals(2, ContactsProviderStub.rows(ContactsProviderStub.PEOPLE).size());
		assertFalse(TinyApplication.getInstance().isFirstLaunch());
		// Tags are collected in page order, and each page must already have loaded its content, so
		// the expected list fixes both the set of features and their order.
		List<String> tabs = new ArrayList<>();
		for (DynamicFeatureFragment page : host.pages()) {
			tabs.add(page.getTabsTag());
			assertTrue(page.getTabsTag(), page.isContentLoaded());
		}
		assertEquals("[Deals, Loyalty, Facebook, Twitter, Share, Video, Form]", tabs.toString());
	}

	@Test
	public void firstLaunchWithoutNetworkShowsTheConnectionDialogAndOkCloses() {
		host.setNetwork(false);
		Activity launch = host.launch(LaunchActivity.class, 2);

		// Without a network the first launch cannot fetch content; OK finishes LaunchActivity, and
		// the first-launch flag stays set so the next launch tries again.
		assertEquals(host.app.getString(R.string.connection_required_error), Host.describe(host.dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(launch.isFinishing());
		assertTrue(TinyApplication.getInstance().isFirstLaunch());
	}

	@Test
	public void aBrokenContentDownloadIsRetriedUntilItIsGoodThenTheTabsOpenAndPullsReachTheBackend() throws Exception {
		// The good content is kept so it can be restored; the truncated JSON written next cannot
		// be parsed.
		String content = Files.readString(dataFile("content/1001.json").toPath());
		editText("content/1001.json", json -> "{\"app\": [1, 2");
		host.launch(LaunchActivity.class, 2);

		assertNull(host.top(ContentActivity.class));
		// More than one identical content request shows a failed download is retried rather than
		// given up after one attempt.
		assertTrue(Collections.frequency(host.backend.requests(), "/AppContent?id=1001&ver=6") > 1);
		editText("content/1001.json", json -> content);
		// The good file is put back while retries are still running, and settling lets a later
		// retry succeed and open all seven tabs.
		host.settle(90);
		assertEquals(7, host.pages().size());
		// Requests are cleared so that only the pull's own request is counted; the pull getting
		// through shows the failed attempts left no operation marked running.
		host.backend.clearRequests();
		Host.pull(host.pages().get(0));
		host.settle(30);
		assertTrue(host.backend.requests().contains("/AppContent?id=1001&ver=6"));
	}

	@Test
	public void anAssetThatFailsToDownloadEndsItsOperationSoPullsStillUpdate() throws Exception {
		// Deleting a served asset makes its download fail; the operation must still end, or
		// Model.anyOperationsRunning would stay true and refuse the pull below.
		assertTrue(dataFile("files/web/name.png").delete());
		firstLaunch();

		assertFalse(Model.anyOperationsRunning());
		host.backend.clearRequests();
		Host.pull(host.pages().get(0));
		host.settle(30);
		assertTrue(host.backend.requests().contains("/AppContent?id=1001&ver=6"));
	}

	@Test
	public void laterLaunchOpensTheTabsFromTheCacheWithoutDownload() throws Exception {
		firstLaunch();
		// After killing the process and turning the network off, whatever the tabs show can only
		// come from the cache, and the empty request list proves no download was tried.
		host.killProcess();
		host.setNetwork(false);
		host.backend.clearRequests();
		host.launch(LaunchActivity.class, 5);

		assertEquals(7, host.pages().size());
		assertTrue(Host.html(Host.webView(host.pages().get(0))).contains("Two for one on sourdough loaves"));
		assertEquals("[]", host.backend.requests().toString());
	}

	@Test
	public void laterLaunchOfflineWithACachedBlockedOrCancelledStateShowsItsMessage() throws Exception {
		firstLaunch();
		// The two passes set the flags as opposites, so each pass has exactly one of blocked or
		// cancelled, and the dialog text is chosen from that flag.
		for (boolean blocked : new boolean[] { true, false }) {
			AppState state = Model.getAppContent().getAppState();
			state.setBlocked(blocked);
			state.setCancelled(!blocked);
			// Storing the same content object again persists the changed state, so the relaunch
			// after killProcess reads it from the cache.
			Model.setAppContent(Model.getAppContent());
			host.killProcess();
			host.setNetwork(false);
			host.launch(LaunchActivity.class, 2);

			assertNull(host.top(ContentActivity.class));
			assertEquals(text(R.string.discontinued_prompt_title, blocked ? R.string.blocked_prompt_content
					: R.string.canceled_prompt_content), Host.describe(host.dialog()));
		}
	}

	@Test
	public void modelInitFailedBroadcastShowsItsDialogAndOkCloses() {
		host.setNetwork(false);
		Activity launch = host.launch(LaunchActivity.class, 1);
		// The failure broadcast is sent directly, and pump(1) delivers it to the launch activity
		// so it can show its dialog.
		Model.sendModelInitFailedBroadcast();
		host.pump(1);

		assertEquals(text(R.string.model_init_failed_dialog_title, R.string.model_init_failed_dialog_message),
				Host.describe(host.dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(launch.isFinishing());
	}

	@Test
	public void contentUpdateWithChangedAssetsPromptsOnceThenRelaunchesOnTheNewBaseDir() throws Exception {
		firstLaunch();
		press(DialogInterface.BUTTON_POSITIVE); // the first launch's assets are newer than the APK's, too
		String oldBaseDir = Model.getBaseDirPath();
		// Changing the deals template and bumping the deals asset's url and timestamp make the
		// update treat that asset as changed and download it into a temporary base dir.
		editText("files/web/deals.tpl.html", template -> template.replace("\"served\"", "\"served-v2\""));
		editJson("content/1001.json", content -> {
			ObjectNode app = (ObjectNode) content.get("app");
			app.put("time_last_updated", NEWER);
			ObjectNode deals = (ObjectNode) app.get("dynamic_assets").get("common").get(0);
			deals.put("url", deals.get("url").asText().replace("v=1", "v=2"));
			deals.put("time_last_updated", NEWER);
		});
		// Counted before the update so the check after it proves exactly one new dialog is shown.
		int shown = ShadowDialog.getShownDialogs().size();
		Activity before = updateFromTheDebugMenu();

		assertTrue(ShadowToast.showedToast("Content timestamp changed.")); // APP_CONTENT_CHANGED with the timestamp flag
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(text(R.string.update_prompt_title, 0), Host.describe(host.dialog()));
		// Until the prompt is accepted the old base dir stays current, while the new one is built
		// under the SD card's web save directory.
		String newBaseDir = Model.getTemporaryBaseDirPath();
		assertEquals(oldBaseDir, Model.getBaseDirPath());
		assertTrue(newBaseDir.startsWith(Storage.getSDCardRoot() + Storage.getSaveWebDir()));
		assertTrue(new File(newBaseDir, "share-email.png").isFile()); // merged in from the bundled assets
		// Accepting switches to the new base dir, deletes the old one and replaces
		// ContentActivity, whose first page then renders the edited template.
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(newBaseDir, Model.getBaseDirPath());
		assertFalse(new File(oldBaseDir).exists());
		assertNotSame(before, host.top(ContentActivity.class));
		assertTrue(Host.html(Host.webView(host.pages().get(0))).contains("\"served-v2\""));
	}

	@Test
	public void newerContentWithTheSameAssetsPromptsToRelaunch() throws Exception {
		firstLaunch();
		press(DialogInterface.BUTTON_POSITIVE);
		// Only the content timestamp changes, so the relaunch prompt still appears, while the
		// request list shows that content and state were fetched and no asset was downloaded.
		editJson("content/1001.json", content -> ((ObjectNode) content.get("app")).put("time_last_updated", NEWER));
		host.backend.clearRequests();
		updateFromTheDebugMenu();

		assertEquals(text(R.string.update_prompt_title, 0), Host.describe(host.dialog()));
		assertEquals("[/AppContent?id=1001&ver=6, /AppState?id=1001&ver=2]", host.backend.requests().toString());
	}

	@Test
	public void anUpdateWithABlockedStateShowsTheDiscontinuedDialog() throws Exception {
		firstLaunch();
		// A blocked flag arriving through an update finishes the content activity once OK is
		// pressed.
		editJson("state/1001.json", state -> state.put("blocked", true));
		Activity content = updateFromTheDebugMenu();

		assertEquals(text(R.string.discontinued_prompt_title, R.string.blocked_prompt_content), Host.describe(host.dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(content.isFinishing());
	}

	@Test
	public void apkUpdateDownloadsWithProgressAndStartsTheInstallerForAValidApk() throws Exception {
		// Zero missing bytes and the installed app's own signature give an archive that passes
		// every check, and force_updates selects the required-update title.
		File apk = serveApkUpdate(0);
		signArchive(apk, "0a0b0c");
		editJson("content/1001.json", content -> ((ObjectNode) content.get("app")).put("force_updates", true));
		firstLaunch();

		assertEquals(text(R.string.update_prompt_title_required, 0), Host.describe(host.dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Progress is read from the first ProgressDialog shown, which must have reached 100 once
		// the download completed.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof ProgressDialog).findFirst().get()).getProgress());
		Intent install = nextExternalIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void anApkUpdateThatIsNotForcedCanBePostponed() throws Exception {
		serveApkUpdate(0);
		firstLaunch();

		assertEquals(text(R.string.update_prompt_title, 0), Host.describe(host.dialog()));
		host.backend.clearRequests();
		// The negative button postpones the update: no dialog is left and the archive is never
		// requested.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(host.dialog());
		assertFalse(host.backend.requests().contains("/files/apk/app.apk"));
	}

	/** The host reads no signatures from an archive (Robolectric's StrictJarFile has no natives): it sees all as unsigned. */
	@Test
	public void apkUpdateStartsNoInstallerForAnUnsignedForeignOrTooSmallApk() throws Exception {
		File apk = serveApkUpdate(0);
		firstLaunch();
		// Step 0 leaves the archive unsigned, step 1 gives it a foreign signature, and step 2
		// gives the right signature but announces one byte more than the file holds. Each later
		// step relaunches to fetch the edited state and prompt again, and in every step the
		// archive is downloaded exactly once without an installer starting or any activity staying
		// on top.
		for (int step = 0; step < 3; step++) {
			if (step > 0) {
				signArchive(apk, step == 1 ? "0d0e0f" : "0a0b0c");
				serveApkUpdate(step == 1 ? 0 : 1);
				host.launch(LaunchActivity.class, 5);
				host.settle(90);
			}
			host.backend.clearRequests();
			press(DialogInterface.BUTTON_POSITIVE);

			assertEquals("[/files/apk/app.apk]", host.backend.requests().toString());
			assertNull(nextExternalIntent());
			assertNull(host.top());
		}
	}

	/** Serves the build's resource package as the APK of version 1.1, its apk_size above its length by missingBytes. */
	private File serveApkUpdate(int missingBytes) throws Exception {
		// The build's resource package stands as the served archive, so its length is whatever the
		// build produced.
		File served = dataFile("files/apk/app.apk");
		served.getParentFile().mkdirs();
		Files.copy(new File("target/resources.ap_").toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
		editJson("state/1001.json", state -> {
			state.put("version", "1.1");
			// apk_size is the file length plus missingBytes, so with a 1000-byte archive and
			// missingBytes 1 the state announces 1001 bytes and the download looks short.
			state.put("apk_size", served.length() + missingBytes);
		});
		// The path the app saves the download to: the downloads dir, then the app name with
		// "_1.1.apk" appended, matching the version set above.
		return new File(Storage.getDownloadsDirPath(), host.app.getString(R.string.app_name) + "_1.1.apk");
	}

	/** The installed app is signed with 0a0b0c; the host gives the archive at the path the given signature. */
	private void signArchive(File apk, String signature) {
		// The installed package's signatures are set on every call so there is always a reference
		// to compare against, and the archive info is registered for the exact absolute path the
		// download lands on.
		ShadowPackageManager packageManager = shadowOf(host.app.getPackageManager());
		packageManager.getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] { new Signature("0a0b0c") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = host.app.getPackageName();
		archive.signatures = new Signature[] { new Signature(signature) };
		packageManager.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
	}

	private Activity updateFromTheDebugMenu() {
		// The top activity is taken before the update so callers can check afterwards whether it
		// was finished or replaced.
		Activity content = host.top();
		content.onContextItemSelected(new RoboMenuItem(R.id.trigger_model_update));
		host.settle(60);
		return content;
	}

	/**
	 * The shown dialog must be an AlertDialog with that button; settling afterwards lets any
	 * downloads, relaunch or finishing the click starts run to completion.
	 */
	private void press(int button) {
		((AlertDialog) host.dialog()).getButton(button).performClick();
		host.settle(60);
	}

	/** A dialog as Host.describe gives it: "title: message" (0: none), or the message alone. */
	private String text(int title, int message) {
		// For example, text(update_prompt_title, 0) gives the title followed by ": " and nothing
		// else, matching a dialog without a message.
		return host.app.getString(title) + ": " + (message == 0 ? "" : host.app.getString(message));
	}
}
