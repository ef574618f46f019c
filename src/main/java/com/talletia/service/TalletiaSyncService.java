/*
 * Keeps a queue of locally changed ride records and pushes each one to the server over Wi-Fi, with
 * at most one network request in flight. onCreate loads local-type records for the current user or
 * uid -1 and listens for connectivity changes. onStartCommand queues records named by an intent.
 * doSyncRecord sends the track request chosen by the record's status, or goes straight to the
 * record's unsynced photos. postResult, the NetworkClient callback, writes each server answer to
 * the content provider and walks the photos through doSyncPhoto via mSyncCursor. finishSyncRecord
 * dequeues the record, broadcasts a finish intent and starts the next record while Wi-Fi is up.
 */
package com.talletia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.util.LongSparseArray;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;
import com.talletia.network.json.DeletePhotoRequest;
import com.talletia.network.json.DeleteTrackRequest;
import com.talletia.network.json.UpdatePhotoRequest;
import com.talletia.network.json.UpdateRideTrackRequest;
import com.talletia.network.json.UploadPhotoRequest;
import com.talletia.network.json.UploadRideTrackRequest;
import com.talletia.tools.HttpTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;

import java.io.File;
import java.util.ArrayList;

public class TalletiaSyncService extends Service implements NetworkClient
{
	/**
	 * Codes 0-2 are track requests and 3-5 are photo requests. postResult relies on this split
	 * when it tests request<=REQUEST_TALLETIA_SYNC_DELETE_TRACK.
	 */
	private static final int REQUEST_TALLETIA_SYNC_UPDATE_TRACK = 0;
	private static final int REQUEST_TALLETIA_SYNC_UPLOAD_TRACK = 1;
	private static final int REQUEST_TALLETIA_SYNC_DELETE_TRACK = 2;
	private static final int REQUEST_TALLETIA_SYNC_UPDATE_PHOTO = 3;
	private static final int REQUEST_TALLETIA_SYNC_UPLOAD_PHOTO = 4;
	private static final int REQUEST_TALLETIA_SYNC_DELETE_PHOTO = 5;
	
	/**
	 * Only Wi-Fi counts as usable; any other active network, or none, clears mIsWifiConnecting so
	 * new starts wait.
	 */
	private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			{
				// The anonymous receiver is an inner class, so getSystemService is the service's
				// own method.
				ConnectivityManager connect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = connect.getActiveNetworkInfo();
				if(network!=null && network.getType()==ConnectivityManager.TYPE_WIFI && network.isConnected())
				{
					mIsWifiConnecting = true;
					// Starts the head record only when nothing is already in flight. On failure
					// without Wi-Fi, the record stays queued, so this starts it again in its turn.
					if(mSyncRequest==null && mSyncList.size()!=0)
						doSyncRecord(mSyncList.valueAt(0));
				}
				else
					mIsWifiConnecting = false;
			}
		}
	};
	
	/**
	 * Keyed by record id. LongSparseArray keeps keys sorted ascending, so valueAt(0) is the lowest
	 * id, the next to start; mSyncId keys the record being synced, which every result handler reads.
	 */
	private final LongSparseArray<RecordModel> mSyncList = new LongSparseArray<RecordModel>();
	/**
	 * Set by doSyncRecord; postResult and finishSyncRecord look the record up and delete it by
	 * this key, which stays fixed even after an upload changes record.id.
	 */
	private long mSyncId;
	
	/**
	 * Non-null while a request is in flight, which blocks every other start path; postResult
	 * clears it first.
	 */
	private NetworkRequest mSyncRequest;
	/**
	 * Starts false, so nothing is sent until a connectivity broadcast reports a connected Wi-Fi
	 * network.
	 */
	private boolean mIsWifiConnecting = false;
	
	/**
	 * Rows are the current record's photos whose status is not SYNC; the cursor position marks the
	 * photo whose request is in flight, and postResult reads that row back.
	 */
	private Cursor mSyncCursor;
		
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind; work arrives only through onStartCommand
		// intents.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Cursor cursor = getContentResolver().query(Constants.Track.URI, null, 
				"type=? and (uid=? or uid=-1)", 
				new String[]{String.valueOf(Constants.TALLETIA_TYPE_LOCAL), String.valueOf(SharedPreferencesTools.getMyUid(this))}, null);
		
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				RecordModel record = new RecordModel(cursor);
				// When a key is lower than the last one, append falls back to put, so keys stay
				// sorted whatever order the cursor returns.
				mSyncList.append(record.id, record);
			}
			cursor.close();
		}
				
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null)
		{
			String action = intent.getAction();
			if("Talletia_i.Action.Record.Sync".equals(action))
			{
				// An id of -1 means no extra was given; nothing is queued, but the toast below
				// still shows.
				long id = intent.getLongExtra("id", -1);
				if(id!=-1)
				{
					Cursor cursor = getContentResolver().query(Constants.Track.URI, null, "id=?", 
							new String[]{String.valueOf(id)}, null);
					if(cursor!=null)
					{
						if(cursor.moveToFirst())
						{
							MyLog.d("talletia", "on start sync "+id);
							// Queuing an id that is already present replaces its entry rather than
							// adding a second one.
							mSyncList.append(id, new RecordModel(cursor));
							// Size 1 means the queue was empty before this append; with other
							// records already queued, this path starts nothing.
							if(mIsWifiConnecting && mSyncRequest==null && mSyncList.size()==1)
							{
								MyLog.d("talletia", "do sync "+mSyncList.valueAt(0).id);
								doSyncRecord(mSyncList.valueAt(0));
							}
						}
						cursor.close();
					}
				}

				// Reports whether the sync waits for Wi-Fi, whether or not a record was actually
				// queued.
				if(!mIsWifiConnecting)
					Toast.makeText(this, R.string.sync_when_wifi_connected, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, R.string.synchronization, Toast.LENGTH_SHORT).show();			
			}
			else if("Talletia_i.Action.Watch.Record.Sync".equals(action))
			{
				ArrayList<RecordModel> records = intent.getParcelableArrayListExtra("records");
				if(records!=null && records.size()>0)
				{
					// The watch's rides were saved under their start times; they queue as the
					// phone's rides do.
					for(RecordModel record : records)
					{
						// Watch records are looked up and keyed by their timestamp used as the
						// track id.
						Cursor cursor = getContentResolver().query(Constants.Track.URI, null, "id=?", 
								new String[]{String.valueOf(record.timestamp)}, null);
						if(cursor!=null)
						{
							if(cursor.moveToFirst())
								mSyncList.append(record.timestamp, new RecordModel(cursor));
							cursor.close();
						}
					}
					// Unlike the single-record path, this starts the head record whenever the
					// queue is non-empty and nothing is in flight.
					if(mIsWifiConnecting && mSyncRequest==null && mSyncList.size()>0)
						doSyncRecord(mSyncList.valueAt(0));
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void postResult(int request, int result, Object extra)
	{
		// Cleared before any handling so that finishSyncRecord can start the next record and set a
		// fresh request.
		mSyncRequest = null;
		MyLog.d("talletia", "on sync record result "+request+" "+result);
		if(result==0)
		{
			RecordModel record = mSyncList.get(mSyncId);
			if(request==REQUEST_TALLETIA_SYNC_UPLOAD_TRACK)
			{
				// For an upload, extra holds the server's id for the track. With local id 5 and
				// server id 42, the track row becomes id 42 and photos with track_id 5 get
				// track_id 42.
				String id = extra.toString();
				
				String where = "id=?";
				String[] selectionArgs = new String[]{String.valueOf(record.id)};
								
				ContentValues values = new ContentValues();									
				values.put("id", Long.valueOf(id));	
				values.put("status", Constants.TALLETIA_STATUS_SYNC);
				getContentResolver().update(Constants.Track.URI, values, where, selectionArgs);
				
				values.clear();
				values.put("track_id", Long.valueOf(id));
				// selectionArgs still holds the old local id, because record.id is only reassigned
				// on the next lines.
				getContentResolver().update(Constants.Photo.URI, values, "track_id=?", selectionArgs);
				
				record.id = Long.valueOf(id);
				record.status = Constants.TALLETIA_STATUS_SYNC;					
			}
			else if(request==REQUEST_TALLETIA_SYNC_UPDATE_TRACK)
			{
				String id = extra.toString();
				ContentValues values = new ContentValues();
				values.put("status", Constants.TALLETIA_STATUS_SYNC);
				record.status = Constants.TALLETIA_STATUS_SYNC;
				// The track row is matched by the id string the update request returned in extra.
				getContentResolver().update(Constants.Track.URI, values, "id=?", new String[]{id});
			}
			else if(request==REQUEST_TALLETIA_SYNC_DELETE_TRACK)
			{
				// A successful delete skips the photo pass; finishSyncRecord removes the track and
				// photo rows locally.
				finishSyncRecord(record);
				return;
			}

			if(request==REQUEST_TALLETIA_SYNC_UPLOAD_TRACK || request==REQUEST_TALLETIA_SYNC_UPDATE_TRACK)
			{
				// Both upload and update continue with the photo pass, using the same
				// unsynced-photo query as doSyncRecord; no such photos finishes the record at
				// once.
				mSyncCursor = getContentResolver().query(Constants.Photo.URI, null, 
						"track_id=? and status!=?", 
						new String[]{String.valueOf(record.id), String.valueOf(Constants.TALLETIA_STATUS_SYNC)}, null);
				if(mSyncCursor!=null)
				{
					if(mSyncCursor.moveToFirst())
						doSyncPhoto(mSyncCursor);
					else
					{
						mSyncCursor.close();
						mSyncCursor = null;
						finishSyncRecord(record);
					}
				}			
			}
			else
			{
				// Any other code is a photo result, and mSyncCursor still sits on the photo just
				// sent, so its _id names the local row to change.
				PhotoModel originalPhoto = new PhotoModel(mSyncCursor);
				if(request==REQUEST_TALLETIA_SYNC_DELETE_PHOTO)
					getContentResolver().delete(Constants.Photo.URI, "_id=?", 
							new String[]{String.valueOf(originalPhoto._id)});
				else
				{
					PhotoModel cursorPhoto = new PhotoModel(mSyncCursor);
					// For photo upload and update, extra is the server's version of the photo,
					// carrying its new path and id.
					PhotoModel newPhoto = (PhotoModel)extra;
					if(cursorPhoto.path!=null && cursorPhoto.path.length()>0)
					{
						// rename the local copy to the server-side file name
						String oldname = cursorPhoto.path.substring(cursorPhoto.path.lastIndexOf("/")+1);
						String newname = newPhoto.path.substring(newPhoto.path.lastIndexOf("/")+1);
						File oldfile = new File(getFilesDir(), oldname);
						if(oldfile.exists())
							oldfile.renameTo(new File(getFilesDir(), newname));
					}
					
					ContentValues values = new ContentValues();
					values.put("url", newPhoto.path);
					values.put("id", newPhoto.id);
					values.put("status", Constants.TALLETIA_STATUS_SYNC);
					
					getContentResolver().update(Constants.Photo.URI, values, "_id=?", 
							new String[]{String.valueOf(originalPhoto._id)});
				}
				
				// Moves to the next unsynced photo; once the cursor is exhausted the record counts
				// as synced and is finished.
				if(mSyncCursor.moveToNext())
					doSyncPhoto(mSyncCursor);
				else
				{
					mSyncCursor.close();
					mSyncCursor = null;
					
					finishSyncRecord(record);
				}
			}
		}
		else
		{
			// The error toast appears only when extra is non-null, with its text chosen from the
			// result code.
			if(extra!=null)
				Toast.makeText(this, HttpTools.getErrorResId(result), Toast.LENGTH_SHORT).show();
			
			// With Wi-Fi up, the failed record leaves the queue but its rows stay in the database.
			// Without Wi-Fi, it stays queued for the receiver to retry.
			if(mIsWifiConnecting)
			{
				RecordModel record = mSyncList.get(mSyncId);
				// Track failures have no cursor open and finish the record without deleting rows;
				// photo failures close the cursor first.
				if(request<=REQUEST_TALLETIA_SYNC_DELETE_TRACK)
					finishSyncRecord(record, false);
				else if(mSyncCursor!=null)
				{
					mSyncCursor.close();
					mSyncCursor = null;
					
					finishSyncRecord(record, false);
				}
			}
			else if(mSyncCursor!=null)
			{
				mSyncCursor.close();
				mSyncCursor = null;
			}
		}
	}	
	
	private void doSyncRecord(RecordModel record)
	{
		// indexOfValue matches the stored object itself, so the record passed in must be the
		// instance held in mSyncList.
		mSyncId = mSyncList.keyAt(mSyncList.indexOfValue(record));
		// The status picks upload, update or delete for the track; any other status skips the
		// track request and goes to the photo pass.
		if(record.status==Constants.TALLETIA_STATUS_UPLOAD)
		{
			UploadRideTrackRequest request = new UploadRideTrackRequest(this, REQUEST_TALLETIA_SYNC_UPLOAD_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(record);
			request.execute();	
			mSyncRequest = request;
		}
		else if(record.status==Constants.TALLETIA_STATUS_UPDATE)
		{
			UpdateRideTrackRequest request = new UpdateRideTrackRequest(this, REQUEST_TALLETIA_SYNC_UPDATE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(record.id, record.title, record.description);
			request.execute();
			mSyncRequest = request;
		}
		else if(record.status==Constants.TALLETIA_STATUS_DELETE)
		{
			DeleteTrackRequest request = new DeleteTrackRequest(this, REQUEST_TALLETIA_SYNC_DELETE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(record.id);
			request.execute();
			mSyncRequest = request;
		}
		else
		{
			// With no track change pending, only the photos that are not yet synced need sending.
			mSyncCursor = getContentResolver().query(Constants.Photo.URI, null, 
					"track_id=? and status!=?", 
					new String[]{String.valueOf(record.id), String.valueOf(Constants.TALLETIA_STATUS_SYNC)}, null);
			if(mSyncCursor!=null)
			{
				if(mSyncCursor.moveToFirst())
					doSyncPhoto(mSyncCursor);
				else
				{
					mSyncCursor.close();
					// With no photos to send, the record is finished straight away and its rows
					// are deleted.
					finishSyncRecord(record);
				}
			}
		}
	}
	
	private void doSyncPhoto(Cursor cursor)
	{
		PhotoModel photo = new PhotoModel(cursor);
		// UPDATE and UPDATE_PHOTO both send an update request; a status outside the handled ones
		// throws IllegalStateException.
		if(photo.status==Constants.TALLETIA_STATUS_UPLOAD)
		{
			UploadPhotoRequest request = new UploadPhotoRequest(this, REQUEST_TALLETIA_SYNC_UPLOAD_PHOTO);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(photo);
			request.execute();
			mSyncRequest = request;
		}
		else if(photo.status==Constants.TALLETIA_STATUS_UPDATE || photo.status==Constants.TALLETIA_STATUS_UPDATE_PHOTO)
		{
			UpdatePhotoRequest request = new UpdatePhotoRequest(this, REQUEST_TALLETIA_SYNC_UPDATE_PHOTO);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(photo);
			request.execute();
			mSyncRequest = request;
		}
		else if(photo.status==Constants.TALLETIA_STATUS_DELETE)
		{
			DeletePhotoRequest request = new DeletePhotoRequest(this, REQUEST_TALLETIA_SYNC_DELETE_PHOTO);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			// Deletion names the photo by its server id rather than by the local _id.
			request.setData(photo.id);
			request.execute();
			mSyncRequest = request;
		}
		else
			throw new IllegalStateException("unkonwn photo status "+photo.status); 
	}
	
	private void finishSyncRecord(RecordModel record)
	{
		finishSyncRecord(record, true);
	}
	
	private void finishSyncRecord(RecordModel record, boolean delete)
	{
		// On success the track row and its photos are deleted by record.id, which after an upload
		// is the server id.
		if(delete)
		{
			ContentResolver resolver = getContentResolver();
			String[] selectionArgs = new String[]{String.valueOf(record.id)};
			resolver.delete(Constants.Track.URI, "id=?", selectionArgs);
			resolver.delete(Constants.Photo.URI, "track_id=?", selectionArgs);						
		}
		
		// The broadcast carries the finished record's id and _id, plus next_id when the next
		// record has started.
		Intent finish = new Intent("Talletia_i.Action.Record.Finish");
		finish.putExtra("id", record.id);		
		finish.putExtra("_id", record._id);	
		
		// Must run before valueAt(0) so that the next record becomes the head. Without Wi-Fi the
		// next record waits for the receiver.
		mSyncList.delete(mSyncId);
		if(mIsWifiConnecting && mSyncList.size()>0) //sync next record
		{
			RecordModel nextRecord = mSyncList.valueAt(0); //get first record again
			doSyncRecord(nextRecord);
			// next_id is read after doSyncRecord, which may already have changed nextRecord.id if
			// it finished synchronously.
			finish.putExtra("next_id", nextRecord.id);
		}		
		
		sendBroadcast(finish);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate, so connectivity changes stop reaching a
		// destroyed service.
		unregisterReceiver(mNetworkStateReceiver);
	}
}
