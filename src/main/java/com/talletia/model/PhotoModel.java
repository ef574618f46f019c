/*
 * Holds one photo tied to a record, built from a database row, a server JSON object or another
 * instance, and passed between components as a Parcelable. CREATOR and writeToParcel must read and
 * write the fields in exactly the same order.
 */
package com.talletia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.db.Constants.Photo.PhotoColumns;
import com.talletia.tools.HttpTools;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoModel implements Parcelable{
	
	public int _id;
	/**
	 * Stays -1 until a cursor, JSON object or parcel supplies a value.
	 */
	public int id = -1;
	public long recordId;
	public double lon;
	public double lat;
	public String path;
	public String description;
	public long timestamp;
	public int status;
	
	public PhotoModel() {
	}
	
	public PhotoModel(Cursor c) {
		_id = c.getInt(PhotoColumns._ID_INDEX);
		id = c.getInt(PhotoColumns.ID_INDEX);
		recordId = c.getLong(PhotoColumns.RECORD_ID_INDEX);
		lon = c.getDouble(PhotoColumns.LON_INDEX);
		lat = c.getDouble(PhotoColumns.LAT_INDEX);
		path = c.getString(PhotoColumns.URL_INDEX);
		description = c.getString(PhotoColumns.DESCRIPTION_INDEX);
		timestamp = c.getLong(PhotoColumns.TIMESTAMP_INDEX);
		status = c.getInt(PhotoColumns.STATUS_INDEX);
	}
	
	/**
	 * Field-by-field copy; the strings are shared, which is harmless because Java strings are
	 * immutable.
	 */
	public PhotoModel(PhotoModel in){
		this._id = in._id;
		this.id = in.id;
		this.recordId = in.recordId;
		this.lon = in.lon;
		this.lat = in.lat;
		this.path = in.path;
		this.description = in.description;
		this.timestamp = in.timestamp;
		this.status = in.status;
	}
	
	public PhotoModel(JSONObject obj){
		try {
			// The only required key: if "id" is missing the exception skips every later
			// assignment, leaving those fields at their defaults.
			this.id = obj.getInt("id");
			// optString yields an empty string for a missing key rather than throwing.
			this.path = obj.optString("url");
			this.recordId = obj.optLong("track_id");
			this.description = obj.optString("desc");
			// Missing coordinates come back as NaN.
			this.lon = obj.optDouble("lon");
			this.lat = obj.optDouble("lat");
			
			String sTime = obj.optString("date_time");
			if(sTime != null && sTime.length() > 0){
				// A ParseException is caught below and leaves timestamp at 0; the fields above are
				// already set by then.
				this.timestamp = HttpTools.parseTime(sTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public static final Parcelable.Creator<PhotoModel> CREATOR = new Parcelable.Creator<PhotoModel>() {  
		@Override  
		public PhotoModel createFromParcel(Parcel source) {  
			PhotoModel model = new PhotoModel();  
			// Reads follow writeToParcel's order: int, int, long, two doubles, two strings, long,
			// int.
			model._id = source.readInt();  
			model.id = source.readInt();  
			model.recordId = source.readLong();  
			model.lon = source.readDouble();  
			model.lat = source.readDouble();  
			model.path = source.readString(); 
			model.description = source.readString();  
			model.timestamp = source.readLong();  
			model.status = source.readInt();  
			return model;
		}

		@Override
		public PhotoModel[] newArray(int size) {
			return new PhotoModel[size];
		}
			
	};  
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);  
		dest.writeInt(id);  
		dest.writeLong(recordId);  
		dest.writeDouble(lon);  
		dest.writeDouble(lat);  
		dest.writeString(path);
		dest.writeString(description);  
		dest.writeLong(timestamp);  
		dest.writeInt(status);
	}

	/**
	 * An overload, not an override of equals(Object), so collections and equals(Object) callers do
	 * not use it. Two photos match when location, time, description and path are equal, ignoring
	 * _id, id, recordId and status; two null strings count as equal.
	 */
	public boolean equals(PhotoModel in){
		return this.lon == in.lon  
			&& this.lat == in.lat
			&& this.timestamp == in.timestamp 
			&& (this.description == in.description || (this.description != null && this.description.equals(in.description)))
			&& (this.path == in.path || (this.path != null && this.path.equals(in.path)));
	}

}
