package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for Weibo's single sign-on, which is not rebuilt here: authorize signs in one local
 * stand-in account, the same uid and token every time, on the main thread.
 */
public class SsoHandler {
	public static final String UID = "weibo-stand-in-uid";
	public static final String ACCESS_TOKEN = "weibo-stand-in-token";

	public SsoHandler(Activity activity, WeiboAuth auth) {
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("uid", UID);
				values.putString("access_token", ACCESS_TOKEN);
				values.putString("expires_in", "86400");
				listener.onComplete(values);
			}
		});
	}

	/** The result came through authorize's listener already. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
