/*
 * Helpers the job tests share to act on a screen: click and run what the click posted, read a
 * TextView, wait for a toast, and drag a finger with synthetic touch events.
 */
package com.talletia.Talletia_i;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talletia.ServerRule;

import org.robolectric.shadows.ShadowToast;

/** What a user does and reads on a screen, shared by the job tests. */
public final class Screens {
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs what the click posted to the main looper before the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void awaitToast(Activity activity, int resId) {
		ServerRule.await(() -> activity.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A finger drawn down (or up) the view, from one height to another. */
	public static void pull(View view, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			// Five equal steps 10 ms apart; from 300 to 50 the moves land at 250, 200, 150, 100
			// and 50.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
