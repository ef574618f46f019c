/*
 * Shows a recorded route on a Google map. onCreate takes the point list from the "points"
 * parcelable extra, and initView requests the map asynchronously with this activity as the
 * callback and saves the display size in inherited fields. onMapReady then draws start and end
 * markers and a blue polyline, and moves the camera. It runs only after onCreate has filled
 * mRoutePoints.
 */
package com.talletia.Talletia_i;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class RecordMapActivity extends MapActivity implements View.OnClickListener {
	
	private ArrayList<LatLng> mRoutePoints;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_map);
		
		// Null when the extra is absent; onMapReady checks for that before drawing.
		mRoutePoints = getIntent().getParcelableArrayListExtra("points");
		initView();
	}

	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.activity_record_detail_title);
		
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_record_map);
		mapFragment.getMapAsync(this);
		// Width and height go into inherited fields before the asynchronous map callback can run.
		mMapWidth = getWindowManager().getDefaultDisplay().getWidth();
		mMapHeight = getWindowManager().getDefaultDisplay().getHeight();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
		
		// With a single point, the start and end markers sit at the same position.
		if(mRoutePoints != null && mRoutePoints.size() > 0) {
			MarkerOptions startOpt = new MarkerOptions();
			startOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_start_location));
			startOpt.position(mRoutePoints.get(0));
			mGoogleMap.addMarker(startOpt);
			
			MarkerOptions endOpt = new MarkerOptions();
			endOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_end_location));
			endOpt.position(mRoutePoints.get(mRoutePoints.size()-1));
			mGoogleMap.addMarker(endOpt);
			
            PolylineOptions lineOpt = new PolylineOptions();
            lineOpt.addAll(mRoutePoints);
            lineOpt.width(9f);
            lineOpt.color(Color.BLUE);
            mGoogleMap.addPolyline(lineOpt);
		}
		
		// Runs even when nothing was drawn, so calcRecordBounds can receive null or an empty list;
		// 16.0F is passed through as its second argument.
		CameraUpdate cu = calcRecordBounds(mRoutePoints, 16.0F);
		mGoogleMap.moveCamera(cu);
	}

	
}
