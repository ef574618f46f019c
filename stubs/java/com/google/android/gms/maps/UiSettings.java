package com.google.android.gms.maps;

/** Stand-in for Google Maps (see MapFragment). */
public final class UiSettings {
	boolean mZoomGestures = true, mRotateGestures = true, mScrollGestures = true, mZoomControls = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}
}
