package com.sina.weibo.sdk.auth;

import android.content.Context;

/** Stand-in for Weibo's app description (see SsoHandler). */
public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
