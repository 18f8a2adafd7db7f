/*
 * Opens the menu by moving the content child with setTranslationX instead of scrolling, and hides
 * the menu child with GONE while it is closed. A GestureDetector sees every touch in
 * dispatchTouchEvent, so flings are caught even over children that consume them.
 * onInterceptTouchEvent turns a down touch on the shifted content into a close. The static
 * tab_position is shared by all instances and must be kept current by the screen's pager.
 */
package com.fennotix.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fennotix.TinyApplication;

/**
 * The sliding menu of layout slide_menu: the first child is the menu ("behind"), the second the
 * content ("above"). Showing the menu shifts the content right, leaving a strip of it visible; a
 * tap on that strip or a fling to the left closes the menu, a fling to the right opens it.
 */
public class SlidingMenu extends FrameLayout {
	private static final String TAG = SlidingMenu.class.getName();

	/**
	 * The page the content's ViewPager shows, set by ContentActivity. A fling to the right opens
	 * the menu only on the first page; on the others it belongs to the pager.
	 */
	public static int tab_position = 0;

	/** Width of the content strip left visible while the menu shows, in dp. */
	private static final int VISIBLE_CONTENT_DP = 60;

	private final GestureDetector gestureDetector;
	/**
	 * Starts false; onFinishInflate then applies the closed layout to the children.
	 */
	private boolean menuShowing = false;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A new menu belongs to a new content screen, whose pager starts on the first page.
		tab_position = 0;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only when it is more horizontal than vertical, so vertical
				// scrolling in a page never toggles the menu.
				boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
				boolean open = horizontal && velocityX > 0 && !menuShowing && tab_position == 0;
				boolean close = horizontal && velocityX < 0 && menuShowing;
				if (open || close) {
					setMenuShowing(open);
				}
				// Returning true marks the fling as handled; dispatchTouchEvent folds this into
				// its own result.
				return open || close;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the closed state is applied here. setMenuShowing
		// skips the child updates while there are fewer than two children.
		showAbove();
	}

	/** Shows the content only; the menu is hidden. */
	public void showAbove() {
		setMenuShowing(false);
	}

	/** Shows the menu beside the content, which moves right but for a strip. */
	public void showBehind() {
		setMenuShowing(true);
	}

	private void setMenuShowing(boolean showing) {
		if (TinyApplication.VERBOSE) Log.v(TAG, "setMenuShowing(" + showing + ")");
		menuShowing = showing;
		if (getChildCount() > 1) {
			getChildAt(0).setVisibility(showing ? View.VISIBLE : View.GONE);
			// Converts the strip from dp to pixels; e.g. 60 dp at density 2.0 gives 120 px, so on
			// a 720 px wide menu the content moves 600 px to the right.
			float visibleContent = VISIBLE_CONTENT_DP * getResources().getDisplayMetrics().density;
			// max keeps the shift at 0 when the view is narrower than the strip. getWidth is 0
			// before layout, so opening the menu before the first layout leaves the content
			// unshifted.
			getChildAt(1).setTranslationX(showing ? Math.max(0, getWidth() - visibleContent) : 0);
		}
	}

	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * Every touch passes here, also those a child such as the ViewPager claims for itself, so the
	 * detector sees the whole fling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean flung = gestureDetector.onTouchEvent(event);
		// The children's dispatch always runs, even for a fling, and the event counts as handled
		// if either the children or the detector took it.
		return super.dispatchTouchEvent(event) || flung;
	}

	/** While the menu shows, a touch on the visible content strip closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// getX is compared with the content's left edge after translation, e.g. 600 px, so touches
		// on the menu itself still go to the menu.
		if (menuShowing && event.getActionMasked() == MotionEvent.ACTION_DOWN && getChildCount() > 1
				&& event.getX() >= getChildAt(1).getTranslationX()) {
			showAbove();
			// Returning true takes the gesture from the children, so the tap only closes the menu
			// and doesn't act on the content.
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}
}
