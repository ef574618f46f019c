/*
 * Posts a comment on a track and reads back that track's comment list. setData holds the track id,
 * the uid being replied to and the text, and sendRequest posts them with the token in the query
 * string. parseResult then builds a CommentListModel from the reply's "comments" array and its
 * "count".
 */
package com.talletia.network.json;

import com.talletia.model.CommentListModel;
import com.talletia.model.CommentModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentRequest extends NetworkRequestJSON {
	public static final String URL = "http://203.0.113.10:9002/comment?token=";
	
	private long mTrackId;
	private int mReplyUid;
	private String mContent;
	
	public CommentRequest(NetworkClient client, int requestCode) {
		super(client, requestCode);
	}
	
	/**
	 * Must precede sendRequest. Unset numeric fields are posted as 0, and an unset content is left
	 * out of the body because JSONObject.put drops null values.
	 */
	public void setData(long trackId, int replyUid, String content) {
		mTrackId = trackId;
		mReplyUid = replyUid;
		mContent = content;
	}

	@Override
	protected String sendRequest() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("track_id", mTrackId);
			obj.put("reply_uid", mReplyUid);
			obj.put("content", mContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return HttpTools.httpPostRequest(URL + mToken, obj.toString());
	}

	@Override
	protected Object parseResult(JSONObject result) throws JSONException {
		
		// Each array element is handed whole to the CommentModel constructor. An empty array
		// leaves model.list empty but non-null.
		JSONArray comments = result.getJSONArray("comments");
		CommentListModel model = new CommentListModel();
		model.list = new ArrayList<CommentModel>();
		if (comments != null && comments.length() > 0) {
			int count = comments.length();
			for (int i = 0; i < count; ++i) {
				model.list.add(new CommentModel(comments.getJSONObject(i)));
			}
		}
		
		// "count" is read separately from the array and nothing checks it against
		// model.list.size(); a reply may carry 3 items with a count of 20.
		model.count = result.getInt("count");
		return model;
	}

}
