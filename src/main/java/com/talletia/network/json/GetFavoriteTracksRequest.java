/*
 * Loads a user's favorited tracks page by page. setData stores the uid and the last track id, and
 * sendRequest posts them as uid and last_id with the token in the query string. parseResult turns
 * each element of the reply's "tracks" array into a RecordModel.
 */
package com.talletia.network.json;

import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoriteTracksRequest extends NetworkRequestJSON {
	private final String URL = "http://203.0.113.10:9002/getFavoriteTracks?token=";
	
	private int mUid;
	private long mLastId;
	
	public GetFavoriteTracksRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	public void setData(int uid, long lastId) {
		mUid = uid;
		mLastId = lastId;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", mUid);
			obj.put("last_id", mLastId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		// A missing "tracks" key throws JSONException; an empty array returns an empty list.
		JSONArray jsonArray = result.getJSONArray("tracks");
		ArrayList<RecordModel> list = new ArrayList<RecordModel>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject track = jsonArray.getJSONObject(i);
				RecordModel model = new RecordModel(track);
				// Assigned after the constructor runs, so it replaces any type the constructor
				// set. Every model in the returned list carries TALLETIA_TYPE_FAVORITE.
				model.type = Constants.TALLETIA_TYPE_FAVORITE;
				list.add(model);
			}
		}
		
		return list;
	}
	
}
