/*
 * Drives the app under Robolectric the way a device would. The constructor starts the backend on
 * the port of R.string.domain and registers the contacts provider. launch, and every intent the
 * app starts, push ActivityControllers onto a stack whose top is the visible screen. Each 100 ms
 * step of pumpUntil advances the main looper, starts the activities the app asked for, destroys
 * finished ones, completes the first page load of new WebViews and prints what appeared since the
 * last step.
 */
package com.fennotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fennotix.backend.BackendStub;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.host.ContactsProviderStub;
import com.fennotix.model.Model;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.web.PullToRefreshWebView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of running the app under Robolectric, as a phone would: starts the backend
 * stand-in and the contacts provider stand-in, starts the activities the app asks for, lets the
 * clock and the loopers run, fires the page-load callbacks a browser engine would, and prints
 * what a user would see (dialogs, toasts, intents for other apps, notifications).
 */
public class Host {
	/**
	 * The test's application, through which intents, system services and the package manager are
	 * reached.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	public final BackendStub backend;
	/**
	 * Intents with no component or another package's component, kept in start order for tests to
	 * take.
	 */
	public final List<Intent> externalIntents = new ArrayList<>();
	/**
	 * Ordered bottom to top; the last element is the foreground activity.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Identity-based, so each WebView instance has its first load completed exactly once, whatever
	 * its equals does.
	 */
	private final Set<WebView> armedWebViews = Collections.newSetFromMap(new IdentityHashMap<WebView, Boolean>());
	private final PrintStream out;
	/**
	 * How many entries of each shadow or backend list have already been printed; report prints
	 * from these indexes on.
	 */
	private int toastsSeen, dialogsSeen, notificationsSeen, hitsSeen, requestsSeen;

	public Host(File dataDir, PrintStream out) throws Exception {
		this.out = out;
		// The port comes from the app's own domain string, so the app's requests reach the backend
		// without any URL rewriting.
		backend = BackendStub.start(dataDir, Uri.parse(app.getString(R.string.domain)).getPort());
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsProviderStub.AUTHORITY);
	}

	public void stop() {
		backend.stop();
	}

	/** The host reports an active network, or none. */
	public void setNetwork(boolean up) {
		// Up gives a connected Wi-Fi NetworkInfo. Down sets no active network at all.
		NetworkInfo info = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Starts an activity as the launcher does, then lets the app run for the given seconds. */
	public Activity launch(Class<? extends Activity> activityClass, int seconds) {
		// FLAG_ACTIVITY_NEW_TASK, as when starting from the application context rather than an
		// activity.
		start(new Intent(app, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pump(seconds);
		return top();
	}

	/** Ends every activity and forgets the app's memory, as when the process is killed. */
	public void killProcess() throws Exception {
		// Works from the top down: finish makes isFinishing true, then each controller is driven
		// through pause, stop and destroy.
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			controller.get().finish();
			controller.pause().stop().destroy();
		}
		// Clears the content the model keeps in statics, which a real process death would lose.
		for (String field : new String[] { "appContent", "facebookFeedContent", "twitterFeedContent" }) {
			setField(Model.class, null, field, null);
		}
		// One second lets work posted during teardown run before the next launch.
		pump(1);
	}

	/** Sets a private field of the app, static when target is null. */
	public static void setField(Class<?> owner, Object target, String field, Object value) throws Exception {
		// getDeclaredField only sees fields declared on owner itself, not inherited ones.
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> activityClass) {
		Activity top = top();
		// Null when the stack is empty or the top is of another class.
		return activityClass.isInstance(top) ? (T) top : null;
	}

	public void pump(int seconds) {
		pumpUntil(() -> false, seconds);
	}

	/** Runs the app in 100 ms steps of its clock until the condition holds or the time is up. */
	public boolean pumpUntil(BooleanSupplier condition, int seconds) {
		// For example, seconds 5 gives 50 steps with the condition checked after each. The final
		// check matters only for seconds 0, where it returns the current value with no step.
		for (int i = 0; i < seconds * 10; i++) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}

	/** Runs until no background work of the app is left, at most the given seconds. */
	public boolean settle(int seconds) {
		// Always pumps one second first, so settle never returns sooner even when nothing is
		// pending.
		pump(1);
		// Settled means no unfinished AsyncTaskV2, no model operation running, and no started
		// activity still queued in the shadow application.
		return pumpUntil(() -> AsyncTaskV2.getUnfinishedTaskCount() == 0 && !Model.anyOperationsRunning()
				&& shadowOf(app).peekNextStartedActivity() == null, seconds);
	}

	private void step() {
		// Advances the looper clock so messages and timers due within the next 100 ms run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			// A short real sleep lets other threads, such as task workers and the backend, make
			// progress before the looper runs what they posted.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs what those threads posted, without advancing the clock further.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Starts every activity requested in this step, in request order. This also drains the
		// queue that settle checks.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			start(intent);
		}
		reapFinishedActivities();
		// Walks every activity on the stack, not just the top, so WebViews of covered screens get
		// armed too.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
			armWebViews(controller.get().getWindow().getDecorView());
		}
		report();
	}

	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		// With no component, or another package's component, the intent is for another app:
		// printed and recorded, never started.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			out.println("[intent for another app] " + intent.getAction() + " " + intent.getDataString()
					+ (intent.getType() == null ? "" : " type=" + intent.getType()));
			externalIntents.add(intent);
			return;
		}
		out.println("[screen] " + component.getShortClassName());
		try {
			Activity below = top();
			// The activity below is paused and stopped only while still live. A finishing one is
			// left for reapFinishedActivities to destroy.
			if (below != null && !below.isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
			// setup drives the new activity through create, start and resume with the intent.
			stack.add(Robolectric.buildActivity(activityClass, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void reapFinishedActivities() {
		boolean topRemoved = false;
		// Walks from the top down, so removing index i does not shift the indexes still to visit.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				if (wasTop) {
					// Only the top activity is resumed, so only it needs pausing before stop.
					controller.pause();
				}
				controller.stop().destroy();
				stack.remove(i);
				topRemoved |= wasTop;
			}
		}
		if (topRemoved && !stack.isEmpty()) {
			// When the top was removed, the new top is restarted and resumed, as when the user
			// returns to it.
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/** Completes the first load each new WebView started, and reports its later loads. */
	private void armWebViews(View view) {
		// add returns false for a WebView already armed, so its callbacks fire once. A WebView's
		// own children are never searched.
		if (view instanceof WebView && armedWebViews.add((WebView) view)) {
			WebView webView = (WebView) view;
			ShadowWebView shadow = shadowOf(webView);
			shadow.performSuccessfulPageLoadClientCallbacks();
			// For a page shown with loadData rather than loadDataWithBaseURL, onPageFinished is
			// also called by hand with a data: URL, provided a client is set.
			if (shadow.getLastLoadDataWithBaseURL() == null && shadow.getLastLoadData() != null
					&& shadow.getWebViewClient() != null) {
				shadow.getWebViewClient().onPageFinished(webView, "data:text/html,");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				armWebViews(group.getChildAt(i));
			}
		}
	}

	private void report() {
		// Only the latest toast's text is printed, even when several toasts appeared since the
		// last step.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Prints each dialog shown since the last step, starting from the saved index.
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			out.println("[dialog] " + describe(dialogs.get(dialogsSeen)));
		}
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		for (; notificationsSeen < notifications.size(); notificationsSeen++) {
			Notification n = notifications.get(notificationsSeen);
			out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		List<String> hits = GoogleAnalyticsTracker.getInstance().getHits();
		for (; hitsSeen < hits.size(); hitsSeen++) {
			out.println("[analytics] " + hits.get(hitsSeen));
		}
		// New backend requests are printed the same way, from requestsSeen on.
		List<String> requests = backend.requests();
		for (; requestsSeen < requests.size(); requestsSeen++) {
			out.println("[backend] GET " + requests.get(requestsSeen));
		}
	}

	public static String describe(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
			CharSequence title = shadow.getTitle();
			// Joins the title and message as title: message; a null or empty title leaves just the
			// message.
			return (title == null || title.length() == 0 ? "" : title + ": ") + shadow.getMessage();
		}
		View message = dialog.findViewById(android.R.id.message);
		// For other dialogs: the text of the platform message TextView when there is one,
		// otherwise the dialog's toString.
		return message instanceof TextView ? ((TextView) message).getText().toString() : dialog.toString();
	}

	/** The newest dialog still on screen, or null. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when the latest dialog was dismissed, even if an older one is still showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The feature fragments of the ContentActivity on top, in page order. */
	public List<DynamicFeatureFragment> pages() {
		List<DynamicFeatureFragment> pages = new ArrayList<>();
		Activity top = top();
		// Pages come from the adapter of R.id.viewpager. A top activity without one, or an empty
		// stack, yields an empty list.
		ViewPager pager = top == null ? null : top.findViewById(R.id.viewpager);
		if (pager != null) {
			FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				// The cast requires every page of the adapter to be a DynamicFeatureFragment.
				pages.add((DynamicFeatureFragment) adapter.getItem(i));
			}
		}
		return pages;
	}

	/** The web view of a page, and the HTML it shows last. */
	public static WebView webView(Fragment page) {
		// Null while the fragment has no view yet.
		return page.getView() == null ? null : findWebView(page.getView());
	}

	public static String html(WebView webView) {
		// Only content loaded with loadDataWithBaseURL counts: a page shown with loadData or
		// loadUrl gives null.
		ShadowWebView.LoadDataWithBaseURL load = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
		return load == null ? null : load.data;
	}

	public static WebView findWebView(View view) {
		return find(view, WebView.class);
	}

	/** The first view of the given class in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> viewClass) {
		// Depth first, checking the view itself before its children in order.
		if (viewClass.isInstance(view)) {
			return viewClass.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), viewClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The pull-to-refresh view around a page's web view. */
	public static PullToRefreshBase<?> pullView(Fragment page) {
		// Requires the WebView's grandparent to be the pull-to-refresh view; otherwise the cast
		// throws ClassCastException.
		return (PullToRefreshBase<?>) webView(page).getParent().getParent();
	}

	/** The pull gesture: the view shows its indicator, then calls its refresh listener. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static PullToRefreshBase<?> pull(Fragment page) {
		// Shows the indicator first, then calls the refresh listener directly, as the gesture
		// would after a drag.
		PullToRefreshBase view = pullView(page);
		((PullToRefreshWebView) view).showProgressIndicator();
		try {
			// The listener is a private field of the library class, reached by reflection. If it
			// is unset, the call throws NullPointerException.
			Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			listener.setAccessible(true);
			((PullToRefreshBase.OnRefreshListener) listener.get(view)).onRefresh(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return view;
	}

	/** Clicks a link in a page as a user tapping it: the page's WebViewClient decides. */
	public void clickLink(WebView webView, String url) {
		out.println("[tap link] " + url);
		// Needs a WebViewClient set on the view. If the client declines the URL, the WebView loads
		// it itself, and the shadow records it as the last loaded URL.
		if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
			webView.loadUrl(url);
		}
		// One second after the tap lets any activity or intent it started be processed before the
		// test checks.
		pump(1);
	}
}
