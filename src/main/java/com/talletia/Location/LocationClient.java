package com.talletia.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Merges GPS and network fixes into one best location and passes on only the fixes that replace
 * it.
 */
public class LocationClient {
	private static final int ONE_MINUTE = 1000 * 60;
	
	private Context mContext;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private LocationListener mGpsLocationListener;
	private LocationListener mNetworkLocationListener;
	private Location myLocation;

	public LocationClient(Context context) {
		mContext = context;
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mGpsLocationListener = new myLocationListener();
		mNetworkLocationListener = new myLocationListener();
	}

	public void start() {
		// Updates come at most every 5000 ms and only after 10 m of movement. This overload
		// delivers callbacks on the calling thread's Looper.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mGpsLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, mNetworkLocationListener);
	}
	
	public void stop() {
		mLocationManager.removeUpdates(mGpsLocationListener);
		mLocationManager.removeUpdates(mNetworkLocationListener);
	}
	
	public void setListener(LocationListener l) {
		mLocationListener = l; 
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetterLocation = false;
		
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        isBetterLocation = true;
	    } else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
	    	isBetterLocation = true;
	    } else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// timeDelta is in milliseconds. A fix 90 000 ms newer than the current one is accepted
			// whatever its accuracy.
			boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
			boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
			boolean isNewer = timeDelta > 0;
			
			// If it's been more than a minute since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
			    isBetterLocation = true;
			// If the new location is more than a minute older, it must be worse
			} else if (isSignificantlyOlder) {
			    isBetterLocation = false;
			} else {				
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Accuracy is a radius in meters. A fix up to 200 m worse can still pass, but only
				// if it is newer and from the same provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
				        currentBestLocation.getProvider());
				
				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
				    isBetterLocation = true;
				} else if (isNewer && !isLessAccurate) {
				    isBetterLocation = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				    isBetterLocation = true;
				}
			}
		}
		
	    return isBetterLocation;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	private class myLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Both listeners share myLocation, so a fix from one provider is judged against the
			// last fix accepted from either provider.
			if(isBetterLocation(location, myLocation)){
				myLocation=location;
				// With no listener set, accepted fixes still update myLocation but are not
				// forwarded.
				if (mLocationListener != null) {
					mLocationListener.onLocationChanged(location);
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("talletia", "on status change " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d("talletia", "on provider enable " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d("talletia", "on provider disable " + provider);
		}
	}
}
