package com.talletia.Talletia_i;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.talletia.ServerRule;

import org.robolectric.shadows.ShadowToast;

/** What a user does and reads on a screen, shared by the job tests. */
final class Screens {
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void awaitToast(Activity activity, int resId) {
		ServerRule.await(() -> activity.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}
}
