package com.google.android.gms.maps.model;

/** Stand-in for a marker on Google Maps' map (see maps.MapFragment). */
public final class Marker {
	private LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private float mAnchorU = 0.5f, mAnchorV = 1f;

	public Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mIcon = options.mIcon;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setAnchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
	}
}
