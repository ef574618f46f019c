package com.umeng.fb.model;

/** Stand-in for a reply of Umeng feedback's conversation (see FeedbackAgent). */
public class Reply {
	public static final String TYPE_USER_REPLY = "user_reply";

	public String type;
	public String content;
	public long created_at;
}
