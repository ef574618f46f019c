/*
 * Works out a camera position that fits a set of map points by projecting them into Web Mercator
 * world coordinates between 0 and 1. Their bounding box is compared with the map's size in dp,
 * shrunk by PADDING, to find the largest zoom that fits, capped at maxZoom. The box's centre is
 * then converted back to a latitude and longitude. mMapWidth and mMapHeight must already hold the
 * map's pixel size before calcRecordBounds is called.
 */
package com.talletia.Talletia_i;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A screen with a map; subclasses set mMapWidth and mMapHeight to the map's size in pixels.
 */
public abstract class MapActivity extends BaseActivity implements OnMapReadyCallback {
	/** A map tile's side in dp: the world is this wide at zoom 0. */
	private static final double TILE_SIZE = 256;
	/**
	 * Only 80% of the map's width and height is used for fitting, which leaves a margin around the
	 * outermost points.
	 */
	private static final float PADDING = 0.8f;

	protected GoogleMap mGoogleMap;
	protected boolean mMapReady;
	protected int mMapWidth;
	protected int mMapHeight;

	/**
	 * Gives the Mercator y between 0 and 1 for a latitude, with 0 at the top. For example,
	 * latitude 0 gives sin 0, so log(1) is 0 and y is 0.5.
	 */
	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/**
	 * The camera that shows all the points in the map, at most at maxZoom; one point is centred
	 * at maxZoom, none shows the whole world.
	 */
	protected CameraUpdate calcRecordBounds(ArrayList<LatLng> points, float maxZoom) {
		if (points == null || points.isEmpty()) {
			return CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1);
		}
		// The minimums start at 1 and the maximums at 0, so the first point always replaces them.
		double minX = 1, maxX = 0, minY = 1, maxY = 0;
		for (LatLng point : points) {
			// Longitude -180 to 180 maps linearly onto x from 0 to 1; for example, 90 gives
			// (90+180)/360 = 0.75.
			double x = (point.longitude + 180) / 360;
			double y = mercatorY(point.latitude);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		float density = getResources().getDisplayMetrics().density;
		double width = mMapWidth / density * PADDING, height = mMapHeight / density * PADDING;
		double zoom = maxZoom;
		// A zero span on an axis leaves that axis at maxZoom. When every point is the same, the
		// camera simply centres on it at maxZoom.
		if (maxX > minX || maxY > minY) {
			// Each doubling of zoom doubles the world's width in dp, so the zoom is log2 of the
			// available dp divided by TILE_SIZE times the span. For example, a 1080 px wide map at
			// density 3 is 360 dp, or 288 after padding. With a span of 0.25, log2(288/256/0.25) =
			// log2(4.5), which is about 2.17.
			double zoomX = maxX > minX ? Math.log(width / TILE_SIZE / (maxX - minX)) / Math.log(2) : maxZoom;
			double zoomY = maxY > minY ? Math.log(height / TILE_SIZE / (maxY - minY)) / Math.log(2) : maxZoom;
			zoom = Math.min(maxZoom, Math.min(zoomX, zoomY));
		}
		double centerY = (minY + maxY) / 2;
		// This inverts mercatorY: latitude = atan(sinh(pi*(1-2y))), so y = 0.5 maps back to 0
		// degrees.
		double centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
		double centerLon = (minX + maxX) / 2 * 360 - 180;
		// A span wider than the view gives a negative zoom, which is clamped to 0.
		return CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), (float) Math.max(0, zoom));
	}
}
