/*
 * Sets a track's favorite state. setData stores the track id and the wanted state, sendRequest
 * posts both with the token in the query string, and parseResult returns the state the server
 * reports back.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteTrackRequest extends NetworkRequestJSON {
	private final String URL = "http://203.0.113.10:9002/favoriteTrack?token=";
	
	private long mTrackId;
	private int mNewState;
	
	public FavoriteTrackRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	public void setData(long trackId, int newState) {
		mTrackId = trackId;
		mNewState = newState;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("track_id", mTrackId);
			obj.put("new_state", mNewState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		// Returned as a String even though it is sent as an int: getString coerces a numeric 1 to
		// "1", and a missing key throws JSONException.
		return result.getString("new_state");
	}
	
}
