/*
 * Records a ride as a started service that clients bind to through the ICyclingConnection binder.
 * Location fixes and BLE broadcasts update speed, distance and the pause state, a one-second timer
 * counts unpaused seconds, and track points go into the location content provider under the
 * current record id. startCycling opens a ride, takes a partial wake lock and goes foreground, and
 * checkCyclingState rebroadcasts the live state so a reattached screen can restore itself. While
 * mWatchPedstealConnect is set, speed and distance come from the BLE data instead of GPS. These
 * plain fields are shared by the main thread, binder threads and the timer thread.
 */
package com.talletia.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.talletia.Talletia_i.CyclingActivity;
import com.talletia.Talletia_i.R;
import com.talletia.Location.LocationClient;
import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.tools.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TalletiaCyclingService extends Service implements LocationListener
{
	private LocationClient mLocationClient;
	
	private PowerManager.WakeLock mWakeLock;
	
	private Timer mTimer;
	/**
	 * Set by startCycling, and gates point recording and the stopForeground call in onDestroy.
	 */
	private boolean mCycling = false;
	/**
	 * True when the current speed is below 2 km/h; it stops both duration ticks and point inserts.
	 */
	private boolean mCyclingPause = false;
	private boolean mWatchPedstealConnect = false;
	/**
	 * Millisecond start time of the ride, reused as the track_id of every stored point.
	 */
	private long mRecordId = 0;
	private float mCurrentSpeed = 0;
	private float mMaxSpeed = 0;
	/**
	 * A value of 0 means no fix yet, and distance is only accumulated once a previous fix exists.
	 */
	private double mCurrLatitude = 0;
	private double mCurrLongitude = 0;
	private int mCyclingDuration = 0;
	private int mCyclingDistance = 0;
	/**
	 * Filled by addPhoto and sent whole in the Restart broadcast.
	 */
	private final ArrayList<PhotoModel> mPhotoList = new ArrayList<PhotoModel>();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("Talletia_i.Action.Ble.Pedsteal.State.Change");
		filter.addAction("Talletia_i.Action.Ble.Cycling.Data.Notify");
		filter.addAction("Talletia_i.Action.Ble.Connect.State.Change");
		
		mLocationClient = new LocationClient(this);
		mLocationClient.setListener(this);
		mLocationClient.start();
		
		registerReceiver(mWatchReceiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mLocationClient != null)
		{
			mLocationClient.stop();
			mLocationClient = null;
		}
		
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
		
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		
		// Only a started ride has called startForeground, so only then is there a foreground state
		// to leave.
		if (mCycling)
		{
			stopForeground(true);
		}
		
		unregisterReceiver(mWatchReceiver);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (location != null)
		{
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			// m/s to km/h
			float speed = location.getSpeed() * 3.6F;
			// A fix at exactly 0 latitude or longitude is ignored completely, including the
			// previous-position update below.
			if (lat != 0 && lon != 0)
			{
				Intent iLocation = new Intent("Talletia_i.Action.Cycling.Location.Changge");
				iLocation.putExtra("lat", lat);
				iLocation.putExtra("lon", lon);
				// While the Pedsteal link is up, listeners take speed from the Distance.Change
				// broadcast instead, e.g. 5 m/s from GPS would otherwise appear here as 18 km/h.
				if (!mWatchPedstealConnect)
				{
					iLocation.putExtra("speed", speed);
				}
				sendBroadcast(iLocation);
				if (mCycling)
				{
					// This uses the speed held before this fix, because mCurrentSpeed is updated
					// afterwards: after a previous 1.5 km/h and a new 20 km/h, this point is still
					// treated as paused and not stored.
					mCyclingPause = mCurrentSpeed < 2;
					if (!mWatchPedstealConnect)
					{
						mCurrentSpeed = speed;
						mMaxSpeed = Math.max(mMaxSpeed, mCurrentSpeed);
					}
					if (!mCyclingPause)
					{
						// GPS distance is added only without the Pedsteal link, whose receiver
						// overwrites the total instead.
						if (mCurrLatitude != 0 && mCurrLongitude != 0 && !mWatchPedstealConnect)
						{
							mCyclingDistance += Tools.calcDistFromAToB(mCurrLatitude, mCurrLongitude, lat, lon);
						}
						// Points are stored whenever the ride is not paused, even when the
						// distance comes from BLE.
						ContentValues values = new ContentValues();
						values.put("lat", lat);
						values.put("lon", lon);
						values.put("track_id", mRecordId);
						values.put("timestamp", System.currentTimeMillis());	
						getContentResolver().insert(Constants.Location.URI, values);
					}
				}
				// The previous position advances even while paused, so after a pause the next step
				// is measured from the last fix and not from the last stored point.
				mCurrLatitude = lat;
				mCurrLongitude = lon;
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
	
	private final BroadcastReceiver mWatchReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("Talletia_i.Action.Ble.Pedsteal.State.Change".equals(action))
			{
				mWatchPedstealConnect = intent.getBooleanExtra("state", false);
			}
			else if ("Talletia_i.Action.Ble.Cycling.Data.Notify".equals(action))
			{
				intent.getIntExtra("duration", 0);
				float speed = intent.getFloatExtra("speed", 0);
				float distance = intent.getFloatExtra("distance", 0);
				if (mCycling)
				{
					mCurrentSpeed = speed;
					mMaxSpeed = Math.max(mMaxSpeed, mCurrentSpeed);
					mCyclingPause = mCurrentSpeed < 2;
					// The BLE distance is assigned rather than added and is truncated, e.g. 1234.9
					// becomes 1234.
					mCyclingDistance = (int) distance;
					Intent distanceChange = new Intent("Talletia_i.Action.Cycling.Distance.Change");
					distanceChange.putExtra("distance", mCyclingDistance);
					distanceChange.putExtra("speed", speed);
					sendBroadcast(distanceChange);
				}
			}
			else if("Talletia_i.Action.Ble.Connect.State.Change".equals(action))
			{
				// Only a disconnect clears the flag so that GPS takes over again; a connect waits
				// for the Pedsteal state broadcast.
				boolean connect = intent.getBooleanExtra("connect", false);
				if (!connect)
				{
					mWatchPedstealConnect = false;
				}
			}
		}
	};
	
	private final ICyclingConnection.Stub mBinder = new ICyclingConnection.Stub()
	{

		@Override
		public void startCycling() throws RemoteException
		{
			// A second start while riding throws instead of resetting the ride.
			if (mCycling)
				throw new IllegalStateException("service is already ridding");
			mCycling = true;
			mCyclingDuration = 0;
			mCyclingDistance = 0;
			mRecordId = System.currentTimeMillis();
			
			// The first point uses the last known position, which is still 0,0 if no fix has
			// arrived yet.
			ContentValues values = new ContentValues();
			values.put("lat", mCurrLatitude);
			values.put("lon", mCurrLongitude);
			values.put("track_id", mRecordId);
			values.put("timestamp", mRecordId);	
			getContentResolver().insert(Constants.Location.URI, values);
			
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my cycling timer");
			mWakeLock.acquire();
			mTimer = new Timer();
			// Ticks start immediately and then repeat every 1000 ms on the timer's own thread.
			mTimer.schedule(new TimerTick(), 0, 1000);
			// GPS drives speed until a new Pedsteal state broadcast arrives.
			mWatchPedstealConnect = false;
			
			Intent intent = new Intent("Talletia_i.Action.Cycling.Start");
			intent.putExtra("id", mRecordId);
			TalletiaCyclingService.this.sendBroadcast(intent);
			
			Intent it = new Intent(getApplicationContext(), CyclingActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent pi = PendingIntent.getActivity(TalletiaCyclingService.this, 0, it, 0);
			Notification nt = new Notification.Builder(TalletiaCyclingService.this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("曲奇单车")
					.setContentText("正在运行，点击此处查看详情")
					.setContentIntent(pi)
					.build();
			// This replaces any flags the builder set with the ongoing flag alone.
			nt.flags = Notification.FLAG_ONGOING_EVENT;
			startForeground(10000, nt);
		}

		@Override
		public void endCycling() throws RemoteException
		{

		}

		@Override
		public boolean checkCyclingState() throws RemoteException
		{
			// The broadcast carries everything a reopened screen needs, and the return value tells
			// the caller whether one was sent.
			if (mCycling)
			{
				Intent intent = new Intent("Talletia_i.Action.Cycling.Restart");
				intent.putExtra("id", mRecordId);
				intent.putExtra("pause", mCyclingPause);
				intent.putExtra("distance", mCyclingDistance);
				intent.putExtra("duration", mCyclingDuration);
				intent.putExtra("photos", mPhotoList);
				intent.putExtra("lat", mCurrLatitude);
				intent.putExtra("lon", mCurrLongitude);
				intent.putExtra("max_speed", mMaxSpeed);
				intent.putExtra("curr_speed", mCurrentSpeed);
				sendBroadcast(intent);
			}
			return mCycling;
		}

		@Override
		public void addPhoto(String path, long timestamp) throws RemoteException
		{
			PhotoModel model = new PhotoModel();
			model.path = path;
			model.timestamp = timestamp;
			// Photos accumulate for the service's lifetime, because startCycling does not clear
			// this list.
			mPhotoList.add(model);
		}
		
	};
	
	private class TimerTick extends TimerTask
	{
		@Override
		public void run()
		{
			// Only unpaused seconds count: 60 ticks with 10 of them paused give a duration of 50.
			if (!mCyclingPause)
			{
				mCyclingDuration++;
				Intent intent = new Intent("Talletia_i.Action.Cycling.Duration.Update");
				intent.putExtra("duration", mCyclingDuration);
				sendBroadcast(intent);
			}
		}
	}	
}
