package com.umeng.socialize.bean;

/** Stand-in for Umeng social's platform type, named by the app only as a parameter type. */
public enum SHARE_MEDIA {
}
