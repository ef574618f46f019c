package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker image (see maps.MapFragment). */
public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
