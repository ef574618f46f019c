package com.facebook;

/** Stand-in for Facebook's access token (see login.LoginManager). */
public class AccessToken {
	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
