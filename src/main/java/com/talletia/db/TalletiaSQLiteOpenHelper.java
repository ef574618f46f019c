/*
 * Creates and migrates the SQLite schema behind TalletiaProvider. onCreate builds the version-6
 * layout of four tables and fills talletia_city from the cities_array string resource. onUpgrade
 * walks forward from the stored version. Each block handles one old version and then increments
 * oldVersion, so the next block runs in the same call. This lets a database at any version from 1
 * to 5 reach version 6 in one pass. The column order on both paths must match the _INDEX constants
 * in Constants.
 */
package com.talletia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talletia.Talletia_i.R;

public class TalletiaSQLiteOpenHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "talletia.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so a
	 * matching step must exist there.
	 */
	public static final int DATABASE_VERSION = 6;
	
	private Context mContext;
	
	public TalletiaSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// data_from and timestamp2 come last here so that fresh databases share the column
		// positions that upgraded ones get from ALTER TABLE, which always appends.
		db.execSQL("Create table talletia_track (_id integer primary key autoincrement, id long," +
				"type integer," +
				"trip_id integer," +
				"uid integer," +
				"username varchar(20)," +
				"user_avatar varchar(200)," +
				"distance integer," +
				"duration integer," +
				"max_speed float," +
				"province varchar(20)," +
				"city varchar(20)," +
				"title varchar(50)," +
				"description varchar(500)," +
				"track text," +
				"cover varchar(200)," +
				"timestamp long," +
				"visit_count integer," +
				"like_count integer," +
				"comment_count integer," +
				"favorite integer," +
				"like integer,"+
				"status integer default 0, "+
				"data_from integer default 1,"+
				"timestamp2 double)"
		);
		
		db.execSQL("Create table talletia_photo (_id integer primary key autoincrement, id long," +
				"track_id long," +
				"lat double," +
				"lon double," +
				"url varchar(200)," +
				"description varchar(500)," +
				"timestamp long," +
				"status integer)"
		);
		
		db.execSQL("Create table talletia_city (_id integer primary key autoincrement, name varchar(20), pinyin varchar(20)) ");
		String[] cities = mContext.getResources().getStringArray(R.array.cities_array);
		// A single ContentValues is reused for every city row and cleared before each insert.
		ContentValues values = new ContentValues();
		// each entry is "name-pinyin"
		for(String city:cities){
			// An entry with no "-" makes a[1] throw ArrayIndexOutOfBoundsException and aborts
			// creation. Text after a second "-" is dropped, e.g. "x-y-z" stores name x and pinyin
			// y.
			String[] a = city.split("-");
			values.clear();
			values.put("name", a[0]);
			values.put("pinyin", a[1]);
			db.insert("talletia_city", null, values);
		}
		
		db.execSQL("Create table talletia_location (_id integer primary key autoincrement, track_id long,lat double,lon double,timestamp long)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Step 1 drops tb_track and creates talletia_track and talletia_photo without data_from or
		// timestamp2; steps 3 and 4 add those columns. Step 2 then drops and recreates both tables
		// anyway.
		if(oldVersion == 1){
			db.execSQL("drop table if exists tb_track");
			db.execSQL("Create table talletia_track (_id integer primary key autoincrement, id long," +
					"type integer," +
					"trip_id integer," +
					"uid integer," +
					"username varchar(20)," +
					"user_avatar varchar(200)," +
					"distance integer," +
					"duration integer," +
					"max_speed float," +
					"province varchar(20)," +
					"city varchar(20)," +
					"title varchar(50)," +
					"description text," +
					"track text," +
					"cover varchar(200)," +
					"timestamp long," +
					"visit_count integer," +
					"like_count integer," +
					"comment_count integer," +
					"favorite integer," +
					"like integer,"+
					"status integer default 0)"
			);
			db.execSQL("Create table talletia_photo (_id integer primary key autoincrement, id long," +
					"track_id long," +
					"lat double," +
					"lon double," +
					"url varchar(200)," +
					"description text," +
					"timestamp long," +
					"status integer)"
			);
			
			// The increment lets the next block run in this same call. Starting from version 1,
			// all five blocks run in order.
			oldVersion++;
		}
		
		// This step drops talletia_location, talletia_track and talletia_photo, so their rows are lost.
		// talletia_location is only recreated in step 5.
		if(oldVersion == 2){
			db.execSQL("drop table if exists talletia_location");		//clear location data
			db.execSQL("drop table if exists talletia_track");
			db.execSQL("Create table talletia_track (_id integer primary key autoincrement, id long," +
					"type integer," +
					"trip_id integer," +
					"uid integer," +
					"username varchar(20)," +
					"user_avatar varchar(200)," +
					"distance integer," +
					"duration integer," +
					"max_speed float," +
					"province varchar(20)," +
					"city varchar(20)," +
					"title varchar(50)," +
					"description text," +
					"track text," +
					"cover varchar(200)," +
					"timestamp long," +
					"visit_count integer," +
					"like_count integer," +
					"comment_count integer," +
					"favorite integer," +
					"like integer,"+
					"status integer default 0)"
			);
			db.execSQL("drop table if exists talletia_photo");
			db.execSQL("Create table talletia_photo (_id integer primary key autoincrement, id long," +
					"track_id long," +
					"lat double," +
					"lon double," +
					"url varchar(200)," +
					"description text," +
					"timestamp long," +
					"status integer)"
			);
			
			oldVersion++;
		}
		
		if(oldVersion == 3){
			// SQLite appends data_from after status at position 23, and existing rows read the
			// default 1.
			db.execSQL("ALTER TABLE talletia_track ADD data_from integer default 1");
			
			oldVersion++;
		}
		
		if(oldVersion == 4){
			// timestamp2 is appended at position 24. talletia_city is then dropped and reseeded
			// from the resource, so its rows follow the current array.
			db.execSQL("ALTER TABLE talletia_track ADD timestamp2 double");
			
			db.execSQL("drop table if exists talletia_city");
			db.execSQL("Create table talletia_city (_id integer primary key autoincrement, name varchar(20), pinyin varchar(20)) ");
			String[] cities = mContext.getResources().getStringArray(R.array.cities_array);
			ContentValues values = new ContentValues();
			for(String city:cities){
				String[] a = city.split("-");
				values.clear();
				values.put("name", a[0]);
				values.put("pinyin", a[1]);
				db.insert("talletia_city", null, values);
			}
			
			oldVersion++;
		}
		
		// This is the last step and does not increment oldVersion, because no later block reads
		// it. It restores talletia_location after step 2 dropped it.
		if(oldVersion == 5){
			db.execSQL("Create table talletia_location (_id integer primary key autoincrement, track_id long,lat double,lon double,timestamp long)");
		}
	}
}
