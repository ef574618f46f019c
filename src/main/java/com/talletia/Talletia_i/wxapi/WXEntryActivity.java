/*
 * Receives WeChat's reply to a sign-in. The launching intent is handed to the WeChat API, which
 * calls back onReq or onResp. The activity then finishes at once because it has no UI. A
 * successful authorization reply is passed on as a local broadcast carrying its code.
 */
package com.talletia.Talletia_i.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Where WeChat answers a sign-in: a granted one's code goes on to LoginGuideFragment as the
 * "Talletia_i.Action.Login.Wechat" broadcast, local to the app.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
		finish();
	}

	/**
	 * Requests that start in WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// errCode 0 means the user granted access. The state must equal "talletia.oauth.wechat",
		// so replies that do not carry that tag are dropped.
		if (resp instanceof SendAuth.Resp && resp.errCode == 0
				&& "talletia.oauth.wechat".equals(((SendAuth.Resp) resp).state)) {
			Intent intent = new Intent("Talletia_i.Action.Login.Wechat");
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			// The broadcast is local, so only receivers inside this app get the code.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
