package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

/**
 * Stand-in for Umeng's feedback SDK, which is not rebuilt here: the conversation is kept on the
 * device and no developer replies come, so a sync finds nothing new.
 */
public class FeedbackAgent {
	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	public void sync() {
		getDefaultConversation().sync(null);
	}

	public Conversation getDefaultConversation() {
		return new Conversation(mContext);
	}
}
