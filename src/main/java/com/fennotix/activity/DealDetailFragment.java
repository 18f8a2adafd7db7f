/*
 * Shows a single deal full screen: onCreate reads the shared deals template from the SD card web
 * directory, rewrites it with renderActiveDeal so only the chosen deal is visible in its modal,
 * and saves the result as the deal id plus ".html" next to the template. It then shows the
 * rewritten HTML in a WebView built in code. setupWebView configures that view and installs
 * HelloWebViewClient, which sends tel: and mailto: links to other apps and keeps every other link
 * inside the view. The deal id arrives as an intent extra keyed by EXTRA_DEAL_ID.
 */
package com.fennotix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennotix.TinyApplication;
import com.fennotix.model.Model;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DealDetailFragment extends FragmentActivity {

	private static final String TAG = DealDetailFragment.class.getName();
	
	public static String EXTRA_DEAL_ID;
	private WebView mWebView;
	private String mDealID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, because window features can only be requested before
	    // content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mWebView = new WebView(this);
	    setContentView(mWebView);
	    
	    mDealID = getIntent().getStringExtra(EXTRA_DEAL_ID);
	    
	    Storage storage = new Storage();
	    String fileNameTemplate = Storage.getSDCardRoot() 
				+ Storage.getSaveWebDir() + "deals_rendered.tpl.html";
	    String fileName = 
	    		mDealID + ".html";
	    String url = "file://" + Storage.getSDCardRoot() + Storage.getSaveWebDir() + fileName;
	    
	    // Runs before the page is rendered; through HelloWebViewClient this already loads the
	    // stored file url, and the loadDataWithBaseURL call below then supplies the rendered HTML
	    // directly.
	    setupWebView(getApplicationContext(), mWebView, url);
	    
	    String fileContents = "";
	    try {
			fileContents = getStringFromFile(fileNameTemplate);
		} catch (Throwable t) {
			Log.e(TAG, "Failed to read file from the file system.", t);
		}
	    // If the template can't be read, fileContents stays empty, so an empty page is stored and
	    // shown.
	    fileContents = renderActiveDeal(fileContents, mDealID);
	    storage.storeHTMLFile(fileName, fileContents);
	    
	    String webRootDir = Model.getBaseDirUrl();
	    if(TinyApplication.VERBOSE) Log.v("com.fennotix", "deal detail contents: " + fileContents);
	    
	    // Relative links and assets in the rendered page resolve against the model's base
	    // directory url, not against the SD card path.
	    mWebView.loadDataWithBaseURL(webRootDir, fileContents, "text/html", "UTF-8", null);
	}
	
	public static String convertStreamToString(InputStream is) 
		    throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    // readLine strips line terminators and each line gets "\n", so CRLF input comes back with
	    // LF endings and any non-empty result ends in a newline; an empty stream gives "".
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    return sb.toString();
	}
	
	public static String getStringFromFile (String filePath) throws Exception {
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    fin.close();
	    return ret;
	}
	
	// Rewrites the deals page so that only the given deal is shown, opened in the modal view.
	private String renderActiveDeal(String dealPage, String dealID) {
		// Each first argument is a regular expression. Example for deal 42: the attribute text
		// 'class="deal" id="42"' becomes 'class="deal active" id="42"'. The closing quote before
		// id and any whitespace are replaced. The id is matched up to its closing quote, so deal 4
		// does not also mark deal 42.
		return dealPage
				.replaceAll("<body", 									"<body style=\"background-color:black;\"")
				.replaceAll("id=\"dealsView\"", 						"id=\"dealsView\" style=\"display:none;\"")
				.replaceAll("id=\"dealsModal\"", 						"id=\"dealsModal\" class=\"active\"")
				.replaceAll("\"\\s*id=\"" + dealID + "\"", 			" active\" id=\"" + dealID + "\"")
				.replaceAll("<nav class=\"back\">\\s*<a href=\"#\">Done</a>\\s*</nav>", "");
	}
	
	public void setupWebView(Context context, WebView webview, String urlToLoad) {
		webview.clearCache(true);
		webview.clearHistory();
		webview.invalidate();
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
		// Color 0 makes the view itself fully transparent; the page's black body style supplies
		// the visible background.
		webview.setBackgroundColor(0);
	    HelloWebViewClient hwvc = new HelloWebViewClient();
	    hwvc.shouldOverrideUrlLoading(webview, urlToLoad);
	    webview.setWebViewClient(hwvc);
	    
	    WebSettings webSettings = webview.getSettings();
 	    // The view does not use the network and takes content from the cache only.
 	    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
 	   
 	    // default encoding for documents that declare none.
 	    webSettings.setDefaultTextEncodingName("utf-8");
	}
	
	/*
	 * Opens tel: and mailto: links in the dialer and mail apps, all other urls in the web view.
	 */
	private class HelloWebViewClient extends WebViewClient {
		
		public void onReceivedError(WebView webView, 
									int errorCode, 
									String description, 
									String failingUrl) {
		}
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String appId = TinyApplication.getAppId();
			if(url.startsWith("tel:")) { 
				// The event category is "/" plus the app id plus "/" plus the smartphone label;
				// ACTION_DIAL only opens the dialer with the number filled in and does not place
				// the call.
				TrackingUtils.trackEvent(getApplicationContext(), "/" + appId + "/"+TrackingUtils.ANDROID_SMARTPHONE_LABEL, TrackingUtils.EVENT_ACTION_DEALS, TrackingUtils.EVENT_LABEL_ON_CALL);
			    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			    startActivity(intent);
			}
			else  if(url.startsWith("mailto:")) { 
				TrackingUtils.trackEvent(getApplicationContext(), "/" + appId + "/"+TrackingUtils.ANDROID_SMARTPHONE_LABEL, TrackingUtils.EVENT_ACTION_DEALS, TrackingUtils.EVENT_LABEL_ON_EMAIL);
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			    startActivity(intent);
			}
			else
				view.loadUrl(url);
	        // Returning true for every url means the WebView never navigates on its own, so every
	        // load goes through the branches above.
	        return true;
	    }
	}
}
