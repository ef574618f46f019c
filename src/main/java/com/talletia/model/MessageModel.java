/*
 * Holds one message parsed from a JSON object. The sender's fields are read into a nested
 * UserInfoModel, and the timestamp comes from the "date_time" string.
 */
package com.talletia.model;

import com.talletia.tools.HttpTools;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel {
	public int id;
	public int type;
	public long trackId;
	public UserInfoModel user;
	public long timestamp;
	public String content;

	public MessageModel(JSONObject json) throws JSONException {
		id = json.getInt("id");
		type = json.getInt("type");
		trackId = json.getLong("track_id");
		content = json.optString("content");
		// The sender's "uid", "username" and "avatar_url" are required, while "gender" defaults to
		// 0.
		user = new UserInfoModel();
		user.uid = json.getInt("uid");
		user.name = json.getString("username");
		user.avatar_url = json.getString("avatar_url");
		user.gender = json.optInt("gender");
		// A date that cannot be parsed is logged and leaves the timestamp at 0.
		try {
			timestamp = HttpTools.parseTime(json.optString("date_time"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
