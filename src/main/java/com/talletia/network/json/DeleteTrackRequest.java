/*
 * Posts the stored track id as {"track_id": ...} to the delete-track endpoint, with the inherited
 * token appended after "token=". The reply body is ignored and parseResult always returns null.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Deletes a track.
 * 
 */
public class DeleteTrackRequest extends NetworkRequestJSON {
	public static final String URL = "http://203.0.113.10:9002/deleteTrack?token=";
	
	/**
	 * Public and settable directly; sendRequest reads whatever value it holds at call time, which
	 * is 0 if it was never set.
	 */
	public long mTrackId;
	
	public DeleteTrackRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	public void setData(long trackId) {
		mTrackId = trackId;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("track_id", mTrackId);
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
