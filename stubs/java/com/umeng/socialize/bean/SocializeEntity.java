package com.umeng.socialize.bean;

/** Stand-in for Umeng social's entity, named by the app only as a parameter type. */
public class SocializeEntity {
}
