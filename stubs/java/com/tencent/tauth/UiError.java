package com.tencent.tauth;

/** Stand-in for QQ sign-in's error (see Tencent). */
public class UiError {
}
