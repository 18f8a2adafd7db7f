/*
 * Checks each screen's layout and resources through Robolectric: that the launcher resolves to
 * LaunchActivity, that the shell build shows the login layout, and that the content screen picks
 * fixed or scrollable tabs by feature count. It also checks that each bundled template renders the
 * sample data and that the loyalty flow opens its modal. Content is cut down with
 * serveOnlyFeatures before firstLaunch, and views are read through the helpers at the end.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.LoginActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.LoyaltyDialogActivity;
import com.fennotix.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Every screen opens with its own layout and resources; the bundled templates render. */
public class ScreensTest extends AppTestCase {

	@Test
	public void launcherStartsLaunchActivityUnderTheAppName() {
		// Resolves the launcher intent within this package only.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		ResolveInfo launcher = host.app.getPackageManager().resolveActivity(main, 0);
		assertEquals(LaunchActivity.class.getName(), launcher.activityInfo.name);

		Activity launch = host.launch(LaunchActivity.class, 0);
		assertTrue(launch instanceof LaunchActivity);
		assertEquals("Corner Bakery", launch.getTitle().toString());
		host.settle(90);
	}

	@Test
	public void shellBuildOpensTheLoginWithItsLayout() {
		ShadowShellBuildResources.shellBuild = true;
		// Under the shell build the launch ends on LoginActivity; the cast fails otherwise.
		LoginActivity login = (LoginActivity) host.launch(LaunchActivity.class, 2);

		assertEquals("Email", ((EditText) login.findViewById(R.id.editTextEmail)).getHint().toString());
		assertEquals("App ID", ((EditText) login.findViewById(R.id.editTextAppId)).getHint().toString());
		assertEquals("Log in", ((TextView) login.findViewById(R.id.buttonLogIn)).getText().toString());
		// createdFrom compares the resource id a drawable was loaded from, not its pixels.
		assertEquals(R.drawable.icon, createdFrom(((ImageView) login.findViewById(R.id.imageViewAppsmeLogo)).getDrawable()));
		assertEquals(login.getString(R.string.activity_login_footer_text), ((TextView) login.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void threeFeaturesGiveFixedTabsWithoutMenu() throws Exception {
		// Three features give fixed tabs with neither a sliding menu nor a scroller; the "form"
		// feature's label is "Contact".
		serveOnlyFeatures("deals", "loyalty", "form");
		firstLaunch();

		ContentActivity content = host.top(ContentActivity.class);
		assertEquals(R.id.contentViewTabsNotScrollable, contentRoot(content).getId());
		assertNull(content.findViewById(R.id.slidingmenulayout));
		assertNull(content.findViewById(R.id.horizontalscrollview));
		assertNotNull(((ImageView) content.findViewById(R.id.custom_img_view)).getDrawable());
		assertEquals(3, host.pages().size());
		assertEquals(Arrays.asList("Deals", "Loyalty", "Contact"), texts(content.findViewById(android.R.id.tabhost), R.id.tab_text));
	}

	@Test
	public void sevenFeaturesGiveScrollableTabsAndTheSlidingMenuList() {
		// The full sample content has seven features, which give scrollable tabs and a sliding
		// menu that starts closed.
		firstLaunch();

		ContentActivity content = host.top(ContentActivity.class);
		assertEquals(R.id.contentViewTabsScrollable, contentRoot(content).getId());
		assertNotNull(content.findViewById(R.id.horizontalscrollview));
		SlidingMenu menu = content.findViewById(R.id.slidingmenulayout);
		assertFalse(menu.isMenuShowing());
		ListView menuList = content.findViewById(R.id.menuList);
		ListAdapter adapter = menuList.getAdapter();
		List<DynamicFeatureFragment> pages = host.pages();
		assertEquals(7, adapter.getCount());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, menuList);
			names.add(((TextView) row.findViewById(R.id.menu_text)).getText().toString());
			// Row i must use page i's tab icon, so the menu and the tabs list the features in the
			// same order.
			assertEquals(pages.get(i).getTabsIcon(), createdFrom(((ImageView) row.findViewById(R.id.menu_icon)).getDrawable()));
		}
		assertEquals(Arrays.asList("Deals", "Loyalty", "Facebook", "Twitter", "Share", "Video", "Contact"), names);
		assertEquals(names, texts(content.findViewById(android.R.id.tabhost), R.id.tab_text));
	}

	@Test
	public void eachBundledTemplateRendersTheSampleDataThroughItsFragment() {
		firstLaunch();

		// expected[i] belongs to page i in tab order; the last entry is the form's input markup.
		String[] expected = { "Two for one on sourdough loaves", "Buy 6 coffees, the 7th is free", "Hot cross buns are back",
				"First batch of cinnamon rolls is out.", "Like our bread? Tell your friends", "How we bake our sourdough",
				"Your name<input id=\"name\"" };
		List<DynamicFeatureFragment> pages = host.pages();
		for (int i = 0; i < expected.length; i++) {
			// The last loadDataWithBaseURL call on each page must use the bundled web asset folder
			// and carry the data-source="bundled" marker; on failure the message is the page's tab
			// tag.
			ShadowWebView.LoadDataWithBaseURL load = shadowOf(Host.webView(pages.get(i))).getLastLoadDataWithBaseURL();
			assertEquals("file:///android_asset/web/", load.baseUrl);
			assertTrue(pages.get(i).getTabsTag(), load.data.contains("data-source=\"bundled\"") && load.data.contains(expected[i]));
		}
	}

	@Test
	public void rightStaffCodeOpensTheLoyaltyModalWithTheStamps() {
		firstLaunch();

		// Page 1 is loyalty: the additive link asks for a staff code, and "2468" plus OK opens the
		// modal.
		host.clickLink(Host.webView(host.pages().get(1)), ":LOYALTY_ACTION_MARKER:#additive");
		AlertDialog prompt = (AlertDialog) host.dialog();
		Host.find(prompt.getWindow().getDecorView(), EditText.class).setText("2468");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(2);

		LoyaltyDialogActivity modal = host.top(LoyaltyDialogActivity.class);
		String html = Host.html(Host.findWebView(modal.getWindow().getDecorView()));
		assertTrue(html.contains("<div class=\"modal active\">"));
		// Six stamp links, #0 to #5, and none for #6.
		for (int i = 0; i < 6; i++) {
			assertTrue(html.contains("<a class=\"stamp\" href=\":LOYALTY_ACTION_MARKER:#" + i + "\">"));
		}
		assertFalse(html.contains("#6\""));
		assertTrue(html.contains(":LOYALTY_ACTION_MARKER:#confirm") && html.contains(":LOYALTY_ACTION_MARKER:#cancel"));
	}

	/** Serves a copy of the sample content holding only the named features. */
	private void serveOnlyFeatures(String... features) throws Exception {
		// Removes features whose "feature" value is not named, through the iterator so the array
		// is edited in place and the rest keep their order.
		editJson("content/1001.json", content -> {
			for (Iterator<JsonNode> it = content.get("app").get("features").iterator(); it.hasNext();) {
				if (!Arrays.asList(features).contains(it.next().get("feature").getTextValue())) {
					it.remove();
				}
			}
		});
	}

	private static View contentRoot(Activity activity) {
		// The first child of android.R.id.content is the root of the layout the activity set, so
		// its id tells which layout was chosen.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int createdFrom(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The texts of the views with the given id, in tree order. */
	private static List<String> texts(View view, int id) {
		// Walks the tree depth-first, parent before children; any view with the id is cast to
		// TextView, so a non-text view with that id would throw.
		List<String> texts = new ArrayList<>();
		if (view.getId() == id) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		}
		return texts;
	}
}
