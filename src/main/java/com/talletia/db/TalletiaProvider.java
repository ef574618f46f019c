/*
 * Exposes the four talletia_ SQLite tables through a ContentProvider. Each operation matches the
 * URI against the four bare table paths and takes the first path segment as the table name. It
 * adds the talletia_ prefix and runs the call on the writable database from
 * TalletiaSQLiteOpenHelper, passing projection, selection and arguments through unchanged. An
 * unmatched URI gets null from query and insert, and 0 from delete and update.
 */
package com.talletia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class TalletiaProvider extends ContentProvider {
	private TalletiaSQLiteOpenHelper mSQLiteOpenHelper;
	/**
	 * These codes are compared only with NO_MATCH, since every route takes the same path, so their
	 * values select no behaviour.
	 */
	private static final int TALLETIA_TRACK = 1000;
	private static final int TALLETIA_PHOTO = 2000;
	private static final int TALLETIA_CITY = 3000;
	private static final int TALLETIA_LOCATION = 4000;
	private static final String TALLETIA_TABLE_PREFIX = "talletia_";
	
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		sMatcher.addURI(Constants.AUTHORITY, Constants.Track.TABLE_NAME, TALLETIA_TRACK);
		sMatcher.addURI(Constants.AUTHORITY, Constants.Photo.TABLE_NAME, TALLETIA_PHOTO);
		sMatcher.addURI(Constants.AUTHORITY, Constants.City.TABLE_NAME, TALLETIA_CITY);
		sMatcher.addURI(Constants.AUTHORITY, Constants.Location.TABLE_NAME, TALLETIA_LOCATION);
	}


	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens, creates or upgrades the database only when getWritableDatabase
		// is first called by one of the operations below.
		mSQLiteOpenHelper = new TalletiaSQLiteOpenHelper(getContext());
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		int uriType = sMatcher.match(uri);
		
		if(uriType != UriMatcher.NO_MATCH){
			List<String> segments = uri.getPathSegments();
			// The table comes from the path, not from uriType. For example, .../photo gives
			// segment photo and table talletia_photo.
			String tableName = TALLETIA_TABLE_PREFIX + segments.get(0);
			SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
			
			c = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}
		
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri retUri = null;
		int uriType = sMatcher.match(uri);
		
		if(uriType != UriMatcher.NO_MATCH){
			List<String> segments = uri.getPathSegments();
			String tableName = TALLETIA_TABLE_PREFIX + segments.get(0);
			SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
			
			// On failure SQLiteDatabase.insert returns -1, and that value is then appended as the
			// id.
			long rowId = db.insert(tableName, null, values);
			
			// The returned URI, e.g. .../track/7, has an extra segment, so sMatcher does not match
			// it if it is passed back here.
			retUri = ContentUris.withAppendedId(uri, rowId);
		}
		
		return retUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		int uriType = sMatcher.match(uri);
		
		if(uriType != UriMatcher.NO_MATCH){
			List<String> segments = uri.getPathSegments();
			String tableName = TALLETIA_TABLE_PREFIX + segments.get(0);
			SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
			
			// A null selection deletes every row of the table, and count is the number of rows
			// SQLite reports removed.
			count = db.delete(tableName,  selection, selectionArgs);
		}
		
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		int uriType = sMatcher.match(uri);
		
		if(uriType != UriMatcher.NO_MATCH){
			List<String> segments = uri.getPathSegments();
			String tableName = TALLETIA_TABLE_PREFIX + segments.get(0);
			SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
			
			count = db.update(tableName,  values, selection, selectionArgs);
		}
		
		return count;

	}

}
