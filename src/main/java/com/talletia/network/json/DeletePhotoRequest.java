/*
 * Deletes one photo. The id stored by setData is posted as {"photo_id": ...} to the delete-photo
 * endpoint with the token in the query string. The reply is not read, so parseResult always
 * returns null.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePhotoRequest extends NetworkRequestJSON {
	public static final String URL = "http://203.0.113.10:9002/deletePhoto?token=";
	
	/**
	 * Public, so callers can set it directly instead of through setData; it is read only when
	 * sendRequest builds the body.
	 */
	public long mPhotoId;
	
	public DeletePhotoRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	public void setData(long photoId) {
		mPhotoId = photoId;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("photo_id", mPhotoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		return null;
	}
}
