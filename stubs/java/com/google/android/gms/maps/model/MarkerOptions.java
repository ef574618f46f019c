package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker description (see maps.MapFragment). */
public final class MarkerOptions {
	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
