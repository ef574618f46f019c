package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Tencent's QQ sign-in SDK, which is not rebuilt here: login signs in one local
 * stand-in account, the same openid and token every time, on the main thread.
 */
public class Tencent {
	public static final String OPENID = "qq-stand-in-openid";
	public static final String ACCESS_TOKEN = "qq-stand-in-token";

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(new JSONObject().put("openid", OPENID).put("access_token", ACCESS_TOKEN));
				} catch (JSONException e) {
					listener.onError(new UiError());
				}
			}
		});
		return 0;
	}
}
