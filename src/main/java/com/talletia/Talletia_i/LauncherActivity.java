/*
 * Start screen that either leaves for the main screen after a short delay or handles a launch from
 * QQ Health by logging the user in with QQ. A Handler posts a delayed MSG_FINISH that
 * handleMessage turns into finishing and, if MainActivity is not running, starting it. onPause
 * cancels that message and onResume schedules it again, except for QQ Health launches, whose path
 * is decided in checkQQHealthLogin. A QQ login's openid and token go to the server through
 * OauthRequest, and postResult saves the login and moves on.
 */
package com.talletia.Talletia_i;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.OauthRequest;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity implements NetworkClient, Handler.Callback{

	private static final int NETWORK_REQUEST_CODE_OAUTH = 0;
	private static final int MSG_FINISH = 1;
	
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler runs handleMessage on the main thread when the delayed MSG_FINISH comes due.
		mHandler = new Handler(this);
		setContentView(R.layout.activity_launcher);
		checkQQHealthLogin(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// Only the presence of "from" is checked here. checkQQHealthLogin then acts only when its
		// value is "qqhealth".
		if(intent.hasExtra("from")){
			//from qq health
			checkQQHealthLogin(intent);
		}else {
			finish();
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivity(mainIntent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops a pending finish from firing while the screen is hidden, e.g. behind the QQ login
		// screen. onResume schedules it again.
		mHandler.removeMessages(MSG_FINISH);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String from = getIntent().getStringExtra("from");
		if("qqhealth".equals(from)){
			//from qq health
		}else {
			mHandler.removeMessages(MSG_FINISH);
			// Removing first keeps at most one finish pending across repeated resumes.
			mHandler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		// A result code of 0 means success. requestCode is not checked because this screen issues
		// only the OAuth request.
		if(resultCode == 0){
			LoginModel info = (LoginModel) resultData;
			SharedPreferencesTools.saveLoginInfo(this, info);
			sendBroadcast(new Intent("Talletia_i.Action.Login"));
			if(!checkApplicationRunning()){
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
			finish();
		}else {
			showError(resultCode);
		}
	}
	
	private boolean checkApplicationRunning(){
		return MainActivity.sRunning;
	}

	private void checkQQHealthLogin(Intent intent){
		String from = intent.getStringExtra("from");
		if("qqhealth".equals(from)){
			//from qq health
			String openId = intent.getStringExtra("openid");
			// A saved uid of -1 is treated as not logged in, so QQ login starts right away.
			if(SharedPreferencesTools.getMyUid(this) == -1){
				//not login
				loginByQQ();
			}else {
				//logined
				String loginType = SharedPreferencesTools.getLoginType(this);
				// "Tencent" is the same login type string that TencentListener sends to the
				// server.
				if(!loginType.equals("Tencent")){
					//current login type not qq tencent
					showQQLoginDialog(R.string.login_qq, R.string.login_qq_dialog_info);
				}else {
					//current login type is qq tencent
					String typeId = SharedPreferencesTools.getLoginTypeId(this);
					if(!typeId.equals(openId)){
						//logged in with a different qq account
						showQQLoginDialog(R.string.switch_qq, R.string.switch_qq_dialog_info);
					}else {
						//same qq account already logged in, finish after a delay
						mHandler.removeMessages(MSG_FINISH);
						mHandler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
					}
				}
			}
		}
	}
	
	/**
	 * btnId labels the confirm button, which starts QQ login. Cancel just closes this screen.
	 */
	private void showQQLoginDialog(int btnId, int msgId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgId);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setPositiveButton(btnId, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginByQQ();
			}
		});
		builder.create().show();
	}
	
	private void loginByQQ(){
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// Asks for the "get_simple_userinfo" scope. The outcome arrives in TencentListener.
		tencent.login(this, "get_simple_userinfo", new TencentListener());
	}
	
	private class TencentListener implements IUiListener{

		@Override
		public void onCancel() {
			// If the user cancels QQ login, the app still continues to the main screen unless it
			// is already running.
			if(!checkApplicationRunning()){
				Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
				startActivity(intent);
			}
			LauncherActivity.this.finish();
		}

		@Override
		public void onComplete(Object object) {
			JSONObject jsonObject = (JSONObject) object;
			try {
				// openid becomes the account's type id and access_token is the credential sent to
				// the server.
				String typeId = jsonObject.getString("openid");
				String token = jsonObject.getString("access_token");
				oauthByNetwork("Tencent", typeId, token);
			} catch (JSONException e) {
				// If parsing fails, no request is sent and this screen stays open.
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError error) {
			
		}
		
	}
	
	private void oauthByNetwork(String loginType, String typeId, String token){
		MyLog.d("talletia", "get oauth token");
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connection, only a toast is shown and the login is not retried.
		boolean isConnectNet = Tools.getConnectNetState(connectMgr);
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
	public boolean handleMessage(Message msg) {
		// Finishes before starting MainActivity. The new activity still launches, and skipping it
		// when sRunning is set avoids a second main screen.
		finish();
		if(!checkApplicationRunning()){
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		return false;
	}
	
}
