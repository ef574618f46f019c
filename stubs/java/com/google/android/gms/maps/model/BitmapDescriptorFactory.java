package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker images (see maps.MapFragment). */
public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor();
	}
}
