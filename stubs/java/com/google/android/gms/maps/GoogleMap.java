package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' map (see MapFragment): it draws nothing and keeps the camera, markers,
 * polylines and UI settings that the app sets.
 */
public final class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera;
	private OnCameraChangeListener mCameraListener;

	GoogleMap() {
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.mPosition;
		if (mCameraListener != null) {
			mCameraListener.onCameraChange(mCamera);
		}
	}

	/**
	 * Null before the first moveCamera; Google's map always returns a position.
	 */
	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	/** What the map holds now, as a reader of the screen would see it. */
	public List<Marker> getMarkers() {
		// Google's map has no such getter; this hands out the live list.
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}
}
