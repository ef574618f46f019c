/*
 * Fetches comments on a track. setData stores the track id and the id of the last comment already
 * held, and sendRequest posts both with the token appended. parseResult returns an ArrayList of
 * CommentModel built from the reply's "comments" array, in reply order.
 */
package com.talletia.network.json;

import com.talletia.model.CommentModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsRequest extends NetworkRequestJSON {
	public static final String URL = "http://203.0.113.10:9002/getComments?token=";
	
	private long mTrackId;
	private int mLastId;
	
	public GetCommentsRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	public void setData(long trackId, int lastId) {
		mTrackId = trackId;
		// Posted unchanged as last_id; if it was never set it is 0.
		mLastId = lastId;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("track_id", mTrackId);
			obj.put("last_id", mLastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		// A reply without "comments" throws JSONException. An empty array yields an empty list,
		// never null.
		JSONArray jsonArray = result.getJSONArray("comments");
		ArrayList<CommentModel> list = new ArrayList<CommentModel>();
		if (jsonArray != null && jsonArray.length() > 0) {
			int count = jsonArray.length();
			for (int i = 0; i < count; ++i) {
				list.add(new CommentModel(jsonArray.getJSONObject(i)));
			}
		}
		
		return list;
	}
	
}
