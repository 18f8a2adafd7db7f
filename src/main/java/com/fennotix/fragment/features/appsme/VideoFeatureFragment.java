/*
 * Renders a video feature page in a web view, but only after downloading every remote file the
 * feature lists into the image directory; if fewer files come back than there are distinct URLs,
 * an error page is shown instead. While the fragment is resumed, a broadcast receiver keeps the
 * web view's network-available flag current, and it is unregistered on pause. Links with the
 * YouTube scheme go to another activity through ACTION_VIEW, bridged JavaScript calls are
 * consumed, and every other URL goes to the parent's handling. The bridge is built once and gets a
 * handler that answers a fixed path with "true" or "false" for connectivity.
 */
package com.fennotix.fragment.features.appsme;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;
import com.fennotix.web.JavascriptBridge;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public class VideoFeatureFragment extends DynamicFeatureFragment {

    private static final String PRETTY_NAME = "Video";

    private static final String HAS_CONNECTION = "/ConnectWhatEverStringYouMadeUpButMakeItLongAndRandom";

    private static final String TAG = "VideoFeature";

    public static final String YT_URL_PREFIX = "vnd.youtube:";

    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    private BroadcastReceiver connectivityChangeReceiver;

    private JavascriptBridge jsBridge = null;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume builds a new receiver and
        // overwrites the field, so the old one must be released here while the field still points
        // to it.
        unregisterConnectivityChangeReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityChangeReceiver();
    }

    @Override
    protected boolean usesDynamicContent() {
        return true;
    }

    @Override
    protected String preProcessTemplateRaw(String templateRaw) {
        // The parent's processed template gets each "{{filename}}" swapped for
        // "{{localFileUrlNoWidth}}", so the page uses the local-file placeholder instead.
        return super.preProcessTemplateRaw(templateRaw).replace("{{filename}}", "{{localFileUrlNoWidth}}");
    }

    @Override
    protected void refreshFeatureContent() {
        AppFeature appFeature = getAppFeature();
        // The array may hold repeats; it goes to the download task unchanged, and duplicates are
        // only collapsed when the result is checked.
        final String[] videoRemoteFileUrls = appFeature.getAllRemoteFileUrlsNoWidth();
        if (TinyApplication.VERBOSE) Log.v(TAG, "Getting " + videoRemoteFileUrls.length + " images.");

        Context context = getActivity();
        String imagesDir = Storage.getSaveImageDir();
        FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(context, imagesDir){
            @Override
            protected void onPostExecute(Map<String, File> result) {
                super.onPostExecute(result);
                try {
                    // HashSet is responsible to make our list an unique bucket.
                    String[] unique = new HashSet<String>(Arrays.asList(videoRemoteFileUrls)).toArray(new String[0]);
                    // Counting distinct URLs matters because the result map holds one entry per
                    // key: for URLs [a, b, a] there are 2 distinct ones, so a result of size 2
                    // renders the page and a result of size 1 shows the error page.
                    if (result.size() < unique.length) {
                        VideoFeatureFragment.this.showErrorPage();
                    } else {
                        // Qualified super runs the parent's rendering, not this override, which
                        // would start another download.
                        VideoFeatureFragment.super.refreshFeatureContent();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error in refreshFeatureContent()", t);
                }
            }
        };
        fileDownloadAsyncTask.execute(videoRemoteFileUrls);
    }

    protected void unregisterConnectivityChangeReceiver() {
        FragmentActivity activity = getActivity();
        try {
            // The field is null only if registration never ran; any failure while unregistering,
            // such as a missing activity, is logged and swallowed.
            if (connectivityChangeReceiver != null) {
                activity.unregisterReceiver(connectivityChangeReceiver);
            } else {
                if (TinyApplication.INFO) Log.i(TAG, "connectivityChangeReceiver, skipping unregister.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in unregisterConnectivityChangeReceiver", t);
        }
    }

    protected void registerConnectivityChangeReceiver() {
        // The receiver reads the web view captured at registration time.
        final WebView webView = tinyWebView;

        connectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each connectivity broadcast pushes the current availability to the web view,
                // which the page's scripts can see.
                webView.setNetworkAvailable(Utils.isNetworkAvailable());
            }
        };	
        
        try {
            FragmentActivity activity = getActivity();
            IntentFilter intentFilter = new IntentFilter(CONNECTIVITY_CHANGE);
            activity.registerReceiver(connectivityChangeReceiver, intentFilter);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in registerConnectivityChangeReceiver()", t);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void initTinyWebView() {
        super.initTinyWebView();

        // Scripts are needed for the bridged calls, and DOM storage lets the page keep data in the
        // browser's local storage.
        tinyWebView.getSettings().setJavaScriptEnabled(true);
        tinyWebView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view, String url, WebViewClient client) {
        boolean whatSuperSays;
        // The order matters: the YouTube scheme is checked first, then bridge calls; returning
        // true stops the web view from loading the URL itself.
        if (urlLooksLikeYouTubeUrl(url)) {
            if (TinyApplication.INFO) Log.i(TAG, "Opening YouTube link: " + url);
            Uri youTubeUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, youTubeUri);
            startActivity(intent);
            whatSuperSays = true;
        } else {
            // Uses the field directly, so the bridge must already have been built through
            // getJavascriptBridge.
            boolean isJavascriptCall = jsBridge.urlIsBridgedCall(url);
            if (isJavascriptCall) {
                whatSuperSays = true;
            } else {
                whatSuperSays = super.onShouldOverrideUrlLoadingWebViewClient(view, url, client);
            }
        }
        return whatSuperSays;
    }

    protected boolean urlLooksLikeYouTubeUrl(String url) {
        return !Strings.isNullOrEmpty(url) && url.startsWith(YT_URL_PREFIX);
    }
    
    /**
     * Answers the bridge's connection path with the availability as a string, "true" or "false".
     */
    private Callable<String> HAS_CONNECTION_HANDLER = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return String.valueOf(Utils.isNetworkAvailable());
        }
    };

   @Override
    protected JavascriptBridge getJavascriptBridge() {
        JavascriptBridge jsBridge;
        // The bridge is built once, so the handler is registered only on that first build and not
        // on later calls.
        if (this.jsBridge != null) {
            jsBridge = this.jsBridge;
        } else {
            this.jsBridge = super.getJavascriptBridge();
            this.jsBridge.registerHandler(HAS_CONNECTION, HAS_CONNECTION_HANDLER);
            jsBridge = this.jsBridge;
        }
        return jsBridge;
    }

    @Override
    protected String getAppFeatureName() {
        return "video";
    }

    @Override
    public int getTabsIcon() {
        return R.drawable.tab_video;
    }

    @Override
    public String getTabsTag() {
        return PRETTY_NAME;
    }    

}
