/*
 * Drives the app end to end inside a Robolectric test: a Host launches LaunchActivity against the
 * stub backend data, waits for the work to settle and prints each screen. Launches repeat with a
 * process kill between them, so later starts get exercised too. Each semicolon-separated action
 * from run.do is then applied to the top activity, followed by a settle and a fresh screen print.
 * Host is stopped in finally, so a failing action still shuts the backend down.
 */
package com.fennotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.host.ContactsProviderStub;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its users do: LaunchActivity on the phone (Robolectric), the backend stand-in
 * serving stubs/backend/data, and prints what the user sees. Not part of the default test run:
 *
 * mvn -q test -Dtest=AppRunner [-Drun.log=true] [-Drun.network=off] [-Drun.launches=2] [-Drun.shell=true]
 *     [-Drun.do="type:editTextEmail=a@b.co;type:editTextAppId=1001;click:buttonLogIn;tab:3;link:tel:123;pull;menu:show_logs;ok;back"]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowShellBuildResources.class, ShadowPlatformTabHost.class })
public class AppRunner {

	@Test
	public void run() throws Exception {
		// Set before any launch, so the shadowed resources see the choice from the first start.
		ShadowShellBuildResources.shellBuild = Boolean.getBoolean("run.shell");
		if (Boolean.getBoolean("run.log")) {
			// Sends the Log output Robolectric captures to the console.
			ShadowLog.stream = System.out;
		}
		Host host = new Host(new File(System.getProperty("run.data", "stubs/backend/data")), System.out);
		try {
			// Any value other than off, including no value at all, keeps the network on.
			host.setNetwork(!"off".equals(System.getProperty("run.network")));
			int launches = Integer.getInteger("run.launches", 1);
			for (int i = 1; i <= launches; i++) {
				// isFirstLaunch is read before each launch, so the line shows how that start will
				// run.
				System.out.println("==== start " + i + " (first launch: " + TinyApplication.getInstance().isFirstLaunch() + ")");
				host.launch(LaunchActivity.class, 5);
				host.settle(90);
				printScreen(host);
				// No kill after the last launch, so the actions run against the live process.
				if (i < launches) {
					host.killProcess();
				}
			}
			String actions = System.getProperty("run.do", "");
			// An empty run.do splits into one blank entry, which the check below skips.
			for (String action : actions.split(";")) {
				if (!action.trim().isEmpty()) {
					perform(host, action.trim());
					host.settle(60);
					printScreen(host);
				}
			}
			System.out.println("==== contacts: " + ContactsProviderStub.describePeople());
		} finally {
			host.stop();
		}
	}

	private static void perform(Host host, String action) {
		System.out.println("==== do " + action);
		Activity top = host.top();
		// The verb is the text before the first colon; e.g. "link:tel:123" gives verb link and arg
		// tel:123, since only the leading colon is removed.
		String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
		String arg = action.substring(verb.length()).replaceFirst("^:", "");
		List<DynamicFeatureFragment> pages = host.pages();
		// The current page is the fragment at the pager's current index; on any other activity it
		// stays null.
		DynamicFeatureFragment page = top instanceof ContentActivity
				? pages.get(((ContentActivity) top).getViewPager().getCurrentItem()) : null;
		switch (verb) {
			case "type":
				((EditText) top.findViewById(id(arg.substring(0, arg.indexOf('='))))).setText(arg.substring(arg.indexOf('=') + 1));
				break;
			case "click":
				top.findViewById(id(arg)).performClick();
				break;
			// Tells the activity about the page first, then moves the pager to the same index; an
			// arg that is not a number throws.
			case "tab":
				((ContentActivity) top).onPageSelected(Integer.parseInt(arg));
				((ContentActivity) top).getViewPager().setCurrentItem(Integer.parseInt(arg));
				break;
			case "link":
				// Without a current page, the first WebView in the window is used.
				host.clickLink(page != null ? Host.webView(page) : Host.findWebView(top.getWindow().getDecorView()), arg);
				break;
			case "pull":
				Host.pull(page);
				break;
			case "menu":
				// Hands a menu item with the named id to the activity's context item handler.
				top.onContextItemSelected(new RoboMenuItem(id(arg)));
				break;
			case "ok":
			case "cancel":
				Dialog dialog = host.dialog();
				// With no dialog, or a dialog that is not an AlertDialog, the action does nothing.
				if (dialog instanceof AlertDialog) {
					((AlertDialog) dialog).getButton("ok".equals(verb) ? DialogInterface.BUTTON_POSITIVE
							: DialogInterface.BUTTON_NEGATIVE).performClick();
				}
				break;
			case "code":
				Dialog prompt = host.dialog();
				// Fills the first EditText in the prompt and then confirms with the positive
				// button.
				EditText codeField = Host.find(prompt.getWindow().getDecorView(), EditText.class);
				codeField.setText(arg);
				((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			case "back":
				// Both down and up are sent, so the activity sees a full press.
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			default:
				System.out.println("unknown action " + action);
		}
		// Runs after every action, unknown ones included.
		host.pump(1);
	}

	private static int id(String name) {
		try {
			// Looks the name up as a static field of R.id, so a typo throws
			// IllegalArgumentException.
			return R.id.class.getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No view id " + name);
		}
	}

	private static void printScreen(Host host) {
		Activity top = host.top();
		System.out.println("---- screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
		Dialog dialog = host.dialog();
		if (dialog != null) {
			System.out.println("  dialog on screen: " + Host.describe(dialog));
		}
		List<DynamicFeatureFragment> pages = host.pages();
		for (int i = 0; i < pages.size(); i++) {
			DynamicFeatureFragment page = pages.get(i);
			String html = Host.html(Host.webView(page));
			// Blank lines are dropped and each line gets a bar prefix, so a page's HTML prints as
			// an indented block under its tab.
			System.out.println("  tab " + i + ": " + page.getDisplayName() + " [" + page.getTabsTag() + "]"
					+ (html == null ? " (nothing loaded)" : "\n" + html.replaceAll("(?m)^\\s*\\n", "").replaceAll("(?m)^", "    | ")));
		}
		// Screens without feature pages print the HTML of the first WebView found in the window
		// instead.
		if (top != null && pages.isEmpty()) {
			WebView webView = Host.findWebView(top.getWindow().getDecorView());
			if (webView != null && Host.html(webView) != null) {
				System.out.println(Host.html(webView).replaceAll("(?m)^\\s*\\n", "").replaceAll("(?m)^", "    | "));
			}
		}
	}
}
