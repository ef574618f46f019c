/*
 * Holds one comment, built from a JSON object or rebuilt from a Parcel. The timestamp is parsed
 * from the "date_time" string with HttpTools.parseTime. writeToParcel and CREATOR write and read
 * the same fields in the same order.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.tools.HttpTools;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel implements Parcelable {
	public int id;
	public int uid;
	public String username;
	public String userAvatar;
	public int gender;
	public long timestamp;
	public String content;
	public String replyUsername;

	/**
	 * Used only by CREATOR, which fills in every field itself.
	 */
	private CommentModel() {
	}

	/**
	 * The keys "id", "uid", "username" and "content" are required, and a missing one throws
	 * JSONException. The other keys fall back to an empty string or 0.
	 */
	public CommentModel(JSONObject json) throws JSONException {
		id = json.getInt("id");
		uid = json.getInt("uid");
		username = json.getString("username");
		userAvatar = json.optString("avatar_url");
		gender = json.optInt("gender");
		content = json.getString("content");
		replyUsername = json.optString("reply_username");
		try {
			// A date that cannot be parsed is logged and leaves the timestamp at 0 instead of
			// failing the whole comment.
			timestamp = HttpTools.parseTime(json.optString("date_time"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The read order here must match writeToParcel field for field; a field added to one side must
	 * be added to the other in the same position.
	 */
	public static final Parcelable.Creator<CommentModel> CREATOR = new Parcelable.Creator<CommentModel>() {
		@Override
		public CommentModel createFromParcel(Parcel source) {
			CommentModel model = new CommentModel();
			model.id = source.readInt();
			model.uid = source.readInt();
			model.username = source.readString();
			model.userAvatar = source.readString();
			model.gender = source.readInt();
			model.timestamp = source.readLong();
			model.content = source.readString();
			model.replyUsername = source.readString();
			return model;
		}

		@Override
		public CommentModel[] newArray(int size) {
			return new CommentModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(uid);
		dest.writeString(username);
		dest.writeString(userAvatar);
		dest.writeInt(gender);
		dest.writeLong(timestamp);
		dest.writeString(content);
		dest.writeString(replyUsername);
	}
}
