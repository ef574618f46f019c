/*
 * Converts scroll offsets to a 0 to 1 fraction of the scrollable distance and back. That distance
 * is the first child's width minus the view's width.
 */
package com.talletia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal ruler that tells and takes its position as a fraction from 0 to 1.
 */
public class MyScrollView extends HorizontalScrollView {
	public interface onScrollChangeListener {
		void onScrollChange(float scrollValue);
	}

	private onScrollChangeListener mListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	public void setOnScrollChangeListener(onScrollChangeListener listener) {
		mListener = listener;
	}

	private int getScrollRange() {
		// No child, or one no wider than the view, leaves nothing to scroll and gives 0.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	/** Scrolls to the fraction of the ruler, once it is laid out. */
	public void scrollTo(final float fraction) {
		// Posted so the widths are measured before the range is used; before layout the range
		// could still be 0.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(Math.round(Math.max(0, Math.min(1, fraction)) * getScrollRange()), 0);
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int range = getScrollRange();
		// E.g. child 1500 px and view 500 px give a range of 1000, so offset 250 reports 0.25; a
		// zero range reports nothing, which avoids dividing by zero.
		if (mListener != null && range > 0) {
			mListener.onScrollChange(Math.max(0, Math.min(1, (float) l / range)));
		}
	}
}
