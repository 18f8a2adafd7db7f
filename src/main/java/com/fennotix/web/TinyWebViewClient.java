/*
 * Routes WebView navigation through an optional JavascriptBridge. After each page load, it adds a
 * stylesheet on devices below API 16. shouldOverrideUrlLoading asks the bridge whether a URL is a
 * bridged call. If it is, the bridge runs the handler and the load is cancelled; otherwise default
 * WebView handling applies. A bridge must be set through setJavascriptBridge before navigation for
 * calls to be caught.
 */
package com.fennotix.web;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennotix.TinyApplication;

import java.util.Locale;

public class TinyWebViewClient extends WebViewClient {
    private static final String TAG = TinyWebViewClient.class.getName();
    private String pageName;
    private JavascriptBridge javascriptBridge;

    /**
     * The Context is not kept. The page name is lowercased with the UK locale, so "Home" becomes
     * "home", and a null or empty name becomes "Unknown".
     */
    public TinyWebViewClient(Context appCtx, String pageName) {
        if (pageName == null || pageName.length() < 1) {
            Log.e(TAG, "Page name parameter is blank.");
            this.pageName = "Unknown";
        } else {
            this.pageName = pageName.toLowerCase(Locale.UK);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no bridge set, every URL gets the default handling.
        if (javascriptBridge == null) {
            //Does not exist, proceed with referencing parent
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            if (javascriptBridge.urlIsBridgedCall(url)) {
                javascriptBridge.handleBridgedCall(view, url);
                // Returning true stops the WebView from loading the bridged URL itself.
                return true; //OK, handled this one locally
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Runs after every finished load, so on older devices the link is appended once per page.
        includeConditionalStyling(webView);
    }

    protected void includeConditionalStyling(WebView webView) {
        // JELLY_BEAN is API 16, so only API 15 and lower get the extra stylesheet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "API level is above 15, skipping the inclusion of 'App.android.below16.css'");
            }
        } else {
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "Including 'App.android.below16.css' because API level is under 16 (Jelly Bean)");
            }
            //Include this CSS only on older Android devices
            String javascriptCode = "javascript:var xyzLink = document.createElement('link');";
            // The href is relative, so it resolves against the current page's base URL.
            javascriptCode += "xyzLink.href = 'App.android.below16.css';";
            javascriptCode += "xyzLink.type = 'text/css';";
            javascriptCode += "xyzLink.rel = 'stylesheet';";
            javascriptCode += "document.getElementsByTagName('head')[0].appendChild(xyzLink);";
            webView.loadUrl(javascriptCode);
        }

    }

    public String getPageName() {
        return pageName;
    }

    public JavascriptBridge getJavascriptBridge() {
        return javascriptBridge;
    }

    public void setJavascriptBridge(JavascriptBridge javascriptBridge) {
        this.javascriptBridge = javascriptBridge;
    }
}
