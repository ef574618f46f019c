/*
 * Looks up another user's profile. setData stores the uid to look up, sendRequest posts it as
 * other_uid with the caller's token in the query string, and parseResult reads the nested
 * "profile" object into a UserInfoModel.
 */
package com.talletia.network.json;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileRequest extends NetworkRequestJSON {
	private final String URL = "http://203.0.113.10:9002/getProfile?token=";
	
	private int mOtherUid;
	
	public GetProfileRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	public void setData(int otherUid) {
		mOtherUid = otherUid;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("other_uid", mOtherUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		// The fields sit under "profile", not at the top level. A reply without it, or a profile
		// lacking uid, name, gender or avatar_url, throws JSONException.
		JSONObject jsonObject = result.getJSONObject("profile");
		UserInfoModel model = new UserInfoModel();
		model.uid = jsonObject.getInt("uid");
		model.name = jsonObject.getString("name");
		model.gender = jsonObject.getInt("gender");
		model.avatar_url = jsonObject.getString("avatar_url");
		
		return model;
	}
}
