/*
 * Binds to the watch connection service and asks it to synchronize cycling data as soon as the
 * binder arrives. Results come back as three broadcasts. A start broadcast either opens a percent
 * progress dialog or, when the size is zero, closes the screen. Data broadcasts advance the
 * dialog. An end broadcast carries the record list, which then fills the list view and reveals the
 * done button. Saving runs a background task that inserts each record through the content
 * resolver, then hands the list to the sync service and finishes. Cancelling the dialog asks the
 * binder to stop.
 */
package com.talletia.Talletia_i;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.model.UserInfoModel;
import com.talletia.service.TalletiaSyncService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchSynchronizeActivity extends BaseActivity implements View.OnClickListener,
			AdapterView.OnItemClickListener, DialogInterface.OnCancelListener  {

	/**
	 * Holds the records from the last end broadcast and stays null until then. getCount and
	 * onBackPressed both treat null as an empty list.
	 */
	private ArrayList<RecordModel> mSynchronizeList;
	private ListView mSynchronizeListView;
	private BaseAdapter mSynchronizeListAdapter;
	/**
	 * Set in onServiceConnected and cleared on disconnect, so onCancel checks it for null before
	 * use.
	 */
	private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;
	/**
	 * Non-null only while the sync progress dialog is showing. The end broadcast nulls it, so any
	 * later data broadcast leaves the UI alone.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_synchronize);

		initView();
		// The receiver is registered before the bind so that broadcasts caused by the request made
		// in onServiceConnected already have a listener.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Talletia_i.Action.Ble.Synchronize.Start");
		intentFilter.addAction("Talletia_i.Action.Ble.Synchronize.Data");
		intentFilter.addAction("Talletia_i.Action.Ble.Synchronize.End");
		registerReceiver(mReceiver, intentFilter);
		
		Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
		bindService(intent, mBleServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		unbindService(mBleServiceConnection);
	}

	private void initView() {
		setTitle(R.string.watch_setting_sync);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		
		mSynchronizeListView = (ListView) findViewById(R.id.activity_watch_synchronize_list);
		mSynchronizeListAdapter = new SynchronizeAdapter();
		mSynchronizeListView.setAdapter(mSynchronizeListAdapter);
		mSynchronizeListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			onBackPressed();
			break;
		case R.id.content_title_right_btn:
			saveRecordAndFinish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// With no synced records there is nothing to lose, so the screen closes at once. Otherwise
		// the user chooses between saving and discarding.
		if (mSynchronizeList == null || mSynchronizeList.size() == 0) {
			finish();
			return;
		}
		showSaveConfirmDialog();
	}

	private void showSaveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.watch_synchronize_save_confirm);
		// Discarding only finishes the screen. The records exist solely in mSynchronizeList until
		// saveRecordAndFinish inserts them.
		builder.setNegativeButton(R.string.save_discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setPositiveButton(R.string.save_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				saveRecordAndFinish();
			}
		});
		builder.create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The empty UserInfoModel is assigned to the list element itself, not to a copy, before
		// the record is parcelled into the preview intent.
		RecordModel record = mSynchronizeList.get(position);
		record.user = new UserInfoModel();
		Intent intent = new Intent(this, CyclingRecordDetailActivity.class);
		intent.setAction(CyclingRecordDetailActivity.ACTION_PREVIEW);
		intent.putExtra("data", record);

		if (record.track != null && record.track.size() > 0) {
			ArrayList<LatLng> list = new ArrayList<LatLng>();
			for (TrackModel track : record.track) {
				// Points whose latitude or longitude is exactly 0.0 are dropped; for example (0.0,
				// 12.5) is skipped. When the track is null or empty, no points extra is added.
				if (track.lat != 0.0 && track.lon != 0.0) {
					list.add(new LatLng(track.lat, track.lon));
				}
			}
			intent.putExtra("points", list);
		}
		startActivity(intent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mBinder != null) {
			mBinder.cancelSynchronize();
		}
		Toast.makeText(this, R.string.watch_synchronize_cancelled, Toast.LENGTH_SHORT).show();
		finish();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("Talletia_i.Action.Ble.Synchronize.Start".equals(action)) {
				// A missing size extra reads as 0 and takes the same path as an empty watch: a
				// toast, then finish.
				int size = intent.getIntExtra("size", 0);
				if (size > 0) {
					showProgressDialog();
				} else {
					Toast.makeText(context, R.string.watch_synchronize_empty, Toast.LENGTH_SHORT).show();
					finish();
				}
			} else if  ("Talletia_i.Action.Ble.Synchronize.Data".equals(action)) {
				if (mProgressDialog != null) {
					// Percent is applied directly because the dialog's maximum is 100.
					mProgressDialog.setProgress(intent.getIntExtra("percent", 0));
				}
			} else if ("Talletia_i.Action.Ble.Synchronize.End".equals(action)) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// The presence of the data extra separates success from failure. Without it the
				// screen shows a failure toast and closes.
				if (intent.hasExtra("data")) {
					// The right title button calls saveRecordAndFinish in onClick, so it becomes
					// visible and clickable only once there are records to save.
					ImageView doneBtn = (ImageView) findViewById(R.id.content_title_right_btn);
					doneBtn.setVisibility(View.VISIBLE);
					doneBtn.setOnClickListener(WatchSynchronizeActivity.this);
					mSynchronizeList = intent.getParcelableArrayListExtra("data");
					mSynchronizeListAdapter.notifyDataSetChanged();
					Toast.makeText(WatchSynchronizeActivity.this, R.string.watch_synchronize_succeeded, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(WatchSynchronizeActivity.this, R.string.watch_synchronize_failed, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};

	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.do_synchronization);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// Touches outside the dialog are ignored, which leaves the cancel path through onCancel as
		// the only way to dismiss it early.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.show();
	}

	private class SynchronizeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns zero rows while the list is null, so the adapter can be attached in initView
			// before any data arrives.
			return mSynchronizeList == null ? 0 : mSynchronizeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			RecordModel record = mSynchronizeList.get(position);

			// A new row gets a ViewHolder that stores itself as the view's tag. A recycled row
			// reads that tag back instead of looking up its views again.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_watch_synchronize_record, parent, false);
				vh = new ViewHolder(convertView);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Distance is divided by 1000 as a float; for example 12345 becomes 12.345.
			vh.distance.setText(getString(R.string.distance_value, (float) record.distance / 1000));
			// Duration picks one unit. Below 60 the raw value is used. Below 3600 it shows whole
			// minutes, so 150 gives 2. Otherwise it shows fractional hours, so 5400 gives 1.5.
			if (record.duration < 60) {
				vh.duration.setText(getResources().getQuantityString(R.plurals.duration_second_value, record.duration, record.duration));
			} else if (record.duration < 3600) {
				vh.duration.setText(getResources().getQuantityString(R.plurals.duration_minute_value, record.duration / 60, record.duration / 60));
			} else {
				vh.duration.setText(getString(R.string.duration_hour_value, (float) record.duration / 3600));
			}
			vh.timestamp.setText(Tools.formatTime(record.timestamp));
			return convertView;
		}
	}

	private static class ViewHolder {
		final TextView distance;
		final TextView duration;
		final TextView timestamp;

		private ViewHolder(View parent) {
			distance = (TextView) parent.findViewById(R.id.item_watch_synchronize_record_distance);
			duration = (TextView) parent.findViewById(R.id.item_watch_synchronize_record_duration);
			timestamp = (TextView) parent.findViewById(R.id.item_watch_synchronize_record_timestamp);
			parent.setTag(this);
		}
	}

	private void saveRecordAndFinish() {
		// Inserts run off the UI thread, and onPostExecute handles the sync hand-off and
		// finishing.
		new SynchronizeTask().execute();
	}

	private class SynchronizeTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.do_save);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// One ContentValues object is reused and cleared for each record, so no column carries
			// over from the previous record. Each track becomes a JSON array of lat, lon and speed
			// objects, and an empty track becomes "[]".
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			int uid = SharedPreferencesTools.getMyUid(WatchSynchronizeActivity.this);
			for (RecordModel record : mSynchronizeList) {
				values.clear();
				JSONArray array = new JSONArray();
				if (record.track != null && record.track.size() > 0) {
					for (TrackModel track : record.track) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("lat", track.lat);
							obj.put("lon", track.lon);
							obj.put("speed", track.speed);
							array.put(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// the record timestamp doubles as its id
				values.put("id", record.timestamp);
				// Every saved row is tagged with the local type, the upload status and the watch
				// data source constants.
				values.put("type", Constants.TALLETIA_TYPE_LOCAL);
				values.put("uid", uid);
				values.put("distance", record.distance);
				values.put("duration", record.duration);
				values.put("max_speed", record.maxSpeed);
				values.put("title", record.title);
				values.put("description", record.description);
				values.put("timestamp", record.timestamp);
				values.put("timestamp2", record.timestamp2);
				values.put("status", Constants.TALLETIA_STATUS_UPLOAD);
				values.put("track", array.toString());
				values.put("data_from", Constants.TALLETIA_FROM_WATCH);

				// One insert per record. The returned URI is ignored, and doInBackground returns
				// null.
				cr.insert(Constants.Track.URI, values);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();
			int uid = SharedPreferencesTools.getMyUid(WatchSynchronizeActivity.this);
			// When the stored uid is -1, the records stay only in the local insert and the sync
			// service is not started.
			if (uid != -1) {
				Intent intent = new Intent(WatchSynchronizeActivity.this, TalletiaSyncService.class);
				intent.setAction("Talletia_i.Action.Watch.Record.Sync");
				intent.putExtra("records", mSynchronizeList);
				startService(intent);
			}
			finish();
		}

	}

	private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The request is sent as soon as the binder arrives, so every fresh bind of this
			// screen starts a new synchronization.
			mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
			mBinder.requestSynchronizeCyclingData();
		}
	};
}
