package com.google.android.gms.maps;

/** Stand-in for Google Maps (see MapFragment): the map takes no gestures, so these change nothing. */
public final class UiSettings {
	public void setZoomGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
