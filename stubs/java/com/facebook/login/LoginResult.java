package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for Facebook's login result (see LoginManager). */
public class LoginResult {
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
