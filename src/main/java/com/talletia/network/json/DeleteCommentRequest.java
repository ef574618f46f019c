/*
 * Deletes a comment by id. setData stores the id, sendRequest posts {"id": ...} with the token
 * appended to the URL, and parseResult returns the reply's "id" as a boxed Integer.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCommentRequest extends NetworkRequestJSON {
	public static final String URL = "http://203.0.113.10:9002/deleteComment?token=";
	
	private long mId;
	
	public DeleteCommentRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	/**
	 * The int argument is widened into the long field, so every int id is kept exactly.
	 */
	public void setData(int id) {
		mId = id;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", mId);
		} catch (JSONException e) {
			e.printStackTrace();		}

		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		// Throws JSONException if the reply has no "id".
		return result.getInt("id");
	}

}
