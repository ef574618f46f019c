package com.tencent.tauth;

/** Stand-in for QQ sign-in's listener (see Tencent). */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
