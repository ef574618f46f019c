package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for Facebook's login, which is not rebuilt here: a login signs in one local stand-in
 * account, the same access token every time, and ends in the registered callback's onSuccess on
 * the main thread.
 */
public class LoginManager {
	public static final String ACCESS_TOKEN = "facebook-stand-in-token";
	private static final LoginManager sInstance = new LoginManager();
	private FacebookCallback<LoginResult> mCallback;

	public static LoginManager getInstance() {
		return sInstance;
	}

	/**
	 * Ignores the manager; Facebook's registers the callback through it.
	 */
	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = mCallback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onSuccess(new LoginResult(new AccessToken(ACCESS_TOKEN)));
				}
			}
		});
	}

	/**
	 * Empty here; Facebook's clears the current access token.
	 */
	public void logOut() {
	}
}
