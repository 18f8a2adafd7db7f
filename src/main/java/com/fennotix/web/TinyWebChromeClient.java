/*
 * Installed as a WebView's chrome client, it routes console output to the Android log: errors
 * always, other levels only when TinyApplication.DEBUG is set.
 */
package com.fennotix.web;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fennotix.TinyApplication;

/**
 * Brings the pages' JavaScript console messages and alerts into the log.
 */
public class TinyWebChromeClient extends WebChromeClient {
	private static final String TAG = TinyWebChromeClient.class.getName();

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String message = consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")";
		if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			Log.e(TAG, message);
		} else if (TinyApplication.DEBUG) {
			Log.d(TAG, message);
		}
		// Returning true marks every message handled, so the WebView doesn't log it again itself.
		return true;
	}

	/** Logs the alert; the web view still shows it. */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		if (TinyApplication.DEBUG) Log.d(TAG, "alert() in " + url + ": " + message);
		// The default returns false, so the WebView still shows its own alert dialog.
		return super.onJsAlert(view, url, message, result);
	}
}
