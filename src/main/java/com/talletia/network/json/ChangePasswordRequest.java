/*
 * Posts the current and new password as a JSON body to the change-password endpoint, with the
 * session token appended to the URL's query string. setData must be called first, and since the
 * reply carries no data, parseResult always yields null.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest extends NetworkRequestJSON {
	public static final String URL = "http://203.0.113.10:9002/changePassword?token=";
	
	private String mPassword;
	private String mNewPassword;
	
	public ChangePasswordRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
		
	}
	
	public void setData(String pwd, String newPwd) {
		mPassword = pwd;
		mNewPassword = newPwd;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("password", mPassword);
			obj.put("new_password", mNewPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// mToken comes from the base class and is concatenated directly after "token=", so a token
		// "abc" gives a URL ending in "?token=abc".
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		return null;
	}

}
