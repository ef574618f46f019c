package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for Umeng's push SDK, which is not rebuilt here: no push service is reached, so no
 * message ever arrives.
 */
public class PushAgent {
	private static PushAgent sInstance;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void setDebugMode(boolean debug) {
	}

	public void enable() {
	}

	public boolean addAlias(String alias, String type) {
		return false;
	}
}
