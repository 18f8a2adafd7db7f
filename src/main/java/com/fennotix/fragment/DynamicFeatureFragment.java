package com.fennotix.fragment;

import static com.fennotix.TinyApplication.DEBUG;
import static com.fennotix.TinyApplication.INFO;
import static com.fennotix.TinyApplication.VERBOSE;
import static com.fennotix.util.TrackingUtils.EVENT_ACTION_SHARE;
import static com.fennotix.util.TrackingUtils.EVENT_LABEL_ON_CALL;
import static com.fennotix.util.TrackingUtils.EVENT_LABEL_ON_CLAIM;
import static com.fennotix.util.TrackingUtils.EVENT_LABEL_ON_EMAIL;
import static com.fennotix.util.TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_EMAIL;
import static com.fennotix.util.TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_FACEBOOK;
import static com.fennotix.util.TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_TWITTER;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.common.base.Strings;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.DealDetailFragment;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;
import com.fennotix.web.JavascriptBridge;
import com.fennotix.web.PullToRefreshWebView;
import com.fennotix.web.TinyWebView;
import com.fennotix.web.TinyWebViewClient;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * Feature fragment that renders a Mustache template of its feature into a pull-to-refresh web view.
 */
public abstract class DynamicFeatureFragment extends Fragment implements EmbeddableIntoTabHost {

	/**
	 * This runs during construction, before subclass fields are set, so getTabsTag() must not
	 * depend on subclass instance state. For example, a tag of "Home" gives "HomeFeature".
	 */
	protected final String TAG = getTabsTag() + "Feature";

	protected PullToRefreshWebView pullToRefreshWebView;

	protected TinyWebView tinyWebView = null;

	/**
	 * This starts empty, so loading before any render shows a blank page.
	 */
	private String templateRendered = "";

	/**
	 * This stays -1 until setIndexInViewPager is called.
	 */
	private int indexInViewPager = -1;

	private boolean contentLoaded = false;

	protected volatile int webViewsVerticalOrigin = 0;

	/**
	 * Prefix of the cache key under which the last downloaded timestamp of a feature is stored.
	 */
	private final static String LAST_DOWNLOADED_TIMESTAMP = "com.fennotix.fragment.DynamicFeatureFragment.LAST_DOWNLOADED_TIMESTAMP";

	/**
	 * Pull-to-refresh is allowed only while no model operations are running.
	 * 
	 * @return
	 */
	protected boolean isPullToRefreshAllowed() {
		return !Model.anyOperationsRunning();
	}

	private final BroadcastReceiver onModelChangedBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("boxing")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// This delegates so that subclasses can override onModelChangedBroadcastReceived.
			onModelChangedBroadcastReceived(context, intent);
		}
	};

	/**
	 * Refreshes the feature content if the model has newer content for it and the network is available, otherwise hides the
	 * progress indicator.
	 * 
	 * @param context
	 * @param intent
	 */
	protected void onModelChangedBroadcastReceived(final Context context, final Intent intent) {
		// Only content that is both newer and reachable triggers a refresh. In every other case
		// the indicator, possibly shown by a pull-to-refresh, is hidden here.
		if (featureHasNewerContent() && Utils.isNetworkAvailable()) {
			refreshFeatureContent();
		} else {
			pullToRefreshWebView.hideProgressIndicator();
		}
	}

	/**
	 * Checks if the fragment have newer content (so needs to re-render itself) than currently displayed.
	 * 
	 * @return
	 */
	protected boolean featureHasNewerContent() {
		boolean featureHasNewerContent = false;
		AppContent appContent = Model.getAppContent();

		if (appContent == null) {
			if (INFO) {
				Log.i(TAG, "featureHasNewerContent=false => appContent == null");
			}
			return false;
		}

		App app = appContent.getApp();
		if (app == null) {
			if (INFO) {
				Log.i(TAG, "featureHasNewerContent=false => app == null");
			}
			return false;
		}

		AppFeature appFeatureNew = app.appFeatureForName(getAppFeatureName());
		if (appFeatureNew == AppFeature.EMPTY) {
			if (INFO) {
				Log.i(TAG, "featureHasNewerContent=false => appFeatureNew == AppFeature.EMPTY");
			}
			return false;
		}

		Timestamp lastDownloadedTimestamp = getLastDownloadedTimestamp();
		if (lastDownloadedTimestamp == null) {
			// nothing has been downloaded for this feature yet
			return true;
		}

		Timestamp timestampNew = appFeatureNew.getTimeLastUpdated();

		// lastDownloadedTimestamp cannot be null at this point, so the else branch is taken only
		// when the feature has no update time. A missing update time counts as newer content.
		if (timestampNew != null && lastDownloadedTimestamp != null) {
			// after() is strict: a feature updated at 10:00 and downloaded at 10:00 is not newer,
			// but one updated at 10:05 is.
			featureHasNewerContent = timestampNew.after(lastDownloadedTimestamp);
			if (INFO) {
				Log.i(TAG, "featureHasNewerContent=" + featureHasNewerContent + " => "
						+ "timestampNew.after(lastDownloadedTimestamp); " + "timestampNew=" + timestampNew + ", lastDownloadedTimestamp="
						+ lastDownloadedTimestamp);

			}
		} else {
			featureHasNewerContent = true;
			if (INFO) {
				Log.i(TAG, "featureHasNewerContent=true => timestampNew == null || timestampCurrent == null");
			}
		}

		return featureHasNewerContent;
	}

	protected AppFeature getCachedAppFeature() {
		return Model.getCachedAppContent().getApp().appFeatureForName(getAppFeatureName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (VERBOSE) {
			Log.v(TAG, "ENTERING " + getTabsTag() + "#onCreate()");
		}

		// The pull-to-refresh view is built once per fragment instance here; onCreateView only
		// attaches it. It must exist before initTinyWebView, which takes the web view out of it.
		pullToRefreshWebView = new PullToRefreshWebView(getActivity());
		// get the web view out of the pull-to-refresh view and configure it
		if (tinyWebView == null) {
			initTinyWebView();
		}

		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pullToRefreshWebView.setLayoutParams(layoutParams);
		pullToRefreshWebView.setHeaderLayoutBackgroundColor(Color.TRANSPARENT);
		pullToRefreshWebView.setMode(getPullToRefreshMode());
		pullToRefreshWebView.setOnRefreshListener(defaultOnRefreshListener);

		// This is paired with unSubscribeFromModelEvents in onDestroy, so the receiver stays
		// registered from onCreate until onDestroy.
		subscribeToModelEvents();

		if (VERBOSE) {
			Log.v(TAG, "EXITING " + getTabsTag() + "#onCreate()");
		}
	}

	/**
	 * Inflates the fragment layout and adds the pull-to-refresh web view created in {@link #onCreate(Bundle)} to it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (VERBOSE) {
			Log.v(TAG, "ENTERING " + getTabsTag() + "#onCreateView()");
		}
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dynamic_feature_fragment, container, false);
		rootView.addView(pullToRefreshWebView);

		if (VERBOSE) {
			Log.v(TAG, "EXITING " + getTabsTag() + "#onCreateView()");
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (VERBOSE) {
			Log.v(TAG, "ENTERING " + getTabsTag() + "#onResume()");
		}
	}

	/**
	 * Loads the feature content if it is ready, otherwise tries to refresh it, or shows the error page when there is neither
	 * network nor content.
	 */
	protected synchronized void init() {

		if (isDynamicContentReady()) {

			loadFeatureContent();

		} else if (Utils.isNetworkAvailable()) {

			// if network available, then refresh the content asynchronously
			refreshFeatureContent();

		} else if (isContentLoaded() && usesDynamicContent()) {

			// With no network, a dynamic fragment that already shows content keeps it and goes
			// down the refresh path, with the progress indicator visible.
			pullToRefreshWebView.showProgressIndicator();

			refreshFeatureContent();

		} else {

			Log.e(TAG, "No cached data, no network, no content loaded yet.");
			// Reached when there is no network and nothing is on screen yet. showErrorPage starts
			// polling.
			showErrorPage();
		}
	}

	protected boolean isDynamicContentReady() {
		boolean isDynamicContentReady;
		if (usesDynamicContent()) {

			Timestamp lastDownloadedTimestamp = getLastDownloadedTimestamp();

			AppFeature thisFeatureForName = getAppFeature();
			Timestamp appFeatureImmutableTimestamp = thisFeatureForName.getTimeLastUpdated();

			// ready only if content was downloaded and the feature was not updated since
			isDynamicContentReady = lastDownloadedTimestamp != null && appFeatureImmutableTimestamp != null
					&& !(appFeatureImmutableTimestamp.after(lastDownloadedTimestamp));

		} else {
			// Because of this, non-dynamic fragments always take the first branch of init(), and
			// only dynamic fragments reach the refresh and error branches.
			isDynamicContentReady = true;
		}
		return isDynamicContentReady;
	}

	/**
	 * Typically overriden.
	 * @return
	 */
	protected boolean usesDynamicContent() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (VERBOSE) {
			Log.v(TAG, "onDestroy() " + getTabsTag());
		}

		unSubscribeFromModelEvents();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (VERBOSE) {
			Log.v(TAG, "onPause() " + getTabsTag());
		}
	}

	protected void onPullToRefresh(final PullToRefreshBase<TinyWebView> refreshView) {
		if (isPullToRefreshAllowed()) {
			if (Utils.isNetworkAvailable(getActivity())) {
				// The indicator stays visible here; it is hidden later from the model-changed
				// broadcast or from onLoadedFeatureContent.
				onPullToRefreshExecution();
			} else {
				Utils.showToastNoNetwork();
				pullToRefreshWebView.hideProgressIndicator();
			}
		} else {
			// Every branch that does not start an update hides the indicator itself, so a pull
			// never leaves it spinning.
			pullToRefreshWebView.hideProgressIndicator();
			Utils.showDebugToast("Updates are still pending.");
		}
	}

	/**
	 * Allows overriding the engine for pull ro refresh functionality.
	 */
	protected void onPullToRefreshExecution() {
		Model.updateAsynchronously();
	}

	/**
	 * Configures the web view of the pull-to-refresh view. Url is set later.
	 */
	protected void initTinyWebView() {
		if (VERBOSE) {
			Log.v(TAG, "ENTERING " + getTabsTag() + " #initTinyWebView()");
		}
		// get the web view from the pullToRefreshWebView
		tinyWebView = pullToRefreshWebView.getRefreshableView();

		// hide all kind of scrolling bars
		tinyWebView.setHorizontalScrollBarEnabled(false);
		tinyWebView.setVerticalScrollBarEnabled(false);

		// File access lets the page load local files, such as name.png, relative to the base url.
		tinyWebView.getSettings().setAllowFileAccess(true);
		tinyWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		tinyWebView.setBackgroundToTransparent();

		// configure a web view level listener
		TinyWebViewClient tinyWebViewClient = getTinyWebViewClient();
		tinyWebView.setWebViewClient(tinyWebViewClient);

		// This empty page is how the first init() gets triggered: its onPageFinished url is not
		// the base dir url, so onPageFinishedOfWebView calls init().
		tinyWebView.loadData("", "text/html", "utf-8");

		boolean hasConnection = Utils.isNetworkAvailable();
		// This is a snapshot taken once, when the view is configured; it sets navigator.onLine for
		// the page's scripts.
		tinyWebView.setNetworkAvailable(hasConnection);
	}

	protected JavascriptBridge getJavascriptBridge() {
		return JavascriptBridge.newInstance();
	}

	/**
	 * Typically may override.
	 * 
	 * @return
	 */
	protected TinyWebViewClient getTinyWebViewClient() {
		Context context = getActivity();
		TinyWebViewClient tinyWebViewClient = new TinyWebViewClient(context, getAppFeatureName()) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				DynamicFeatureFragment.this.onPageFinishedOfWebView(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(DynamicFeatureFragment.this.TAG, "onReceivedError() description=" + description + ", failingUrl=" + failingUrl);

				/**
				 * No network for example. Show prope warning to the user - not just leave the empty screen!
				 */
				Utils.showToast("Can't open: " + failingUrl, Gravity.CENTER);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both are computed before they are combined, so the fragment's handler runs (and
				// may start activities) even when the super client already overrides.
				final boolean shouldOverrideSuper = super.shouldOverrideUrlLoading(view, url);
				// onShouldOverrideUrlLoadingWebViewClient always returns true, so the combined
				// result is always true and the WebView never loads the url itself.
				final boolean shouldOverrideChild = DynamicFeatureFragment.this.onShouldOverrideUrlLoadingWebViewClient(view, url, this);

				// overridden as soon as one of them returns 'true'
				return shouldOverrideChild || shouldOverrideSuper;
			};
		};
		tinyWebViewClient.setJavascriptBridge(getJavascriptBridge());
		return tinyWebViewClient;
	}

	/**
	 * Invoked when any web view's page was detected to be fully loaded by their WebView. If the loaded url is the model's base
	 * url the feature content is considered loaded, otherwise {@link #init()} is run.
	 * 
	 * @param webView
	 * @param url
	 */
	protected void onPageFinishedOfWebView(final WebView webView, String url) {
		if (VERBOSE) {
			Log.v(TAG, "ENTERING  onPageFinishedOfWebView() url: " + url);
		}

		hackViewPagersOnPageScrollStateChanged();

		// The first page to finish is the empty page that initTinyWebView loads, whose url differs
		// from the base dir url, so it starts init(). Only pages loaded with
		// loadDataWithBaseURL(Model.getBaseDirUrl(), ...) count as loaded feature content.
		boolean contentIsJustDummy = !url.equals(Model.getBaseDirUrl());
		if (!contentIsJustDummy) {
			onLoadedFeatureContent();
		} else {
			init();
		}

	}

	/**
	 * Scrolls the view pager of the {@link ContentActivity} by one pixel so that its page scroll state gets updated.
	 */
	protected void hackViewPagersOnPageScrollStateChanged() {
		try {
			FragmentActivity activity = getActivity();
			if (!(activity instanceof ContentActivity)) {
				Log.w(TAG, "ContentActivity could not be retreived.");
			} else {
				ContentActivity contentActivity = (ContentActivity) activity;
				if (contentActivity != null) {
					contentActivity.scrollViewPagerBy(1);
				}
			}

		} catch (Throwable t) {
			Log.e(TAG, "Failed hackCallViewPagersOnPageScrollStateChanged()", t);
		}
	}

	protected void onLoadedFeatureContent() {
		setContentLoaded(true);
		pullToRefreshWebView.hideProgressIndicator();

		checkIfThisIsLastFeature();

		// This runs on every content load, not only the first.
		TinyApplication.getInstance().onStartupFinished();
	}

	/**
	 * If this is the last feature (as indicated by {@link #getIndexInViewPager()}) and no model operations are running, the
	 * model gets updated asynchronously.
	 */
	private void checkIfThisIsLastFeature() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof ContentActivity) {
			ContentActivity contentActivity = (ContentActivity) activity;
			// With 4 feature fragments the last index is 3. A fragment whose index was never set
			// keeps -1 and matches only when the count is 0.
			int indexOfLastFeature = contentActivity.getFeatureFragmentsCount() - 1;
			boolean anyOperationsRunning = Model.anyOperationsRunning();
			// The model update starts only when no operation is running, so loading the last
			// feature does not start a second concurrent update.
			if (indexInViewPager == indexOfLastFeature && !anyOperationsRunning) {
				Log.i(TAG, "Last feature is loaded, updating the model.");
				Model.updateAsynchronously();

				contentActivity.enableContextMenuForView(pullToRefreshWebView);
			}
		} else {
			Log.e(TAG, "Can't check if this is the last feature or not.");
		}
	}

	/**
	 * Called on (sub)URLs within a feature content. Tracks the event and opens phone, mail, deal, sharing and web links in the
	 * matching activity; other urls are loaded into the web view.
	 * 
	 * @param view
	 * @param url
	 * @param webViewClient
	 * @return always true
	 */
	protected boolean onShouldOverrideUrlLoadingWebViewClient(final WebView view, final String url, final WebViewClient webViewClient) {
		final String originalURL = view.getOriginalUrl();
		Context context = getActivity();

		final String pageName = getAppFeatureName();

		if (DEBUG) {
			Log.d(TAG, "should override in " + originalURL + ", url=" + url);
		}

		String appId = TinyApplication.getAppId();
		// For example, an appId of "42" gives "/42/" followed by the smartphone label.
		String category = "/" + appId + "/" + TrackingUtils.ANDROID_SMARTPHONE_LABEL;

		if (url.startsWith("tel:")) {
			TrackingUtils.trackEvent(context, category, pageName, EVENT_LABEL_ON_CALL);
			final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			context.startActivity(intent);
		} else if (url.startsWith("mailto:")) {
			if (TinyApplication.isShellApp()) {
				showSharingDisabledDialog();
			} else {
				// Mail links on the share feature are tracked as shares via email; all others are
				// tracked as plain email.
				TrackingUtils.trackEvent(context, category, pageName, pageName.equals(EVENT_ACTION_SHARE) ? EVENT_LABEL_ON_SHARE_VIA_EMAIL : EVENT_LABEL_ON_EMAIL);
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(intent);
			}
		} else if (url.startsWith("deal:")) {
			TrackingUtils.trackEvent(context, category, pageName, EVENT_LABEL_ON_CLAIM);
			Intent i = new Intent(context, DealDetailFragment.class);
			i.putExtra(DealDetailFragment.EXTRA_DEAL_ID, url.replace("deal://", ""));

			context.startActivity(i);
		} else if (url.contains("facebook.com/sharer")) {
			if (TinyApplication.isShellApp()) {
				showSharingDisabledDialog();
			} else {
				TrackingUtils.trackEvent(context, category, pageName, EVENT_LABEL_ON_SHARE_VIA_FACEBOOK);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			}
		} else if (url.contains("twitter.com/share")) {
			if (TinyApplication.isShellApp()) {
				showSharingDisabledDialog();
			} else {
				TrackingUtils.trackEvent(context, category, pageName, EVENT_LABEL_ON_SHARE_VIA_TWITTER);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			}
		} else if (url.startsWith("http") || url.startsWith("https")) {
			if (url.contains("facebook.com")) {
				TrackingUtils.trackEvent(context, category, EVENT_ACTION_SHARE, EVENT_LABEL_ON_SHARE_VIA_FACEBOOK);
			} else if (url.contains("twitter.com")) {
				TrackingUtils.trackEvent(context, category, EVENT_ACTION_SHARE, EVENT_LABEL_ON_SHARE_VIA_TWITTER);
			} else {
				TrackingUtils.trackEvent(context, category, EVENT_ACTION_SHARE, EVENT_LABEL_ON_SHARE_VIA_EMAIL);
			}

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);
		} else {
			// Urls that match none of the schemes above, such as relative or file urls, are loaded
			// into this same web view.
			view.loadUrl(url);
		}

		return true;
	}

	protected void showSharingDisabledDialog() {
		String sharingDisabledMessage = null;
		try {
			int idOfMessage = R.string.label_shell_app_sharing_disabled;
			sharingDisabledMessage = getActivity().getString(idOfMessage);

			final DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(sharingDisabledMessage);
			builder.setPositiveButton(R.string.label_ok, onPositiveClick);

			final AlertDialog alertDialog = builder.create();
			alertDialog.show();

		} catch (Throwable t) {
			Log.e(TAG, "Fail in showSharingDisabledDialog()", t);

			// The resource text is used if it was read before the failure; otherwise the built-in
			// text is used.
			if (Strings.isNullOrEmpty(sharingDisabledMessage)) {
				sharingDisabledMessage = "This is a preview app. Sharing has been disabled.";
			}

			Utils.showToast(sharingDisabledMessage);
		}
	}

	protected String renderTemplate() {
		final String templateRaw = getTemplateRaw();
		String templatePath = getTemplatePath();

		if (VERBOSE) {
			Log.v(TAG, getTabsTag() + "->templateRaw: " + templateRaw);
		}

		final StringReader stringReader = new StringReader(templateRaw);
		// A new factory is built on each call, so compiled templates are not reused between
		// renders.
		final MustacheFactory mustacheFactory = new DefaultMustacheFactory();
		// templatePath is only the name given to the compiled template; the text comes from
		// stringReader.
		final Mustache mustache = mustacheFactory.compile(stringReader, templatePath);

		final Object renderData = getRenderData();

		// When content is already on screen, null render data is not treated as an error and
		// rendering goes on with it. templateRendered is left untouched on this early return, so a
		// later loadFeatureTemplateHtml shows the previous render.
		if (renderData == null && !isContentLoaded()) {
			showErrorPage();
			Log.e(TAG, "Couldn't get renderData, showing error page.");
			return "";
		}

		// do the pre-processing
		final Object preProcessedRenderData = preProcessRenderData(renderData);

		if (VERBOSE) {
			String renderDataAsString = null;
			try {
				final ObjectMapper mapper = new ObjectMapper();
				final ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
				renderDataAsString = writer.writeValueAsString(preProcessedRenderData);
			} catch (Throwable t) {
				Log.w(TAG, "Failed to marshal render data into JSON.", t);
			}

			if (renderDataAsString == null && preProcessedRenderData != null) {
				renderDataAsString = preProcessedRenderData.toString();
			}

			Log.v(TAG, getTabsTag() + "->preProcessedRenderData: " + renderDataAsString);
		}

		Writer writer = mustache.execute(new StringWriter(), preProcessedRenderData);

		templateRendered = writer.toString();

		if (VERBOSE) {
			Log.v(TAG, getTabsTag() + "->templateRendered: " + templateRendered);
		}
		return templateRendered;
	}

	protected Object preProcessRenderData(final Object renderData) {
		return renderData;
	}

	protected String preProcessTemplateRaw(String templateRaw) {
		// This maps the template's names onto the render data: items becomes featureItems and
		// avatar becomes avatarLocalUrl. The image placeholders become bare file names that
		// resolve against the base url passed to loadDataWithBaseURL. For example,
		// "{{{qrcodeImage}}}" becomes "qrcode.png".
		return templateRaw.replace("{{#items}}", "{{#featureItems}}").replace("{{/items}}", "{{/featureItems}}")
				.replace("{{{nameImage}}}", "name.png").replace("file:///android_asset/web/name.png", "name.png")
				.replace("{{{qrcodeImage}}}", "qrcode.png")
				.replace("{{{avatar}}}", "{{{avatarLocalUrl}}}");
	}

	protected String getTemplateRaw() {

		String templateRaw;

		try {
			String templatePath = getTemplatePath();
			if (DEBUG) {
				Log.d(TAG, "Getting raw tempmlate from: " + templatePath);
			}
			templateRaw = Utils.readFile(templatePath);
			templateRaw = preProcessTemplateRaw(templateRaw);
		} catch (Throwable t) {
			Log.d(TAG, "Failed to obtain the raw template", t);
			// This message contains no Mustache tags, so it renders as-is and is what the web view
			// shows.
			templateRaw = "Internal error while retreiving content template.";
		}

		return templateRaw;
	}

	protected String getTemplatePath() {
		File templateFile = getTemplateFile();
		String templatePath = templateFile.getPath();
		return templatePath;
	}

	/**
	 * Assumes that any {@link DynamicFeatureFragment} may have only one template, named
	 * {@code &#123;feature_name}&#125;.tpl.html} and located in the model's base dir.
	 */
	protected File getTemplateFile() {
		AppFeature thisFeatureForName = getAppFeature();
		String templateFilePath = getTemplateFileForFeature(thisFeatureForName);
		File templateFile = new File(templateFilePath);
		return templateFile;
	}

	protected String getTemplateFileForFeature(AppFeature appFeature) {
		String baseDirPath = Model.getBaseDirPath();

		String templateFileName = getTemplateFileName();
		// Plain concatenation: the base dir path must end with a separator. For example, ".../" +
		// "news.tpl.html".
		String templateFile = baseDirPath + templateFileName;
		return templateFile;
	}

	protected String getTemplateFileName() {
		String featureName = getAppFeatureName();
		String templateFileName = featureName + ".tpl.html";
		return templateFileName;
	}

	@Override
	public void embedIntoTabHost(Context context, TabHost tabHost) {
		// setup tab indicator
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View indicatorView = layoutInflater.inflate(R.layout.vpi__tab, null);
		TextView labelTextView = (TextView) indicatorView.findViewById(R.id.tab_text);
		ImageView iconImageView = (ImageView) indicatorView.findViewById(R.id.tab_icon);

		labelTextView.setText(getDisplayName());
		iconImageView.setBackgroundResource(getTabsIcon());

		// the tab content is just an empty text view
		TextView textViewContent = new TextView(context);
		TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return textViewContent;
			}
		};

		// creating tabSpec object from tabHost
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(getTabsTag()).setIndicator(indicatorView).setContent(tabContentFactory);

		tabHost.addTab(tabSpec);
	}

	/**
	 * Renders the template and loads it into the web view; on the main thread for the first page and the loyalty feature, in the
	 * background otherwise.
	 */
	protected synchronized void loadFeatureContent() {
		if (DEBUG) {
			Log.d(TAG, getTabsTag() + " loadFeatureContent()");
		}

		// The non-short-circuit | evaluates both sides, so getAppFeatureName() is always called.
		// Index 0 and "loyalty" render synchronously. Every other feature renders off the main
		// thread and loads the HTML in onPostExecute.
		final boolean shouldRenderOnMainThread = (indexInViewPager == 0) | getAppFeatureName().equals("loyalty");

		if (shouldRenderOnMainThread) {

			renderTemplate();
			loadFeatureTemplateHtml();
		} else {

			new AsyncTaskV2<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					renderTemplate();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					loadFeatureTemplateHtml();
				}

			}.execute();

		}
	}

	protected void refreshFeatureContent() {

		if (!usesDynamicContent()) {

			// Non-dynamic fragments have nothing to download and go straight to storing the
			// timestamp and rendering.
			onFeatureContentDownloaded();

		} else {

			AppFeature appFeature = getAppFeature();
			FeatureData featureData = appFeature.getFeatureData();

			String avatar = featureData.getAvatar();
			avatar = ModelUtils.getRemoteResourceUrl(avatar);

			if (avatar != null) {

				if (DEBUG) {
					Log.d(TAG, "Downloading avatar image from " + avatar);
				}

				// The avatar is fetched before rendering. onFeatureContentDownloaded runs from
				// onPostExecute no matter what the download returned.
				FileDownloadAsyncTask avatarImageLoaderTask = new FileDownloadAsyncTask(getActivity(), Storage.getSaveImageDir(), null, true) {
					@Override
					protected void onPostExecute(Map<String, File> result) {
						onFeatureContentDownloaded();
					}
				};
				avatarImageLoaderTask.execute(avatar);

			} else {
				// avatar not found, proceed with fragment rendering
				onFeatureContentDownloaded();
			}

		}
	}

	/**
	 * Stores the feature's last update time as the last downloaded timestamp and loads the content.
	 */
	protected void onFeatureContentDownloaded() {
		if (DEBUG) {
			Log.d(TAG, "onFeatureContentDownloaded()");
		}

		Timestamp timeLastUpdated = getAppFeature().getTimeLastUpdated();
		// The timestamp is stored before loading, so isDynamicContentReady and
		// featureHasNewerContent compare against this update from now on.
		setLastDownloadedTimestamp(timeLastUpdated);
		loadFeatureContent();
	}

	/**
	 * Ooops! Only called in case of serious issues: no network & no cached content. Hit the user with info about it and keep polling
	 * the network state, eventually perform {@link #init()} again.
	 */
	protected void showErrorPage() {

		Log.w(TAG, "Showing the error page to the user.");

		Runnable showErrorPageAction = new Runnable() {
			@Override
			public void run() {

				pullToRefreshWebView.showProgressIndicator();

				loadErrorPageHtml();

				/**
				 * Start polling the network status.
				 */
				final Handler handler = new Handler();

				final Runnable poller = new Runnable() {

					@Override
					public void run() {
						if (!isAdded()) {
							// The fragment is gone: polling ends.
						} else if (Utils.isNetworkAvailable()) {
							init();
						} else {
							// The poller re-posts itself every 5 * 1000 = 5000 ms until the
							// network returns, then calls init() once. Each showErrorPage call
							// starts its own poller.
							handler.postDelayed(this, 5 * 1000);
						}
					}
				};
				handler.postDelayed(poller, 5 * 1000);

			}
		};

		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.e(TAG, "Can't get the actvity => can't show error page.");
		} else {
			activity.runOnUiThread(showErrorPageAction);
		}
	}

	/**
	 * Loads the error page from the model's base dir into {@link #tinyWebView}.
	 */
	protected void loadErrorPageHtml() {
		try {
			final String baseUrl = Model.getBaseDirUrl();
			String errorPageMarkup = getErrorPageHtml();
			tinyWebView.loadDataWithBaseURL(baseUrl, errorPageMarkup, "text/html", "UTF-8", null);
		} catch (Throwable t) {
			Log.e(TAG, "Error in loadErrorPageHtml()", t);
		}
	}

	protected String getErrorPageHtml() {
		String errorPageHtml = "Ooops, unexpected error. Please try again later.";
		try {
			// Plain concatenation, so this relies on the base dir path ending with a separator. If
			// the read fails, the built-in message above is kept.
			String errorPagePath = Model.getBaseDirPath() + "error.html";
			errorPageHtml = Utils.readFile(errorPagePath);
		} catch (Throwable e) {
			Log.e(TAG, "Error while getErrorPageHtml()");
		}
		return errorPageHtml;
	}

	protected void loadFeatureTemplateHtml() {
		final String baseUrl = Model.getBaseDirUrl();
		if (DEBUG) {
			Log.v(TAG, getTabsTag() + " baseUrl:" + baseUrl + " templateRendered:" + templateRendered);
			// In debug builds, each render is also written to a file under the save dir named
			// after the feature. For example: templateRendered_news.html.
			Utils.writeToFile(Storage.getSDCardRoot() + Storage.getSaveDir() + "templateRendered_" + getAppFeatureName() + ".html", templateRendered);
		}

		tinyWebView.loadDataWithBaseURL(baseUrl, templateRendered, "text/html", "UTF-8", null);
	}

	/**
	 * Allows utilizing not-so-standard pull-to-refresh modes.
	 * 
	 * @return {@link PullToRefreshBase.Mode#PULL_FROM_START} by default
	 */
	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	/**
	 * {@link PullToRefreshBase.OnRefreshListener} default implementation.
	 */
	private final PullToRefreshBase.OnRefreshListener<TinyWebView> defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener<TinyWebView>() {

		@Override
		public void onRefresh(final PullToRefreshBase<TinyWebView> refreshView) {
			onPullToRefresh(refreshView);
		}
	};

	abstract protected String getAppFeatureName();

	@Override
	abstract public int getTabsIcon();

	@Override
	abstract public String getTabsTag();

	/**
	 * @return the {@link AppFeature} for the fragment based on {@link #getAppFeatureName()}, {@link AppFeature#EMPTY} on failure
	 */
	protected AppFeature getAppFeature() {
		AppFeature appFeature = AppFeature.EMPTY;

		try {
			AppContent appContent = Model.getAppContent();
			App app = appContent.getApp();
			appFeature = app.appFeatureForName(getAppFeatureName());
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getAppFeature()", t);
		}
		return appFeature;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DynamicFeatureFragment [");
		if (getAppFeatureName() != null) {
			builder.append("getAppFeatureName()=");
			builder.append(getAppFeatureName());
			builder.append(", ");
		}
		if (getAppFeature() != null) {
			builder.append("getAppFeature().getFeatureIndex()=");
			builder.append(getAppFeature().getFeatureIndex());
			builder.append(", ");
		}
		if (getAppFeature() != null && getAppFeature().getName() != null) {
			builder.append("getAppFeature().getName()=");
			builder.append(getAppFeature().getName());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Subscribes to the APP_CONTENT_CHANGED model event.
	 */
	private void subscribeToModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		final IntentFilter intentFilterAppContentChanged = new IntentFilter(Model.Events.APP_CONTENT_CHANGED);
		localBroadcastManager.registerReceiver(onModelChangedBroadcastReceiver, intentFilterAppContentChanged);
	}

	/**
	 * Do it to have no duplicate receives and no memory leaks.
	 */
	private void unSubscribeFromModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		if (DEBUG) {
			Log.d(TAG, "Unsubscribing for the MODEL_READY Model event.");
		}
		localBroadcastManager.unregisterReceiver(onModelChangedBroadcastReceiver);
	}

	public int getScreenWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * Reads the last downloaded timestamp of this feature from the {@link ModelUtils} JSON cache.
	 * 
	 * @return the timestamp, or null if none is cached or reading fails
	 */
	final protected Timestamp getLastDownloadedTimestamp() {
		Timestamp lastDownloadedUpdate = null;
		try {
			String key = getLastDownloadedTimestampKey();
			lastDownloadedUpdate = ModelUtils.getCachedJsonAsObject(key, Timestamp.class);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getLastDownloadedTimestamp()", t);
		}
		return lastDownloadedUpdate;
	}

	final protected void setLastDownloadedTimestamp(final Timestamp timestamp) {
		try {
			String key = getLastDownloadedTimestampKey();
			ModelUtils.cacheObjectAsJson(key, timestamp);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in setLastDownloadedTimestamp()", t);
		}
	}

	final protected String getLastDownloadedTimestampKey() {
		String featureName = getAppFeatureName();
		// The prefix is followed directly by the feature name, with no separator, so "news" gives
		// "...LAST_DOWNLOADED_TIMESTAMP" + "news".
		String preferenceKey = LAST_DOWNLOADED_TIMESTAMP + featureName;
		return preferenceKey;
	}

	/**
	 * Object used for filling the {@link Mustache} template.
	 * 
	 * @return
	 */
	protected Object getRenderData() {
		AppFeature appFeature = getAppFeature();
		FeatureData featureData = appFeature.getFeatureData();
		return featureData;
	}

	protected final static SharedPreferences getSharedPreferences() {
		// The application context is used, so the preferences do not depend on this fragment being
		// attached.
		Context applicationContext = TinyApplication.getInstance().getApplicationContext();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		return sharedPreferences;
	}

	protected final static SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}

	/**
	 * Called when this fragment is shown to the user.
	 */
	public void onSelected() {
		if (DEBUG) {
			Log.d(TAG, getTabsTag() + "#onSelected()");
		}

		if (!isContentLoaded() && pullToRefreshWebView != null) {
			Log.d(TAG, "Content is still loading: setting PTR to refresh mode.");
			pullToRefreshWebView.showProgressIndicator();
		}

		hackViewPagersOnPageScrollStateChanged();

		pullToRefreshWebView.performClick();
	}

	public int getIndexInViewPager() {
		return indexInViewPager;
	}

	public void setIndexInViewPager(int indexInViewPager) {
		this.indexInViewPager = indexInViewPager;
	}

	public boolean isContentLoaded() {
		// This locks the same monitor as the synchronized init() and loadFeatureContent().
		synchronized (this) {
			return contentLoaded;
		}
	}

	public void setContentLoaded(final boolean contentLoaded) {
		synchronized (this) {
			this.contentLoaded = contentLoaded;
		}
	}

	@Override
	public String getDisplayName() {
		String tabDisplayName = null;

		try {
			AppFeature appFeature = getAppFeature();
			if (appFeature == null) {
				Log.i(TAG, "AppFeature is null for " + getTabsTag() + ". Trying the cache...");
			} else {
				tabDisplayName = appFeature.getDisplayName();
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getDisplayName() ", t);
			// The feature name is used only when an exception is thrown; a null feature leaves the
			// display name null.
			tabDisplayName = getAppFeatureName();
		}

		return tabDisplayName;
	}
}
