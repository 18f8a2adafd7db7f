/*
 * Drives the main content screen after launch: tab order taken from feature_index, tabs, pager and
 * sliding menu kept in step, links turned into intents and analytics events, pull to refresh, the
 * debug context menu, and DynamicFeatureFragmentComparator on its own. Tests usually edit the
 * backend's content JSON first and then call launchAndRelaunch, which accepts the relaunch prompt
 * so the app runs from downloaded assets rather than the bundled ones. Checks read Robolectric
 * shadows for intents, toasts and dialogs, and the GoogleAnalyticsTracker hit list, which is
 * cleared right before the steps whose tracking is compared.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.DealDetailFragment;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.DynamicFeatureFragmentComparator;
import com.fennotix.fragment.DynamicFeatureFragmentFactory;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.Model;
import com.fennotix.slidingmenu.lib.SlidingMenu;
import com.fennotix.util.Storage;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The main screen, links in a tab, pull to refresh and the debug menu. */
public class MainScreenTest extends AppTestCase {

	@Test
	public void mainScreenHasTabsInFeatureIndexOrderKeptInStepWithPagesAndTheMenu() throws Exception {
		// Dropping video and mapping each feature_index n to 6 - n reverses the order; six
		// features remain, which gives the scrollable tab layout with its sliding menu.
		editFeatures("video", true);
		ContentActivity activity = launchAndRelaunch();
		assertEquals("[Form, Share, Twitter, Facebook, Loyalty, Deals]", tags().toString());
		assertNotNull(activity.findViewById(R.id.contentViewTabsScrollable));
		assertNotNull(activity.findViewById(R.id.horizontalscrollview));

		TabHost tabHost = activity.findViewById(android.R.id.tabhost);
		GoogleAnalyticsTracker.getInstance().clearHits();
		// Selecting a tab moves the pager and moving the pager selects the tab, so both directions
		// are checked.
		tabHost.setCurrentTab(3);
		assertEquals(3, activity.getViewPager().getCurrentItem());
		activity.getViewPager().setCurrentItem(1);
		assertEquals(1, tabHost.getCurrentTab());
		assertEquals("Share", tabHost.getCurrentTabTag());

		// The menu takes its labels from somewhere other than the tab tags: the form feature is
		// listed as Contact here but tagged Form on its tab.
		ListView menu = activity.findViewById(R.id.menuList);
		ListAdapter rows = menu.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			names.add(((TextView) rows.getView(i, null, menu).findViewById(R.id.menu_text)).getText().toString());
		}
		assertEquals("[Contact, Share, Twitter, Facebook, Loyalty, Deals]", names.toString());
		// Row 5 is Deals, the last entry after the reversal, and its icon is checked by the
		// resource it was created from.
		View row = rows.getView(5, null, menu);
		ImageView icon = row.findViewById(R.id.menu_icon);
		assertEquals(R.drawable.tab_deals, shadowOf(icon.getDrawable()).getCreatedFromResId());
		SlidingMenu slidingMenu = activity.findViewById(R.id.slidingmenulayout);
		// The menu is opened first so that clicking a row can be seen to close it.
		slidingMenu.showBehind();
		menu.performItemClick(row, 5, 5);
		assertEquals(5, activity.getViewPager().getCurrentItem());
		assertEquals(5, tabHost.getCurrentTab());
		assertFalse(slidingMenu.isMenuShowing());
		// Only three pageviews for three selections, though each one moves both tabs and pager:
		// tab 3 is Facebook, pager item 1 is Share and row 5 is Deals.
		assertEquals(Arrays.asList("pageview /1001/android_smartphone/facebook", "pageview /1001/android_smartphone/share",
				"pageview /1001/android_smartphone/deals"), GoogleAnalyticsTracker.getInstance().getHits());
	}

	@Test
	public void fiveFeaturesGiveFixedTabsWithoutTheSlidingMenu() throws Exception {
		// With only five features the fixed tab layout is used, so neither the menu list nor the
		// horizontal scroll view exists.
		editFeatures("video", false);
		editFeatures("form", false);
		firstLaunch();
		ContentActivity activity = host.top(ContentActivity.class);
		assertEquals(5, host.pages().size());
		assertNotNull(activity.findViewById(R.id.contentViewTabsNotScrollable));
		assertNull(activity.findViewById(R.id.menuList));
		assertNull(activity.findViewById(R.id.horizontalscrollview));
	}

	@Test
	public void backgroundComesFromTheBgPngOfTheNewBaseDir() throws Exception {
		// A square image of a single colour, so the sampled centre pixel falls on that colour
		// wherever the image is placed.
		BufferedImage blue = new BufferedImage(36, 36, BufferedImage.TYPE_INT_ARGB); // square: shorter than the screen
		for (int x = 0; x < 36; x++) {
			for (int y = 0; y < 36; y++) {
				blue.setRGB(x, y, 0xFF2050C0);
			}
		}
		ImageIO.write(blue, "png", dataFile("files/web/bg.png"));
		firstLaunch();
		// The first launch still reads the bundled assets folder, so the served picture is not
		// shown; only after the relaunch does the base dir point at the downloaded assets and the
		// blue appear.
		assertTrue(Model.baseDirPointsToAssetsFolder());
		assertTrue(backgroundColour() != 0xFF2050C0);
		relaunch();
		assertFalse(Model.baseDirPointsToAssetsFolder());
		assertEquals(0xFF2050C0, backgroundColour());
	}

	@Test
	public void linksOpenTheirIntentsAndAreTracked() {
		launchAndRelaunch();
		List<DynamicFeatureFragment> pages = host.pages();
		WebView deals = Host.webView(pages.get(0));
		// Hits are cleared so that only the link clicks below are compared.
		GoogleAnalyticsTracker.getInstance().clearHits();
		host.clickLink(deals, "tel:+442079460321");
		host.clickLink(deals, "mailto:hello@cornerbakery.example");
		host.clickLink(Host.webView(pages.get(4)), "mailto:friend@example.com");
		host.clickLink(deals, "https://www.facebook.com/sharer/sharer.php?u=x");
		host.clickLink(deals, "https://twitter.com/share?text=x");
		host.clickLink(deals, "https://www.facebook.com/cornerbakery");
		host.clickLink(deals, "https://twitter.com/cornerbakery");
		host.clickLink(deals, "https://example.com/");
		// A relative link loads in the same WebView and starts no external intent.
		host.clickLink(deals, "page2.html");
		assertEquals("page2.html", shadowOf(deals).getLastLoadedUrl());
		// Pairs of action and data in click order: tel gives DIAL, mailto gives SENDTO, and every
		// web link gives VIEW.
		String[] expected = { Intent.ACTION_DIAL, "tel:+442079460321", Intent.ACTION_SENDTO, "mailto:hello@cornerbakery.example",
				Intent.ACTION_SENDTO, "mailto:friend@example.com", Intent.ACTION_VIEW, "https://www.facebook.com/sharer/sharer.php?u=x",
				Intent.ACTION_VIEW, "https://twitter.com/share?text=x", Intent.ACTION_VIEW, "https://www.facebook.com/cornerbakery",
				Intent.ACTION_VIEW, "https://twitter.com/cornerbakery", Intent.ACTION_VIEW, "https://example.com/" };
		for (int i = 0; i < expected.length; i += 2) {
			Intent intent = nextExternalIntent();
			assertEquals(expected[i], intent.getAction());
			assertEquals(expected[i + 1], intent.getDataString());
		}
		// Nothing more was started, so neither the relative link nor the deal link sent an
		// external intent.
		assertNull(nextExternalIntent());
		// A deal link opens DealDetailFragment with the chosen deal marked active.
		host.clickLink(deals, "deal://dealDetail_2");
		DealDetailFragment detail = host.top(DealDetailFragment.class);
		assertTrue(Host.html(Host.findWebView(detail.getWindow().getDecorView())).contains("class=\"deal active\" id=\"dealDetail_2\""));

		String category = "event category=/1001/android_smartphone ";
		// Hits come in click order and name the feature each is tracked under; the relative link
		// adds none, and the deal link adds onClaim.
		assertEquals(Arrays.asList(category + "action=deals label=onCall value=1", category + "action=deals label=onEmail value=1",
				category + "action=share label=onShareViaEmail value=1", category + "action=deals label=onShareViaFacebook value=1",
				category + "action=deals label=onShareViaTwitter value=1", category + "action=share label=onShareViaFacebook value=1",
				category + "action=share label=onShareViaTwitter value=1", category + "action=share label=onShareViaEmail value=1",
				category + "action=deals label=onClaim value=1"), GoogleAnalyticsTracker.getInstance().getHits());
	}

	@Test
	public void pullStartsAnUpdateUnlessOneRunsOrTheNetworkIsDown() throws Exception {
		launchAndRelaunch();
		List<DynamicFeatureFragment> pages = host.pages();
		// Baseline of content requests so far; contentRequests counts only those, ignoring state
		// and asset requests.
		int contentRequests = contentRequests();
		Host.pull(pages.get(0));
		// A second pull while the first still runs is refused with a toast and its view stops
		// refreshing at once.
		PullToRefreshBase<?> second = Host.pull(pages.get(1));
		assertEquals("Updates are still pending.", ShadowToast.getTextOfLatestToast());
		assertFalse(second.isRefreshing());
		host.settle(30);
		assertEquals(contentRequests + 1, contentRequests());
		assertFalse(Host.pullView(pages.get(0)).isRefreshing());

		// Offline, a pull is refused with a toast, and settling confirms no request was sent
		// anyway.
		host.setNetwork(false);
		assertFalse(Host.pull(pages.get(2)).isRefreshing());
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
		host.settle(10);
		assertEquals(contentRequests + 1, contentRequests());
	}

	@Test
	public void debugMenuOnTheLastTabBumpsLoyaltyShowsAndSavesPreferencesUpdatesAndShowsLogs() throws Exception {
		ContentActivity activity = launchAndRelaunch();
		List<DynamicFeatureFragment> pages = host.pages();
		WebView last = Host.webView(pages.get(pages.size() - 1));
		// Only the last tab's WebView is long-clickable, so the five-item debug menu is reached
		// from there alone.
		assertFalse(Host.webView(pages.get(0)).isLongClickable());
		assertTrue(last.isLongClickable());
		last.showContextMenu();
		AlertDialog menu = (AlertDialog) host.dialog();
		assertEquals(5, menu.getListView().getAdapter().getCount());
		menu.dismiss();

		AppFeature loyalty = Model.getAppContent().getApp().appFeatureForName("loyalty");
		long before = loyalty.getTimeLastUpdated().getTime();
		String offer = loyalty.getFeatureData().getLoyaltyOffer();
		// This debug item moves loyalty's timestamp forward and turns its offer into a new text
		// ending in " => " plus the old offer.
		activity.onContextItemSelected(new RoboMenuItem(R.id.discontinue_loyalty));
		assertTrue(loyalty.getTimeLastUpdated().getTime() > before);
		assertTrue(loyalty.getFeatureData().getLoyaltyOffer().endsWith(" => " + offer));
		assertEquals("Loyalty timestamps updated.", ShadowToast.getTextOfLatestToast());

		// Preferences are listed as "Entry: key => value", so the first-launch flag appears as
		// false after the launch.
		String entry = "Entry: com.fennotix.TinyApplication_FIRST_LAUNCH => false";
		activity.onContextItemSelected(new RoboMenuItem(R.id.show_shared_preferences));
		host.settle(10);
		assertEquals("SharedPreferences", shadowOf(host.dialog()).getTitle());
		String shown = shadowOf((AlertDialog) host.dialog()).getMessage().toString();
		assertTrue(shown.contains(entry) && shown.contains("Entry: com.fennotix.test.TestManager.DUMMY_LOYALTY => "));
		host.dialog().dismiss();

		activity.onContextItemSelected(new RoboMenuItem(R.id.save_shared_preferences));
		host.settle(10);
		// The file name is spelled exactly as the app writes it into the downloads directory.
		File saved = new File(Storage.getDownloadsDir(), ".shardpreferences.txt");
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains(entry));

		int contentRequests = contentRequests();
		activity.onContextItemSelected(new RoboMenuItem(R.id.trigger_model_update));
		host.settle(30);
		assertEquals(contentRequests + 1, contentRequests());

		// No logcat binary on this host: the dialog opens with what could be read, here nothing.
		activity.onContextItemSelected(new RoboMenuItem(R.id.show_logs));
		host.settle(10);
		assertEquals("Logs", shadowOf(host.dialog()).getTitle());
	}

	@Test
	public void comparatorOrdersByFeatureIndex() {
		Set<AppFeature> inApp = new LinkedHashSet<>(Arrays.asList(feature("deals", 10), feature("form", 2), feature("share", null),
				feature("loyalty", 0)));
		Set<AppFeature> all = new LinkedHashSet<>(inApp);
		all.add(feature("video", 3));
		List<DynamicFeatureFragment> f = DynamicFeatureFragmentFactory.createInstances(all);
		DynamicFeatureFragment deals = f.get(0), form = f.get(1), share = f.get(2), loyalty = f.get(3), video = f.get(4);
		DynamicFeatureFragmentComparator comparator = new DynamicFeatureFragmentComparator();
		// With no app content in the Model the comparator has no indexes to read and returns 0.
		assertEquals("no app in the model", 0, comparator.compare(deals, video));

		App app = new App();
		app.setAppFeatures(inApp);
		AppContent content = new AppContent();
		content.setApp(app);
		Model.setAppContent(content);
		// Form's index 2 sorts before deals' 10, and both argument orders are checked.
		assertTrue(comparator.compare(form, deals) < 0);
		assertTrue(comparator.compare(deals, form) > 0);
		// A null feature_index compares equal to anything.
		assertEquals("null index", 0, comparator.compare(share, deals));
		assertEquals("null index", 0, comparator.compare(form, share));
		// Video is not in the app's features, so it counts as index 0: equal to loyalty's 0 and
		// before form's 2.
		assertEquals("feature not in the app: index 0", 0, comparator.compare(video, loyalty));
		assertTrue(comparator.compare(video, form) < 0);
		// A null fragment compares equal.
		assertEquals(0, comparator.compare(null, form));
	}

	/** The app at rest: a first launch, then the relaunch the user accepts once the assets are in. */
	private ContentActivity launchAndRelaunch() {
		firstLaunch();
		relaunch();
		return host.top(ContentActivity.class);
	}

	private void relaunch() {
		// Waits up to 60 steps for the relaunch prompt, accepts it, waits until the last page has
		// loaded its content, then settles.
		assertTrue(host.pumpUntil(() -> host.dialog() != null, 60));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pumpUntil(() -> host.pages().get(host.pages().size() - 1).isContentLoaded(), 30);
		host.settle(60);
	}

	private static AppFeature feature(String name, Integer index) {
		AppFeature feature = new AppFeature(name);
		feature.setFeatureIndex(index);
		return feature;
	}

	/** Removes a feature from the backend's content, or (reversing) gives index 6 - n to the others. */
	private void editFeatures(String remove, boolean reverse) throws Exception {
		editJson("content/1001.json", root -> {
			for (Iterator<JsonNode> it = root.get("app").get("features").iterator(); it.hasNext();) {
				ObjectNode feature = (ObjectNode) it.next();
				if (feature.get("feature").getTextValue().equals(remove)) {
					it.remove();
				} else if (reverse) {
					// For example index 1 becomes 5 and index 5 becomes 1; every remaining feature
					// must carry a feature_index.
					feature.put("feature_index", 6 - feature.get("feature_index").getIntValue());
				}
			}
		});
	}

	private List<String> tags() {
		List<String> tags = new ArrayList<>();
		for (DynamicFeatureFragment page : host.pages()) {
			tags.add(page.getTabsTag());
		}
		return tags;
	}

	private int backgroundColour() {
		ImageView background = host.top().findViewById(R.id.custom_img_view);
		Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
		// Samples the centre pixel of the bitmap behind the screen.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private int contentRequests() {
		return (int) host.backend.requests().stream().filter(r -> r.startsWith("/AppContent?")).count();
	}
}
