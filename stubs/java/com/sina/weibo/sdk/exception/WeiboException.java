package com.sina.weibo.sdk.exception;

/** Stand-in for Weibo's error (see SsoHandler). */
public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
