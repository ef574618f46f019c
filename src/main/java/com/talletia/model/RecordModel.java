/*
 * Holds one ride record with its author, route points, photos, likes and comments, built from a
 * local database row or a server JSON object and passed between components as a Parcelable. The
 * cursor constructor restores only what the track table stores, with the route kept as a JSON
 * string; the JSON constructor also fills photos, likes and comments. CREATOR and writeToParcel
 * must keep the same field order, so a new field has to go into both at the same position.
 */
package com.talletia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.db.Constants;
import com.talletia.db.Constants.Track.TrackColumns;
import com.talletia.tools.HttpTools;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordModel implements Parcelable{
	/**
	 * -1 means no local row; only the cursor constructor and the parcel set it.
	 */
	public int _id = -1;
	public long id;
	/**
	 * Stays -1 from a cursor; the JSON constructor replaces it with 0 when "trip_id" is absent.
	 */
	public int tripId = -1;
	public String title;
	public String description;
	public String cover;
	public String province;
	public String city;
	public int type;
	public int distance;
	public int duration;
	/* start time of record */
	public long timestamp;
	/* end time of record */
	public long timestamp2;
	public double maxSpeed;
	public int status;
	public int from;
	public int visitCount;
	public int likeCount;
	public int commentCount;
	public int isFavorite;
	public int favoriteState;
	public int likeState;
	public int calorie;
	/**
	 * Set to id for database rows and to the server's "display_order" for JSON.
	 */
	public long displayOrder;
	public UserInfoModel user;
	/**
	 * Left null by the cursor constructor; the JSON constructor always creates it, possibly empty.
	 */
	public ArrayList<PhotoModel> photoList;
	public ArrayList<TrackModel> track;
	/**
	 * Created only when the JSON "like" array is non-empty, so callers must allow null.
	 */
	public ArrayList<UserInfoModel> likeList;
	/**
	 * Same null rule as likeList, for the "comments" array.
	 */
	public ArrayList<CommentModel> commentList;
	
	public RecordModel() {
	}
	
	public RecordModel(Cursor c) {
		_id = c.getInt(TrackColumns._ID_INDEX);
		id = c.getLong(TrackColumns.ID_INDEX);
		
		visitCount = c.getInt(TrackColumns.VISIT_COUNT_INDEX);
		likeCount = c.getInt(TrackColumns.LIKE_COUNT_INDEX);
		commentCount = c.getInt(TrackColumns.COMMENT_COUNT_INDEX);
		
		title = c.getString(TrackColumns.TITLE_INDEX);
		description = c.getString(TrackColumns.DESCRIPTION_INDEX);
		timestamp = c.getLong(TrackColumns.TIMESTAMP_INDEX);
		timestamp2 = c.getLong(TrackColumns.TIMESTAMP2_INDEX);
		cover = c.getString(TrackColumns.COVER_INDEX);
		distance = c.getInt(TrackColumns.DISTANCE_INDEX);
		duration = c.getInt(TrackColumns.DURATION_INDEX);
		// The column is read as a float and widened, so precision beyond float is lost.
		maxSpeed = c.getFloat(TrackColumns.MAX_SPEED_INDEX);
		
		city = c.getString(TrackColumns.CITY_INDEX);
		type = c.getInt(TrackColumns.TYPE_INDEX);
		status = c.getInt(TrackColumns.STATUS_INDEX);
		from = c.getInt(TrackColumns.DATA_FROM_INDEX);
		// Rows carry no separate order, so the server id doubles as the sort key.
		displayOrder = id;
		
		// Only uid, name and avatar come from the row; gender keeps its default.
		user = new UserInfoModel();
		user.uid = c.getInt(TrackColumns.UID_INDEX);
		user.name = c.getString(TrackColumns.USERNAME_INDEX);
		user.avatar_url = c.getString(TrackColumns.USER_AVATAR_INDEX);
		
		track = new ArrayList<TrackModel>();
		try {
			// The column holds a JSON array of {lon, lat} objects; a malformed value throws and
			// leaves the list empty, and a bad entry midway keeps the points parsed before it.
			JSONArray jTrackArray = new JSONArray(c.getString(TrackColumns.TRACK_INDEX));
			if(jTrackArray != null && jTrackArray.length() > 0){
				for(int j=0; j<jTrackArray.length(); j++){
					JSONObject jTrack = jTrackArray.getJSONObject(j);
					TrackModel t = new TrackModel();
					
					t.lon = jTrack.getDouble("lon");
					t.lat = jTrack.getDouble("lat");
					
					track.add(t);
				}  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static final Parcelable.Creator<RecordModel> CREATOR = new Parcelable.Creator<RecordModel>() {  
		@Override  
		public RecordModel createFromParcel(Parcel source) {  
			// Reads mirror writeToParcel step by step; one mismatch shifts every later value.
			RecordModel model = new RecordModel();  
			model.id = source.readLong();  
			model.tripId = source.readInt();  
			model.title = source.readString();
			model.description = source.readString();
			model.cover = source.readString();
			model.city = source.readString();
			model.province = source.readString();
			model.distance = source.readInt();
			model.duration = source.readInt();
			model.timestamp = source.readLong();
			model.timestamp2 = source.readLong();
			model.maxSpeed = source.readDouble();
			model.visitCount = source.readInt();
			model.likeCount = source.readInt();
			model.commentCount = source.readInt();
			model.likeState = source.readInt();
			model.favoriteState = source.readInt();
			// Rebuilt through UserInfoModel's own Parcelable support via its class loader.
			model.user = source.readParcelable(UserInfoModel.class.getClassLoader());  
			// readArrayList returns null when a null list was written, so null lists survive the
			// round trip.
			model.photoList = source.readArrayList(PhotoModel.class.getClassLoader());
			model.track = source.readArrayList(TrackModel.class.getClassLoader());
			model.likeList = source.readArrayList(UserInfoModel.class.getClassLoader());
			
			// The scalar tail follows the lists and must keep writeToParcel's order exactly.
			model.type = source.readInt();
			model.status = source.readInt();
			model.displayOrder = source.readLong();
			model.from = source.readInt();
			model._id = source.readInt();
			model.isFavorite = source.readInt();
			model.calorie = source.readInt();
			model.commentList = source.readArrayList(CommentModel.class.getClassLoader());
			
			return model;
		}

		@Override
		public RecordModel[] newArray(int size) {
			return new RecordModel[size];
		}
			
	};  
	
	public RecordModel(JSONObject json){
		try {
			// Required keys use get*, so a missing one (for example "city") throws and skips
			// everything after it: user, counters, track and photos stay unset.
			id = json.getLong("id");
			tripId = json.optInt("trip_id");
			title = json.getString("title");
			description = json.getString("desc");
			distance = json.getInt("distance");
			duration = json.getInt("duration");
			// A missing "max_speed" gives NaN.
			maxSpeed = json.optDouble("max_speed");
			
			String dTime = json.optString("date_time");
			if(dTime != null && dTime.length() > 0){
				// A bad date string throws ParseException, which also skips all later fields, not
				// just the timestamp.
				timestamp = HttpTools.parseTime(dTime);
			}
			// "end_time" fills timestamp2, the record's end time.
			dTime = json.optString("end_time");
			if(dTime != null && dTime.length() > 0){
				timestamp2 = HttpTools.parseTime(dTime);
			}
			cover = json.getString("cover_image");
			city = json.getString("city");
			
			user = new UserInfoModel();
			user.uid = json.getInt("uid");
			user.name = json.getString("username");
			user.avatar_url = json.getString("avatar_url");
			user.gender = json.getInt("gender");
			
			likeCount = json.getInt("like_count");
			// Optional counters and flags default to 0 when absent.
			likeState = json.optInt("like_state");
			commentCount = json.optInt("comment_count");
			visitCount = json.getInt("visit_count");
			isFavorite = json.optInt("is_favorited");
			// Unlike the other optional ints, a missing "from" becomes TALLETIA_FROM_UNKNOWN
			// rather than 0.
			from = json.optInt("from", Constants.TALLETIA_FROM_UNKNOWN);
			calorie = json.optInt("calorie");
			displayOrder = json.optLong("display_order");
			
			// Track and photos are always allocated here, so after a full parse they are empty
			// rather than null.
			track = new ArrayList<TrackModel>();
			JSONArray jTrackArray = json.optJSONArray("tracks");
			if(jTrackArray != null && jTrackArray.length() > 0){
				for(int j=0; j<jTrackArray.length(); j++){
					JSONObject jTrack = jTrackArray.getJSONObject(j);
					TrackModel t = new TrackModel();
					
					// Server points use the same lat/lon keys as the stored track column.
					t.lat = jTrack.getDouble("lat");
					t.lon = jTrack.getDouble("lon");
					
					track.add(t);
				}  
			}
			
			photoList = new ArrayList<PhotoModel>();
			JSONArray jPhotoList = json.optJSONArray("photos");
			if(jPhotoList != null && jPhotoList.length() > 0){
				for(int j=0; j<jPhotoList.length(); j++){
					JSONObject jPhoto = jPhotoList.getJSONObject(j);
					// Each photo parses itself; JSON and date failures inside PhotoModel are
					// caught there and do not stop this loop.
					PhotoModel p = new PhotoModel(jPhoto);
					
					photoList.add(p);
				}  
			}
			
			JSONArray jLikeList = json.optJSONArray("like");
			if(jLikeList != null && jLikeList.length() > 0){
				likeList = new ArrayList<UserInfoModel>();
				
				for(int j=0; j<jLikeList.length(); j++){
					JSONObject jLike = jLikeList.getJSONObject(j);
					UserInfoModel u = new UserInfoModel();
					
					u.uid = jLike.getInt("uid");
					u.name = jLike.getString("username");
					u.avatar_url = jLike.getString("avatar_url");
					// A liker's gender defaults to 1 when missing, whereas the author's "gender"
					// is required.
					u.gender = jLike.optInt("gender", 1);
					
					likeList.add(u);
				}
			}
			
			JSONArray jCommentList = json.optJSONArray("comments");
			if(jCommentList != null && jCommentList.length() > 0){
				int count = jCommentList.length();
				commentList = new ArrayList<CommentModel>();
				for(int j=0; j<count; j++){
					JSONObject jComment = jCommentList.getJSONObject(j);
					// Each comment object is parsed by CommentModel's own JSON constructor.
					commentList.add(new CommentModel(jComment));
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order defines the parcel layout; CREATOR reads the same sequence, with _id,
		// isFavorite, calorie and commentList near the end.
		dest.writeLong(id);  
		dest.writeInt(tripId);  
		dest.writeString(title);  
		dest.writeString(description);
		dest.writeString(cover);
		dest.writeString(city);
		dest.writeString(province);
		dest.writeInt(distance);
		dest.writeInt(duration);
		dest.writeLong(timestamp);
		dest.writeLong(timestamp2);
		dest.writeDouble(maxSpeed);
		dest.writeInt(visitCount);
		dest.writeInt(likeCount);
		dest.writeInt(commentCount);
		dest.writeInt(likeState);
		dest.writeInt(favoriteState);
		// Written with its class name so readParcelable can find the matching creator on the other
		// side.
		dest.writeParcelable(user, 0);
		// writeList stores each element through Parcel's value writing, so list elements must be
		// types it supports, such as Parcelable.
		dest.writeList(photoList);
		dest.writeList(track);
		dest.writeList(likeList);
		
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeLong(displayOrder);
		dest.writeInt(from);
		dest.writeInt(_id);
		dest.writeInt(isFavorite);
		dest.writeInt(calorie);
		dest.writeList(commentList);
	}

}
