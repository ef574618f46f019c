package com.google.android.gms.maps.model;

/** Stand-in for a marker on Google Maps' map (see maps.MapFragment); it draws nothing. */
public final class Marker {
	public Marker(MarkerOptions options) {
	}

	public void setPosition(LatLng position) {
	}

	public void setAnchor(float u, float v) {
	}
}
