package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Umeng feedback's conversation (see FeedbackAgent): the replies live in a
 * preferences file on the device; listeners are called on the main thread.
 */
public class Conversation {
	public interface OnChangeListener {
		void onChange();
	}

	private static final String PREFERENCES = "umeng_feedback";

	private final SharedPreferences mPreferences;
	private final List<Reply> mReplies = new ArrayList<Reply>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnChangeListener mListener;

	public Conversation(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(mPreferences.getString("replies", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Reply reply = new Reply();
				reply.type = o.getString("type");
				reply.content = o.getString("content");
				reply.created_at = o.getLong("created_at");
				mReplies.add(reply);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public List<Reply> getReplyList() {
		return mReplies;
	}

	public void addUserReply(String content) {
		Reply reply = new Reply();
		reply.type = Reply.TYPE_USER_REPLY;
		reply.content = content;
		reply.created_at = System.currentTimeMillis();
		mReplies.add(reply);
		JSONArray array = new JSONArray();
		try {
			for (Reply r : mReplies) {
				array.put(new JSONObject().put("type", r.type).put("content", r.content).put("created_at", r.created_at));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPreferences.edit().putString("replies", array.toString()).apply();
		if (mListener != null) {
			mListener.onChange();
		}
	}

	/** No developer is behind this stand-in, so no reply comes: the listener gets an empty list. */
	public void sync(final SyncListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReceiveDevReply(new ArrayList<Reply>());
				}
			});
		}
	}
}
