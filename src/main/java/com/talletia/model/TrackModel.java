/*
 * Holds one track point with latitude, longitude, speed and direction. It is built from JSON or
 * rebuilt from a Parcel, and writeToParcel and CREATOR handle the four doubles in the same order.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackModel implements Parcelable {
	public double lat;
	public double lon;
	public double speed;
	public double direction;

	public TrackModel() {
	}

	/**
	 * "lat" and "lon" are required, "speed" defaults to 0, and direction is not read here, so it
	 * stays 0.
	 */
	public TrackModel(JSONObject json) throws JSONException {
		lat = json.getDouble("lat");
		lon = json.getDouble("lon");
		speed = json.optDouble("speed", 0);
	}

	/**
	 * The read order must match writeToParcel: lat, lon, speed, direction.
	 */
	public static final Parcelable.Creator<TrackModel> CREATOR = new Parcelable.Creator<TrackModel>() {
		@Override
		public TrackModel createFromParcel(Parcel source) {
			TrackModel model = new TrackModel();
			model.lat = source.readDouble();
			model.lon = source.readDouble();
			model.speed = source.readDouble();
			model.direction = source.readDouble();
			return model;
		}

		@Override
		public TrackModel[] newArray(int size) {
			return new TrackModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeDouble(speed);
		dest.writeDouble(direction);
	}
}
