/*
 * Extends the pull-to-refresh library's base class for a TinyWebView. The library gets its inner
 * view from createRefreshableView and asks the two readiness checks whether a pull may start at
 * the top or at the end. The progress methods drive the header's refreshing state directly, so
 * code can show the same spinner without a pull by the user.
 */
package com.fennotix.web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.TinyApplication;

/**
 * A vertical pull-to-refresh view around a {@link TinyWebView}. Its header's spinner doubles as
 * the feature's progress indicator.
 */
public class PullToRefreshWebView extends PullToRefreshBase<TinyWebView> {
	private static final String TAG = PullToRefreshWebView.class.getName();

	public PullToRefreshWebView(Context context) {
		super(context);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected TinyWebView createRefreshableView(Context context, AttributeSet attrs) {
		return new TinyWebView(context, attrs);
	}

	/** Ready when the page is scrolled to its top. */
	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	/** Ready when the page is scrolled to its bottom. */
	@Override
	protected boolean isReadyForPullEnd() {
		TinyWebView webView = getRefreshableView();
		@SuppressWarnings("deprecation")
		float contentHeight = (float) Math.floor(webView.getContentHeight() * webView.getScale());
		// Uses >= rather than ==, so overscroll and rounding still count as the end.
		return webView.getScrollY() >= (contentHeight - webView.getHeight());
	}

	/** Sets the background color of the header that shows while pulling or refreshing. */
	public void setHeaderLayoutBackgroundColor(int color) {
		getHeaderLayout().setBackgroundColor(color);
	}

	/**
	 * Shows the header's spinner. Unlike a pull, this doesn't call the OnRefreshListener.
	 */
	public void showProgressIndicator() {
		if (TinyApplication.VERBOSE) Log.v(TAG, "showProgressIndicator()");
		// setRefreshing(true) is the library's programmatic refresh and shows the header.
		setRefreshing(true);
	}

	/** Hides the header's spinner, if it shows. */
	public void hideProgressIndicator() {
		if (TinyApplication.VERBOSE) Log.v(TAG, "hideProgressIndicator()");
		onRefreshComplete();
	}
}
