/*
 * Stacks a hidden header, the subclass's content and a hidden footer vertically.
 * onInterceptTouchEvent watches each gesture. Once the gesture moves past the touch slop toward an
 * edge the mode allows, and the subclass reports that edge is reached, it records the direction in
 * mPulling and takes the gesture. onTouchEvent then shows the hint on that side. On a release past
 * the threshold it marks a refresh as running and notifies a listener. No new pull starts until
 * onRefreshComplete clears that mark and hides both hints.
 */
package com.talletia.view.pullToRefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view that refreshes when it is pulled down at its start or up at its end, showing a line of
 * text above or below its content while it does.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private final int mTouchSlop;
	/**
	 * 48 dp in pixels, e.g. 96 px at density 2: the distance a pull must reach to trigger a
	 * refresh.
	 */
	private final int mThreshold;
	private Mode mMode = Mode.BOTH;
	private OnRefreshListener<T> mListener;
	private OnRefreshListener2<T> mListener2;
	private float mDownY;
	/**
	 * 1 while pulling down from the start, -1 while pulling up from the end, 0 otherwise.
	 */
	private int mPulling;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (48 * getResources().getDisplayMetrics().density);
		mHeader = createIndicator(context);
		mFooter = createIndicator(context);
		// Called from this constructor, so a subclass implementation runs before that subclass's
		// own fields are initialised.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 lets the content fill whatever space the two hints leave.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView createIndicator(Context context) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, not scaled by density.
		view.setPadding(0, 16, 0, 16);
		view.setTextColor(Color.DKGRAY);
		view.setVisibility(GONE);
		return view;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener2 = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	/** Takes the gesture from the content once it pulls past the content's start or end. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing || mMode == Mode.DISABLED) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			// A new gesture forgets any direction left from the last one.
			mPulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			// A pull counts only past the slop toward an edge the mode allows and the content
			// reports reached; once set, the direction holds for the gesture.
			if (dy > mTouchSlop && mMode.allowsStart() && isReadyForPullStart()) {
				mPulling = 1;
			} else if (-dy > mTouchSlop && mMode.allowsEnd() && isReadyForPullEnd()) {
				mPulling = -1;
			}
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent and a cancel to the
		// content.
		return mPulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPulling == 0) {
			return false;
		}
		// Multiplying by the direction makes the distance positive when pulled away from the edge.
		// E.g. from the end, down at 800 and now at 680 gives (680 - 800) * -1 = 120, past a 96 px
		// threshold.
		float distance = (event.getY() - mDownY) * mPulling;
		TextView indicator = mPulling > 0 ? mHeader : mFooter;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			indicator.setText(distance >= mThreshold ? "Release to refresh" : mPulling > 0 ? "Pull to refresh" : "Pull to load more");
			indicator.setVisibility(VISIBLE);
			break;
		case MotionEvent.ACTION_UP:
			// A short release just hides the hint; a long one leaves it showing the loading text
			// until onRefreshComplete.
			if (distance >= mThreshold) {
				indicator.setText("Loading…");
				mRefreshing = true;
				notifyRefresh(mPulling > 0);
			} else {
				indicator.setVisibility(GONE);
			}
			mPulling = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			indicator.setVisibility(GONE);
			mPulling = 0;
			break;
		}
		return true;
	}

	/**
	 * The two-callback listener wins when both are set, so only one listener hears each refresh.
	 */
	private void notifyRefresh(boolean fromStart) {
		if (mListener2 != null) {
			if (fromStart) {
				mListener2.onPullDownToRefresh(this);
			} else {
				mListener2.onPullUpToRefresh(this);
			}
		} else if (mListener != null) {
			mListener.onRefresh(this);
		}
	}
}
