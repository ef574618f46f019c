/*
 * Keeps the first child hidden until shown and shifts the second right by three quarters of the
 * width to reveal it. onInterceptTouchEvent records where each gesture began. It claims a tap on
 * the shifted content, or a mostly horizontal swipe in the opening or closing direction.
 * onTouchEvent then acts on release.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu behind the content: its first child is the menu, its second the content, which slides
 * aside to show the menu. A swipe to the right opens it, unless it starts on an ignored view; a
 * swipe to the left or a tap on the content closes it.
 */
public class SlidingMenu extends FrameLayout {
	/**
	 * Views whose on-screen area keeps a rightward swipe from opening the menu.
	 */
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final int mTouchSlop;
	private boolean mMenuShowing;
	private float mDownX, mDownY;
	private boolean mIgnoring;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View getMenu() {
		return getChildAt(0);
	}

	private View getContent() {
		return getChildAt(1);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		getMenu().setVisibility(VISIBLE);
		// E.g. at 1080 px wide the content moves 810 px right, leaving a 270 px strip that a tap
		// closes.
		getContent().setTranslationX(getWidth() * 0.75f);
	}

	public void showContent() {
		mMenuShowing = false;
		getContent().setTranslationX(0);
		getMenu().setVisibility(INVISIBLE);
	}

	public void addIgnoredView(View view) {
		mIgnoredViews.add(view);
	}

	public void clearIgnoredViews() {
		mIgnoredViews.clear();
	}

	private boolean isInIgnoredView(MotionEvent event) {
		Rect rect = new Rect();
		for (View view : mIgnoredViews) {
			// Compares raw screen coordinates with each view's global visible rectangle, so hidden
			// or fully clipped views never match.
			if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getMenu().setVisibility(INVISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			// Decided once per gesture at the down, and only while the menu is closed.
			mIgnoring = !mMenuShowing && isInIgnoredView(event);
			// A tap on the content beside the open menu closes it.
			return mMenuShowing && event.getX() >= getContent().getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mDownX;
			// Claims only past the slop, when sideways movement outweighs vertical, and only
			// leftward while open or rightward while closed.
			return !mIgnoring && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)
					&& (mMenuShowing ? dx < 0 : dx > 0);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only on release; returning true keeps the rest of the claimed gesture here.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mMenuShowing) {
				showContent();
			} else if (event.getX() - mDownX > mTouchSlop) {
				// Opens only when the finger ended more than the slop to the right of its down
				// point.
				showMenu();
			}
		}
		return true;
	}
}
