package com.facebook;

import android.content.Context;

/** Stand-in for Facebook's SDK, which is not rebuilt here (see login.LoginManager). */
public class FacebookSdk {
	/**
	 * Empty here; Facebook's sets up the SDK.
	 */
	public static void sdkInitialize(Context context) {
	}
}
