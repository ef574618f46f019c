package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/** Stand-in for Weibo's access token, read from the bundle its sign-in completes with. */
public class Oauth2AccessToken {
	private String mUid = "";
	private String mToken = "";

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (values != null) {
			token.mUid = values.getString("uid", "");
			token.mToken = values.getString("access_token", "");
		}
		return token;
	}

	public boolean isSessionValid() {
		return mToken.length() > 0;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mToken;
	}
}
