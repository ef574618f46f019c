/*
 * Entry screen of the login flow, with three paths. A phone number leads to a verify-code request
 * and then to RegisterFragment. A link leads to the password login screen. The Weibo, QQ and
 * WeChat buttons sign in through that service. Every third-party path ends in oauthByNetwork with
 * a source name, an id and a token, and a successful OAuth result is handled the same way as
 * password login. Weibo results come back through authorizeCallBack, QQ through TencentListener,
 * and WeChat through a local broadcast caught by WXOauthReceiver. That receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetVerifyCodeRequest;
import com.talletia.network.json.OauthRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGuideFragment extends BaseFragment implements View.OnClickListener, NetworkClient {
	/**
	 * The two request codes let postResult tell the verify-code answer from the OAuth answer.
	 */
	private static final int NETWORK_REQUEST_GET_VERIFY_CODE = 0;
	private static final int NETWORK_REQUEST_CODE_OAUTH = 1;

	private EditText mPhoneEdit;
	/**
	 * Built in onCreate; the Weibo button starts authorization with it, and authorizeCallBack
	 * passes it the activity result.
	 */
	private SsoHandler mSsoHandler;
	private IWXAPI mWXAPI;
	/**
	 * Registered with LocalBroadcastManager, so only broadcasts from within this app's process
	 * with the WeChat login action reach it.
	 */
	private BroadcastReceiver mWXOauthReceiver; 
	private Oauth2AccessToken mAccessToken;
	private PushAgent mPushAgent;
	private long exitTime = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWXAPI = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", true);
		// The last argument is the comma-separated list of Weibo permissions asked for during
		// authorization.
		WeiboAuth auth = new WeiboAuth(getActivity(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mSsoHandler = new SsoHandler(getActivity(), auth);

		mWXOauthReceiver = new WXOauthReceiver();
		IntentFilter filter = new IntentFilter("Talletia_i.Action.Login.Wechat");
		// Registering in onCreate pairs with unregistering in onDestroy, so the receiver lives
		// exactly as long as the fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWXOauthReceiver, filter);
		
		mPushAgent = PushAgent.getInstance(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWXOauthReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle argument = getArguments();
		// Only the presence of the "from" key matters; its value is never read.
		boolean fromEdit = argument != null && argument.containsKey("from");
		TextView textView = (TextView) findViewById(R.id.layout_fragment_dialog_title);
		if (fromEdit) {
			textView.setVisibility(View.GONE);
			findViewById(R.id.fragment_login_guide_hint).setVisibility(View.VISIBLE);
		} else {
			textView.setText(R.string.login);
		}
		// INVISIBLE hides the back button but keeps its space, so the title layout does not shift.
		findViewById(R.id.layout_fragment_dialog_title_back_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_register).setOnClickListener(this);
		textView = (TextView)findViewById(R.id.fragment_login_guide_login);
		// setFlags replaces the paint flags with just underline and anti-aliasing.
		textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textView.setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_weibo).setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_qq).setOnClickListener(this);
		findViewById(R.id.fragment_login_guide_wechat).setOnClickListener(this);
		
		mPhoneEdit = (EditText) findViewById(R.id.fragment_login_guide_phone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_guide, container, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_login_guide_register:
			String phone = mPhoneEdit.getText().toString();
			// Only the length is checked: an entry of 10 characters gets the invalid-format toast,
			// and an 11-character entry is sent whatever its characters.
			if (phone.length() == 0) {
				Toast.makeText(getActivity(), R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
			} else if (phone.length() != 11) {
				Toast.makeText(getActivity(), R.string.phone_number_invalid_format, Toast.LENGTH_SHORT).show();
			} else {
				getVerifyCodeByNetwork(phone);
			}
			break;
		case R.id.fragment_login_guide_weibo:
			mSsoHandler.authorize(new WeiboListener());
			break;
		case R.id.fragment_login_guide_qq:
			// A new Tencent instance is created on each click; TencentListener receives the
			// result.
			Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
			tencent.login(getActivity(), "get_simple_userinfo", new TencentListener());
			break;
		case R.id.fragment_login_guide_wechat:
			// Installation is checked first, then API support, and each failure has its own toast.
			if (mWXAPI.isWXAppInstalled()) {
				if (mWXAPI.isWXAppSupportAPI()) {
					SendAuth.Req req = new SendAuth.Req();
					// The request asks WeChat for user-info scope; the result arrives later
					// through WXOauthReceiver.
					req.scope = "snsapi_userinfo";
					req.state = "talletia.oauth.wechat";
					mWXAPI.sendReq(req);
				} else {
					Toast.makeText(getActivity(), R.string.wechat_version_too_old, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.wechat_not_installed, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.fragment_login_guide_login:
			FragmentManager manager = getFragmentManager();
			// Added to the back stack, so Back from the password screen returns here.
			manager.beginTransaction().replace(R.id.activity_login_root, new LoginFragment()).addToBackStack(null).commit();
			break;
		case R.id.layout_fragment_dialog_title_finish_btn:
			getActivity().finish();
			break;
		}
	}

	@Override
	public void postResult(int requestCode, int responseCode, Object data) {
		// Closed for both request codes, before any branch.
		dismissProgressDialog();
		if (requestCode == NETWORK_REQUEST_GET_VERIFY_CODE) {
			if (responseCode == 0) {
				showToast(R.string.verify_code_sent);
				// The phone number is read from the field again when the answer arrives, not kept
				// from the request.
				String phone = mPhoneEdit.getText().toString();

				Bundle arguments = new Bundle();
				arguments.putString("phone", phone);
				if (getActivity() != null) {
					Fragment fragment = Fragment.instantiate(getActivity(), RegisterFragment.class.getName(), arguments);
					// The back-stack entry is named "guide", so popBackStack with that name can
					// return to this screen.
					getFragmentManager().beginTransaction().replace(R.id.activity_login_root, fragment).addToBackStack("guide").commit();
				}
			} else {
				showError(responseCode);
			}
		} 
		else if(NETWORK_REQUEST_CODE_OAUTH == requestCode){
			if (responseCode == 0) {
				// A successful OAuth login is handled like password login: push is enabled, the
				// login is saved, the login broadcast is sent and the activity finishes with
				// RESULT_OK.
				Activity activity = getActivity();
				if(activity != null){
					LoginModel loginModel = (LoginModel) data;
					mPushAgent.enable();
					SharedPreferencesTools.saveLoginInfo(activity, loginModel);
					Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("Talletia_i.Action.Login");
					activity.sendBroadcast(intent);
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
			else if(data != null && data instanceof String){
				showError(responseCode);
			}
		}
	}

	/**
	 * Hands an activity result to the SSO handler, which completes Weibo authorization and then
	 * calls WeiboListener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	void getVerifyCodeByNetwork(String phone) {
		ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnect = Tools.getConnectNetState(manager);
		if (isConnect) {
			showProgressDialog(R.string.getting_verify_code);
			GetVerifyCodeRequest request = new GetVerifyCodeRequest(this, NETWORK_REQUEST_GET_VERIFY_CODE);
			request.setData(phone);
			request.execute();
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * from names the service, as in "Weibo", "Tencent" or "Wechat". For WeChat, the id is the
	 * authorization code and the token is null.
	 */
	private void oauthByNetwork(String from,String id, String token){
		ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnect = Tools.getConnectNetState(manager);
		if(isConnect){
			showProgressDialog(R.string.do_login);
			OauthRequest request = new OauthRequest(this, NETWORK_REQUEST_CODE_OAUTH);
			request.setData(from, id, token);
			request.execute();
		}
		else{
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class WeiboListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a valid session goes on to the server, with the Weibo uid as id and the access
            // token as token.
            if (mAccessToken.isSessionValid()) {
            	oauthByNetwork("Weibo", mAccessToken.getUid(), mAccessToken.getToken());
            } else {
                values.getString("code");
            }
        }
        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getActivity(), 
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        @Override
        public void onCancel() {
        }
    }
	
	private class TencentListener implements IUiListener{

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			// If "openid" or "access_token" is missing, getString throws JSONException, the stack
			// trace is printed, and no request is sent.
			JSONObject data = (JSONObject) response;
			try {
				String openId  = data.getString("openid");
				String accessToken = data.getString("access_token");
				oauthByNetwork("Tencent", openId, accessToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError error) {
		}
	}
	
	private class WXOauthReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "code" extra from the broadcast is sent as the id, with a null token.
			oauthByNetwork("Wechat", intent.getStringExtra("code"), null);
		}
	}
}
