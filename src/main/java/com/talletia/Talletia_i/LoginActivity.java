/*
 * Login screen that shows a guide fragment and offers Facebook login. A Facebook access token is
 * sent to the server through OauthRequest. On success, postResult turns on push, saves the login,
 * broadcasts it, returns RESULT_OK and finishes. Activity results are passed to both the Facebook
 * CallbackManager and the guide fragment, so logins started from either place report back here.
 */
package com.talletia.Talletia_i;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talletia.fragment.LoginGuideFragment;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.OauthRequest;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.umeng.message.PushAgent;

import java.util.Arrays;

public class LoginActivity extends BaseActivity implements NetworkClient, View.OnClickListener{
	
	private static final int NETWORK_REQUEST_CODE_OAUTH = 0;
	
	/**
	 * Receives forwarded activity results so the registered FacebookCallback fires.
	 */
	CallbackManager mCallbackManager;
	private LoginManager mLoginManager;
	
	private PushAgent mPushAgent;
	
	private Button mFacebookLoginButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialized before the layout and LoginManager are used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_login);
		// On recreation the FragmentManager restores the guide itself. Adding it again would stack
		// a second copy.
		if (savedInstanceState == null) {
			LoginGuideFragment guide = new LoginGuideFragment();
			guide.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.activity_login_root, guide).commit();
		}
		mFacebookLoginButton = (Button) findViewById(R.id.activity_facebook_login_btn);
		mFacebookLoginButton.setOnClickListener(this);
		mLoginManager = LoginManager.getInstance();
		mCallbackManager = CallbackManager.Factory.create();
		mLoginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onError(FacebookException error) {
				String errorMessage = error.getMessage();
				if (errorMessage != null) {
					MyLog.d("talletia", "on facebook failed ");
				}
			}

			@Override
			public void onSuccess(LoginResult result) {
				MyLog.d("talletia", "on success");
				//注销当前账号
				mLoginManager.logOut();
				// The type id is null, so only the token identifies the Facebook account to the
				// server.
				oauthByNetwork("Facebook", null, result.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				MyLog.d("talletia", "on cancel ");
			}
		});
	    mPushAgent = PushAgent.getInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the Facebook login result would never reach the callback.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
		// Weibo's single sign-on answers through this result as well.
		Fragment shown = getFragmentManager().findFragmentById(R.id.activity_login_root);
		// Only forwarded when the guide is the fragment currently in the root container.
		if (shown instanceof LoginGuideFragment) {
			((LoginGuideFragment) shown).authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	private void oauthByNetwork(String loginType, String typeId, String token){
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnectNet = Tools.getConnectNetState(connectMgr);
		// Offline, only a toast is shown and no request is made.
		if(isConnectNet){
			showProgressDialog(R.string.do_login);
			OauthRequest request = new OauthRequest(this, NETWORK_REQUEST_CODE_OAUTH);
			request.setData(loginType, typeId, token);
			request.execute();
		}else {
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		if(requestCode == NETWORK_REQUEST_CODE_OAUTH){
			if(resultCode == 0){
				// Push is enabled only after a successful server login.
				mPushAgent.enable();
				LoginModel info = (LoginModel) resultData;
				SharedPreferencesTools.saveLoginInfo(this, info);
				sendBroadcast(new Intent("Talletia_i.Action.Login"));
				// Tells the activity that started this screen that login succeeded.
				setResult(RESULT_OK);
				finish();
			}else {
				showError(resultCode);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The Facebook button is the only view given this listener here, so any click starts
		// Facebook login with the public_profile permission.
		mLoginManager.logInWithReadPermissions(this, Arrays.asList("public_profile"));
	}
}
