package com.tencent.mm.sdk.modelbase;

/** Stand-in for a WeChat response (see WXAPIFactory); errCode 0 is success. */
public abstract class BaseResp {
	public int errCode;
}
