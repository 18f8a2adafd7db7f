/*
 * A WebView subclass with both standard constructors, so it can be built in code or from layout
 * XML, plus a helper that clears its background.
 */
package com.fennotix.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.fennotix.TinyApplication;

/**
 * The web view the features render their templates into.
 */
public class TinyWebView extends WebView {
	private static final String TAG = TinyWebView.class.getName();

	public TinyWebView(Context context) {
		super(context);
	}

	public TinyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Lets the activity's background image show through the page. */
	public void setBackgroundToTransparent() {
		if (TinyApplication.VERBOSE) Log.v(TAG, "setBackgroundToTransparent()");
		// The page's own CSS background must be transparent as well for the image to show through.
		setBackgroundColor(Color.TRANSPARENT);
	}
}
