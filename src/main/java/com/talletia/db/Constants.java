/*
 * Holds the names the database layer shares: the content authority and scheme, the integer codes
 * stored in the type, status and data_from columns, a helper that turns a table name into a
 * content URI, and one nested class per table. Each nested class gives the table name, its URI,
 * its column names and its cursor positions. TalletiaProvider matches URIs on these same table
 * names and adds the talletia_ prefix to reach the SQLite tables. A name changed here must
 * therefore still match a table that TalletiaSQLiteOpenHelper creates.
 */
package com.talletia.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Constants {
	/**
	 * TalletiaProvider builds its UriMatcher from this value, so a URI from getContentUri is
	 * matched only while both use the same string.
	 */
	public static final String AUTHORITY = "com.talletia.Talletia_i";
	public static final String SCHEME = "content";
	
	/**
	 * The TALLETIA_TYPE_ codes are plain ints with no checks against them; the track type column
	 * is an integer column that accepts any value.
	 */
	public static final int TALLETIA_TYPE_REMOTE = 0; 
	public static final int TALLETIA_TYPE_HOT = 1; 
	public static final int TALLETIA_TYPE_CITY = 2; 
	public static final int TALLETIA_TYPE_FAVORITE = 3; 
	public static final int TALLETIA_TYPE_LOCAL = 4; 
	
	/**
	 * The talletia_track status column defaults to 0, so a row inserted without a status starts as
	 * TALLETIA_STATUS_SYNC.
	 */
	public static final int TALLETIA_STATUS_SYNC = 0;
	/**
	 * Status codes run from 0 to 4. Only SYNC is a column default; the others must be written
	 * explicitly.
	 */
	public static final int TALLETIA_STATUS_UPLOAD = 1;
	public static final int TALLETIA_STATUS_UPDATE = 2;
	public static final int TALLETIA_STATUS_UPDATE_PHOTO = 3;
	public static final int TALLETIA_STATUS_DELETE = 4;
	
	/**
	 * The data_from column defaults to 1, so a row inserted without it counts as
	 * TALLETIA_FROM_ANDROID.
	 */
	public static final int TALLETIA_FROM_UNKNOWN = -1; 
	public static final int TALLETIA_FROM_ANDROID = 1; 
	public static final int TALLETIA_FROM_WATCH = 2; 
	
	public static Uri getContentUri(String tableName){
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(SCHEME);
		uriBuilder.authority(AUTHORITY);
		uriBuilder.appendEncodedPath(tableName);
		
		return uriBuilder.build();
	}
	
	/**
	 * Builds .../<tableName>/<id>. TalletiaProvider registers only bare table paths, so it does not
	 * match these URIs.
	 */
	public static Uri getContentUri(String tableName, String id){
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(SCHEME);
		uriBuilder.authority(AUTHORITY);
		uriBuilder.appendEncodedPath(tableName);
		uriBuilder.appendEncodedPath(id);
		
		return uriBuilder.build();
	}
	
	public static final class Track {
		public static final String TABLE_NAME = "track"; 
		/**
		 * Built once when Track is first loaded. It equals the bare table path that the provider
		 * matches as TALLETIA_TRACK.
		 */
		public static final Uri URI = Constants.getContentUri(TABLE_NAME);
		
		public interface TrackColumns extends BaseColumns {
			/**
			 * ID names the separate id column, distinct from BaseColumns._ID, which is the local
			 * autoincrement key at position 0.
			 */
			String ID = "id";
			String TYPE = "type";
			String TRIP_ID = "trip_id";
			String UID = "uid";
			String USERNAME = "username";
			String USER_AVATAR = "user_avatar";
			String DISTANCE = "distance";
			String DURATION = "duration";
			String MAX_SPEED = "max_speed";
			String PROVINCE = "province";
			String CITY = "city";
			String TITLE = "title";
			String DESCRIPTION = "description";
			String TRACK = "track";
			String COVER = "cover";
			String TIMESTAMP = "timestamp";
			/**
			 * timestamp2 is a double column, unlike the long timestamp column. It sits last in the
			 * table, so its position is 24 and not next to TIMESTAMP_INDEX.
			 */
			String TIMESTAMP2 = "timestamp2";
			String VISIT_COUNT = "visit_count";
			String LIKE_COUNT = "like_count";
			String COMMENT_COUNT = "comment_count";
			String FAVORITE = "favorite";
			String LIKE = "like";
			String STATUS = "status";
			String DATA_FROM = "data_from";
			
			/**
			 * These positions follow the column order of talletia_track. They hold only when all
			 * columns are queried in table order, for example with a null projection. timestamp2
			 * sits last at 24 on both the create and the upgrade path.
			 */
			int _ID_INDEX = 0;
			int ID_INDEX = 1;
			int TYPE_INDEX = 2;
			int TRIP_ID_INDEX = 3;
			int UID_INDEX = 4;
			int USERNAME_INDEX = 5;
			int USER_AVATAR_INDEX = 6;
			int DISTANCE_INDEX = 7;
			int DURATION_INDEX = 8;
			int MAX_SPEED_INDEX = 9;
			int PROVINCE_INDEX = 10;
			int CITY_INDEX = 11;
			int TITLE_INDEX = 12;
			int DESCRIPTION_INDEX = 13;
			int TRACK_INDEX = 14;
			int COVER_INDEX = 15;
			int TIMESTAMP_INDEX = 16;
			int VISIT_COUNT_INDEX = 17;
			int LIKE_COUNT_INDEX = 18;
			int COMMENT_COUNT_INDEX = 19;
			int FAVORITE_INDEX = 20;
			int LIKE_INDEX = 21;
			int STATUS_INDEX = 22;
			int DATA_FROM_INDEX = 23;
			int TIMESTAMP2_INDEX = 24;
		}
	}
	
	public static final class Photo{
		public static final String TABLE_NAME = "photo"; 
		public static final Uri URI = Constants.getContentUri(TABLE_NAME);
		
		public interface PhotoColumns extends BaseColumns {
			String ID = "id";
			String TRACK_ID = "track_id";
			String LAT = "lat";
			String LON = "lon";
			String URL = "url";
			String DESCRIPTION = "description";
			String TIMESTAMP = "timestamp";
			String STATUS = "status";
			
			/**
			 * Same rule for talletia_photo. RECORD_ID_INDEX refers to the track_id column.
			 */
			int _ID_INDEX = 0;
			int ID_INDEX = 1;
			int RECORD_ID_INDEX = 2;
			int LAT_INDEX = 3;
			int LON_INDEX = 4;
			int URL_INDEX = 5;
			int DESCRIPTION_INDEX = 6;
			int TIMESTAMP_INDEX = 7;
			int STATUS_INDEX = 8;
		}
	}
	
	public static final class City{
		public static final String TABLE_NAME = "city"; 
		public static final Uri URI = Constants.getContentUri(TABLE_NAME);
		
		public interface CityColumns extends BaseColumns {
			String NAME = "name";
			String PINYIN = "pinyin";
			
			/**
			 * There is no _ID_INDEX here. The positions assume _id at 0, followed by name and
			 * pinyin, as the helper creates talletia_city.
			 */
			int NAME_INDEX = 1;
			int PINYIN_INDEX = 2;
		}
	}
	
	public static final class Location{
		public static final String TABLE_NAME = "location"; 
		public static final Uri URI = Constants.getContentUri(TABLE_NAME);
		
		public interface LocationColumns extends BaseColumns {
			String TRACK_ID = "track_id";
			String LAT = "lat";
			String LON = "lon";
			String TIMESTAMP = "timestamp";
			
			/**
			 * These positions follow talletia_location's creation order: _id, track_id, lat, lon,
			 * timestamp.
			 */
			int TRACK_ID_INDEX = 1;
			int LAT_INDEX = 2;
			int LON_INDEX = 3;
			int TIMESTAMP_INDEX = 4;
		}
	}
}
