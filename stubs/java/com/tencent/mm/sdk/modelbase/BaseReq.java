package com.tencent.mm.sdk.modelbase;

/** Stand-in for a WeChat request (see WXAPIFactory). */
public abstract class BaseReq {
}
