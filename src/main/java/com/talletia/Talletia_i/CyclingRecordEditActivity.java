/*
 * Lets the user create or edit a cycling record: a route map, city, distance, duration, title,
 * description and a list of photos, each with a timestamp and a description. initData chooses the
 * data source from the intent action. A new record reads its points from the location table. A
 * local record being edited reads its photos and its stored track JSON. A remote record being
 * edited is fetched over the network and filled in by postResult. Saving needs a logged-in uid,
 * which may mean a login screen first; it then writes track and photo rows through the content
 * resolver, starts the sync service with the record id and finishes.
 */
package com.talletia.Talletia_i;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetTrackDetailRequest;
import com.talletia.service.TalletiaSyncService;
import com.talletia.tools.ImageTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.wheel.DateTimeWheelView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyclingRecordEditActivity extends MapActivity implements
		View.OnClickListener, NetworkClient {
	private static final String TAG = "CyclingRecordEditActivity";
	/**
	 * Request codes for startActivityForResult. onActivityResult tests the login code first, so
	 * that branch runs whatever the result code is.
	 */
	private static final int REQUEST_CODE_LOGIN = 0;
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
	private static final int REQUEST_CODE_IMAGE_CONTENT = 2;
	/**
	 * Passed to GetTrackDetailRequest so the reply reaching postResult can be matched to this
	 * request.
	 */
	private static final int NETWORK_REQUEST_CODE_GET_TRACK_DETAIL = 100;

	/**
	 * Set from the intent action. It decides how data loads and whether save creates or updates.
	 * It also decides how removed photos are handled: edit mode leaves a null slot in photoList,
	 * and create mode removes the entry.
	 */
	private boolean mIsEditAction = false;
	private RecordModel mRecordModel;
	/**
	 * Route points shown on the map. They stay null when an edited record has no usable stored or
	 * fetched track, and updateTrack skips drawing in that case.
	 */
	private ArrayList<LatLng> mPoints;
	/**
	 * Snapshot of the photos as loaded in edit mode. updateRecord compares it index by index with
	 * mRecordModel.photoList to pick each photo row's status. It is null in create mode.
	 */
	private ArrayList<PhotoModel> mSourceList;

	private ListView mPhotoListView;
	private PhotoAdapter mPhotoAdapter;
	private TextView mCityView;
	private TextView mDistanceView;
	private TextView mDurationView;
	private EditText mTitleEdit;
	private EditText mDescriptionEdit;

	/**
	 * Adapter index (list position minus the header row) of the photo row last tapped for the
	 * photo menu. updatePhoto and showSelectPhotoDialog read it.
	 */
	private int mCurrSelectedPosition;
	/**
	 * File the camera was told to write to. It is set before the capture intent starts and cleared
	 * once the result has been applied.
	 */
	private String mCurImagePath;

	private final SimpleDateFormat mFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.getDefault());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling_record_edit);

		initData();
		initView(savedInstanceState);
		updateUI();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		Intent intent = getIntent();
		mIsEditAction = "Talletia_i.Action.Track.Edit".equals(intent
				.getAction());

		// Every branch below reads mRecordModel, so the caller must put the record under the
		// "data" extra.
		mRecordModel = intent.getParcelableExtra("data");
		if (mIsEditAction) {
			ContentResolver resolver = getContentResolver();
			// Non-local records load asynchronously. Until postResult runs, mSourceList and
			// mPoints stay null and the screen shows the intent's record.
			if (mRecordModel.type != Constants.TALLETIA_TYPE_LOCAL) {
				getRecordDetailByNetwork();
			} else {
				// Loads the photos of this track that do not have the delete status. Each row
				// builds two separate PhotoModel objects, so edits to photoList leave mSourceList
				// as it was loaded.
				Cursor cur = resolver.query(Constants.Photo.URI, null,
						"track_id=? and status!=?",
						new String[] {
								String.valueOf(mRecordModel.id),
								String.valueOf(Constants.TALLETIA_STATUS_DELETE) },
						null);
				mSourceList = new ArrayList<PhotoModel>();
				mRecordModel.photoList = new ArrayList<PhotoModel>();
				if (cur != null) {
					while (cur.moveToNext()) {
						mSourceList.add(new PhotoModel(cur));
						mRecordModel.photoList.add(new PhotoModel(cur));
					}
					cur.close();
				}

				// The track column holds a JSON array of point objects; only the first matching
				// row is read.
				cur = resolver.query(Constants.Track.URI,
						new String[] { "track" },
						"id=?",
						new String[] { String.valueOf(mRecordModel.id) }, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						String strData = cur.getString(0);
						try {
							JSONArray array = new JSONArray(strData);
							if (array.length() > 0) {
								if (mPoints == null) {
									mPoints = new ArrayList<LatLng>();
								}

								JSONObject obj;
								TrackModel model;
								int size = array.length();
								for (int i = 0; i < size; i++) {
									obj = array.getJSONObject(i);
									model = new TrackModel(obj);
									// A point is dropped when either coordinate is exactly 0. For
									// example, (0, 12.5) is skipped just as (0, 0) is.
									if (model.lat != 0 && model.lon != 0) {
										mPoints.add(new LatLng(model.lat,
												model.lon));
									}
								}
							}
						} catch (JSONException e) {
							// If the JSON cannot be parsed, mPoints keeps whatever was added
							// before the error (or stays null), and updateTrack draws only what is
							// there.
							e.printStackTrace();
						}
					}
					cur.close();
				}
			}
		} else {
			// A new record takes its route from the location rows for this track id, in cursor
			// order. No zero-coordinate filtering is done on this path.
			mPoints = new ArrayList<LatLng>();
			Cursor cur = getContentResolver().query(
					Constants.Location.URI,
					null,
					"track_Id=?",
					new String[] { String.valueOf(mRecordModel.id) }, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					mPoints.add(new LatLng(cur.getDouble(Constants.Location.LocationColumns.LAT_INDEX), cur.getDouble(Constants.Location.LocationColumns.LON_INDEX)));
				}
				cur.close();
			}
		}
	}

	/**
	 * The header (map and summary fields) is added before setAdapter. Every list position is
	 * therefore one higher than the adapter index, which is why the click handlers subtract 1.
	 */
	private void initView(Bundle savedInstanceState) {
		TextView title = (TextView) findViewById(R.id.content_title);
		if (!mIsEditAction) {
			title.setText(R.string.title_create_record);
		} else {
			title.setText(R.string.title_edit_record);
		}
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		ImageView right = (ImageView) findViewById(R.id.content_title_right_btn);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(this);

		mPhotoListView = (ListView) findViewById(R.id.activity_cycling_record_edit_photo_list);
		View headerView = getLayoutInflater().inflate(
				R.layout.layout_cycling_record_edit_header, mPhotoListView,
				false);
		mCityView = (TextView) headerView
				.findViewById(R.id.layout_cycling_record_edit_header_city);
		mDistanceView = (TextView) headerView
				.findViewById(R.id.layout_cycling_record_edit_header_distance);
		mDurationView = (TextView) headerView
				.findViewById(R.id.layout_cycling_record_edit_header_duration);
		mTitleEdit = (EditText) headerView
				.findViewById(R.id.layout_cycling_record_edit_header_title);
		mDescriptionEdit = (EditText) headerView
				.findViewById(R.id.layout_cycling_record_edit_header_description);

		mPhotoListView.addHeaderView(headerView);

		MapFragment fragment = (MapFragment) getFragmentManager()
				.findFragmentById(
						R.id.layout_cycling_record_edit_header_map);
		// The map arrives later through onMapReady, which draws the track if the points are
		// already loaded.
		fragment.getMapAsync(this);
		// Fills the map size fields inherited from MapActivity: the width is the display width and
		// the height comes from a dimension resource.
		mMapWidth = getWindowManager().getDefaultDisplay().getWidth();
		mMapHeight = (int) getResources().getDimension(
				R.dimen.google_map_height);

		View footerView = getLayoutInflater().inflate(
				R.layout.layout_cycling_record_edit_footer, mPhotoListView,
				false);
		footerView.findViewById(
				R.id.layout_cycling_record_edit_footer_preview_btn)
				.setOnClickListener(this);

		mPhotoListView.addFooterView(footerView);
		mPhotoAdapter = new PhotoAdapter();
		mPhotoListView.setAdapter(mPhotoAdapter);
	}

	/**
	 * For a remote edit this runs twice: once in onCreate with the intent's record and again from
	 * postResult with the fetched one.
	 */
	private void updateUI() {
		updateTrack();

		if (mRecordModel.city == null || mRecordModel.city.length() == 0) {
			mCityView.setText(R.string.unknown_city);
		} else {
			mCityView.setText(mRecordModel.city);
		}

		// Divides distance by 1000 and shows one decimal; for example, 12345 becomes "12.3km".
		String str = String.format(Locale.getDefault(), "%.1fkm",
				mRecordModel.distance / 1000f);
		mDistanceView.setText(str);

		// Divides duration by 3600; for example, 5400 becomes "1.5h".
		str = String.format(Locale.getDefault(), "%.1fh", mRecordModel.duration
				/ 3600f);
		mDurationView.setText(str);

		mTitleEdit.setText(mRecordModel.title);
		mDescriptionEdit.setText(mRecordModel.description);
		mPhotoAdapter.notifyDataSetChanged();
	}

	/**
	 * Draws only when points exist and the map is ready. Because it is called from both updateUI
	 * and onMapReady, whichever of the two runs last draws the route.
	 */
	private void updateTrack() {
		if (mPoints != null && mPoints.size() > 0 && mMapReady) {
			CameraUpdate update = calcRecordBounds(mPoints, 16f);
			// When calcRecordBounds returns null, the camera stays where it was and the route is
			// still drawn.
			if (update != null) {
				mGoogleMap.moveCamera(update);
			}

			// Clearing first removes the earlier polyline and markers, so a second call does not
			// stack overlays.
			mGoogleMap.clear();
			PolylineOptions options = new PolylineOptions();
			options.addAll(mPoints);
			options.width(9f);
			options.color(Color.BLUE);
			mGoogleMap.addPolyline(options);

			// The start marker goes on the first point and the end marker on the last; a
			// single-point route puts both in the same place.
			MarkerOptions marker = new MarkerOptions();
			marker.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_cycling_record_start_location));
			marker.position(mPoints.get(0));
			mGoogleMap.addMarker(marker);

			marker = new MarkerOptions();
			marker.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_cycling_record_end_location));
			marker.position(mPoints.get(mPoints.size() - 1));
			mGoogleMap.addMarker(marker);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the login screen returns, the record is written whatever the result, but the sync
		// service starts only on RESULT_OK. The screen finishes in both cases.
		if (requestCode == REQUEST_CODE_LOGIN) {
			if (!mIsEditAction) {
				createRecord();
			} else {
				updateRecord();
			}

			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, TalletiaSyncService.class);
				intent.setAction("Talletia_i.Action.Record.Sync");
				intent.putExtra("id", mRecordModel.id);
				startService(intent);
			}
			finish();
		} else if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
				// 将保存在本地的图片显示到控件上
				updatePhoto(mCurImagePath);
				mCurImagePath = null;
			} else if (requestCode == REQUEST_CODE_IMAGE_CONTENT) {
				// The picker's URI is turned into a file path; a null or empty path leaves the row
				// unchanged.
				Uri uri = data.getData();
				String path = ImageTools.getPhotoPathFromUri(this, uri);
				MyLog.d("talletia", "find file path " + path);
				if (path != null && path.length() > 0) {
					updatePhoto(path);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		showSaveConfirmDialog();
	}

	private void showSaveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_save_confirm);
		// Both buttons delete this track's location rows. Discard then finishes. Save calls
		// saveRecord, which works from the points already held in mPoints, so createRecord can
		// still serialize them after the delete.
		builder.setNegativeButton(R.string.save_discard,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getContentResolver().delete(
								Constants.Location.URI,
								"track_id=?",
								new String[] { String
										.valueOf(mRecordModel.id) });
						finish();
					}
				});
		builder.setPositiveButton(R.string.save_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						getContentResolver().delete(
								Constants.Location.URI,
								"track_id=?",
								new String[] { String
										.valueOf(mRecordModel.id) });

						saveRecord();
					}
				});
		builder.create().show();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The flag and the map reference are set before updateTrack, which checks both. Zoom,
		// rotate and scroll gestures are disabled.
		mMapReady = true;
		mGoogleMap = map;
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(false);
		updateTrack();
	}

	@Override
	public void onClick(View v) {
		// The photo row widgets share this listener with the title bar and the footer.
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			onBackPressed();
			break;

		case R.id.content_title_right_btn:
			// Hides the keyboard before saving so it does not stay up while the screen finishes.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			saveRecord();
			break;

		case R.id.item_cycling_record_edit_photo:
			// The list position counts the header as 0, so position p maps to adapter index p - 1.
			// Position 0 and INVALID_POSITION (-1) are ignored.
			int position = getClickPositionByView(v);
			if (position > 0) {
				mCurrSelectedPosition = position - 1;
				showSelectPhotoDialog();
			}
			MyLog.d("talletia", "on click at " + position);
			break;

		case R.id.item_cycling_record_edit_photo_timestamp:
			position = getClickPositionByView(v);
			if (position > 0) {
				// The timestamp and description dialogs take the raw list position and subtract 1
				// themselves.
				showDateTimeWheelDialog(position);
			}
			break;

		case R.id.item_cycling_record_edit_photo_description:
			position = getClickPositionByView(v);
			if (position > 0) {
				showDescriptionEditDialog(position);
			}
			break;

		case R.id.layout_cycling_record_edit_footer_preview_btn:
			// Copies the unsaved, untrimmed text into the model so the preview shows the current
			// edits together with the points.
			mRecordModel.title = mTitleEdit.getText().toString();
			mRecordModel.description = mDescriptionEdit.getText().toString();

			Intent intent = new Intent(this, CyclingRecordDetailActivity.class);
			intent.setAction(CyclingRecordDetailActivity.ACTION_PREVIEW);
			intent.putExtra("data", mRecordModel);
			intent.putExtra("points", mPoints);
			startActivity(intent);
			break;
		}
	}

	// 保存记录
	private void saveRecord() {
		// The cover is reset on each save, then set to the first non-null photo that has a
		// non-null path. Null edit-mode slots are skipped.
		mRecordModel.cover = "";
		mRecordModel.title = mTitleEdit.getText().toString().trim();
		// A title that is empty after trimming shows a toast, writes nothing and leaves the screen
		// open.
		if (mRecordModel.title.length() == 0) {
			Toast.makeText(this, R.string.title_empty, Toast.LENGTH_SHORT)
					.show();
		} else {
			mRecordModel.description = mDescriptionEdit.getText().toString()
					.trim();

			// 从photoList中查找出一个有效的url作为封面
			PhotoModel model = null;
			if (mRecordModel.photoList != null
					&& mRecordModel.photoList.size() > 0) {
				for (Iterator<PhotoModel> iterator = mRecordModel.photoList
						.iterator(); iterator.hasNext();) {
					model = iterator.next();
					if (model != null && model.path != null) {
						mRecordModel.cover = model.path;
						break;
					}
				}
			}

			// A uid of -1 means no user is logged in. The write is then deferred to
			// onActivityResult under REQUEST_CODE_LOGIN. Otherwise the write, the sync start and
			// finish happen here.
			if (SharedPreferencesTools.getMyUid(this) == -1) {
				Intent i = new Intent(this, LoginActivity.class);
				i.putExtra("from", "edit");
				startActivityForResult(i, REQUEST_CODE_LOGIN);
			} else {
				if (!mIsEditAction) {
					createRecord();
				} else {
					updateRecord();
				}
				Intent intent = new Intent(this, TalletiaSyncService.class);
				intent.setAction("Talletia_i.Action.Record.Sync");
				intent.putExtra("id", mRecordModel.id);
				startService(intent);

				finish();
			}
		}
	}

	// 第一次保存创建的脚印
	private void createRecord() {
		// Inserts one track row with the upload status, then one photo row per photoList entry.
		// Create mode removes photos instead of leaving null slots, so each entry read here is
		// non-null.
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();

		JSONArray array = new JSONArray();
		if (mPoints != null && mPoints.size() > 0) {
			JSONObject obj;
			LatLng latLng;
			int size = mPoints.size();
			for (int i = 0; i < size; i++) {
				obj = new JSONObject();
				latLng = mPoints.get(i);
				try {
					// Each point becomes a {lon, lat} object; for example, (31.2, 121.5) is stored
					// as {"lon":121.5,"lat":31.2}. put throws only for NaN or infinite values,
					// which leaves that object partial.
					obj.put("lon", latLng.longitude);
					obj.put("lat", latLng.latitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(obj);
			}
		}

		values.put("id", mRecordModel.id);
		values.put("type", Constants.TALLETIA_TYPE_LOCAL);
		values.put("uid", SharedPreferencesTools.getMyUid(this));
		values.put("distance", mRecordModel.distance);
		values.put("duration", mRecordModel.duration);
		values.put("max_speed", mRecordModel.maxSpeed);
		values.put("province", mRecordModel.province);
		values.put("city", mRecordModel.city);
		values.put("title", mRecordModel.title);
		values.put("description", mRecordModel.description);
		values.put("cover", mRecordModel.cover);
		values.put("timestamp", mRecordModel.timestamp);
		// mRecordModel.user must be non-null here.
		values.put("username", mRecordModel.user.name);
		values.put("status", Constants.TALLETIA_STATUS_UPLOAD);
		values.put("track", array.toString());
		values.put("data_from", Constants.TALLETIA_FROM_ANDROID);
		values.put("max_speed", mRecordModel.maxSpeed);
		values.put("timestamp2", mRecordModel.timestamp2);

		resolver.insert(Constants.Track.URI, values);

		if (mRecordModel.photoList != null) {
			int size = mRecordModel.photoList.size();
			PhotoModel model;
			for (int i = 0; i < size; i++) {
				model = mRecordModel.photoList.get(i);

				values.clear();
				values.put("id", model.id);
				values.put("track_id", mRecordModel.id);
				values.put("lat", model.lat);
				values.put("lon", model.lon);
				values.put("url", model.path);
				values.put("description", model.description);
				values.put("timestamp", model.timestamp);
				values.put("status", Constants.TALLETIA_STATUS_UPLOAD);
				resolver.insert(Constants.Photo.URI, values);
			}
		}
	}

	// 再次编辑保存脚印
	private void updateRecord() {
		// If _id is not -1, the track already has a local row and only the title, description and
		// cover are updated. Otherwise a full row is inserted with the update status, with its
		// JSON built from mRecordModel.track (the fetched track) rather than from mPoints.
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();

		if (mRecordModel._id != -1) {
			values.put("title", mRecordModel.title);
			values.put("description", mRecordModel.description);
			values.put("cover", mRecordModel.cover);

			resolver.update(Constants.Track.URI, values, "id=?",
					new String[] { String.valueOf(mRecordModel.id) });
		} else {
			JSONArray array = new JSONArray();

			if (mRecordModel.track != null && mRecordModel.track.size() > 0) {
				int size = mRecordModel.track.size();
				for (int i = 0; i < size; i++) {
					JSONObject obj = new JSONObject();
					TrackModel model = mRecordModel.track.get(i);
					try {
						obj.put("lon", model.lon);
						obj.put("lat", model.lat);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					array.put(obj);
				}
			}

			values.put("id", mRecordModel.id);
			values.put("type", Constants.TALLETIA_TYPE_LOCAL);
			values.put("uid",
					SharedPreferencesTools.getMyUid(this));
			values.put("distance", mRecordModel.distance);
			values.put("duration", mRecordModel.duration);
			values.put("max_speed", mRecordModel.maxSpeed);
			values.put("province", mRecordModel.province);
			values.put("city", mRecordModel.city);
			values.put("title", mRecordModel.title);
			values.put("description", mRecordModel.description);
			values.put("cover", mRecordModel.cover);
			values.put("timestamp", mRecordModel.timestamp);
			values.put("username", mRecordModel.user.name);
			values.put("status", Constants.TALLETIA_STATUS_UPDATE);
			values.put("track", array.toString());
			resolver.insert(Constants.Track.URI, values);
		}

		String where = "track_id=?";
		String[] selectionArgs = new String[] { String.valueOf(mRecordModel.id) };
		// Deletes every photo row of the track, then rebuilds them. The rebuild pairs index i of
		// mSourceList with index i of photoList. The pairing holds because edit mode nulls removed
		// photos in place and appends new ones at the end.
		resolver.delete(Constants.Photo.URI, where, selectionArgs);

		// Walks up to the longer of the two lists, so photos added beyond the snapshot are still
		// reached.
		int size = getPhotoCount();

		PhotoModel srcModel, model;
		for (int i = 0; i < size; i++) {
			srcModel = model = null;
			values.clear();

			if (mSourceList != null && mSourceList.size() > i) {
				srcModel = mSourceList.get(i);
			}

			if (mRecordModel.photoList != null
					&& mRecordModel.photoList.size() > i) {
				model = mRecordModel.photoList.get(i);
			}

			// No loaded photo at this index means a new photo. It is inserted with id -1 and the
			// upload status.
			if (srcModel == null) {
				if (model != null) {
					values.put("id", -1);
					values.put("track_id", mRecordModel.id);
					values.put("lat", model.lat);
					values.put("lon", model.lon);
					values.put("url", model.path);
					values.put("description", model.description);
					values.put("timestamp", model.timestamp);
					values.put("status", Constants.TALLETIA_STATUS_UPLOAD);
					resolver.insert(Constants.Photo.URI, values);
				}
			} else {
				if (model == null) {
					// A removed photo that has a real id is kept as a row with only its id,
					// track_id and the delete status, so the deletion can be synced. A removed
					// photo with id -1 is simply dropped.
					if (srcModel.id != -1) {
						values.put("id", srcModel.id);
						values.put("track_id", mRecordModel.id);
						values.put("status", Constants.TALLETIA_STATUS_DELETE);
						resolver.insert(Constants.Photo.URI, values);
					}
				} else {
					// An unchanged photo (by PhotoModel.equals) keeps the status it had when
					// loaded.
					if (srcModel.equals(model)) {
						values.put("id", model.id);
						values.put("track_id", mRecordModel.id);
						values.put("lat", model.lat);
						values.put("lon", model.lon);
						values.put("url", model.path);
						values.put("description", model.description);
						values.put("timestamp", model.timestamp);
						values.put("status", model.status);
						resolver.insert(Constants.Photo.URI, values);
					} else {
						values.put("id", model.id);
						values.put("track_id", mRecordModel.id);
						values.put("lat", model.lat);
						values.put("lon", model.lon);
						values.put("url", model.path);
						values.put("description", model.description);
						values.put("timestamp", model.timestamp);

						// The status is the update-photo status when the path changed, including
						// null to non-null; otherwise it is the plain update status. For example,
						// "a.jpg" to "b.jpg" gives update-photo, and null to null with a new
						// description gives update.
						if (srcModel.path == null) {
							if (model.path != null) {
								values.put("status", Constants.TALLETIA_STATUS_UPDATE_PHOTO);
							} else {
								values.put("status", Constants.TALLETIA_STATUS_UPDATE);
							}
						} else {
							if (srcModel.path.equals(model.path)) {
								values.put("status", Constants.TALLETIA_STATUS_UPDATE);
							} else {
								values.put("status", Constants.TALLETIA_STATUS_UPDATE_PHOTO);
							}
						}
						resolver.insert(Constants.Photo.URI, values);
					}
				}
			}
		}
	}

	/**
	 * If the selected row holds a photo, only its path is replaced. For the trailing add row
	 * getItem returns null, so a new photo stamped with the current time is appended to the end of
	 * photoList.
	 */
	private void updatePhoto(String path) {
		PhotoModel photo = (PhotoModel) mPhotoAdapter
				.getItem(mCurrSelectedPosition);
		if (photo != null) {
			photo.path = path;
		} else {
			photo = new PhotoModel();
			photo.timestamp = System.currentTimeMillis();
			photo.path = path;
			mRecordModel.photoList.add(photo);
		}
		mPhotoAdapter.notifyDataSetChanged();
	}

	private int getPhotoCount() {
		// Example: 3 loaded photos and 4 current slots gives 4 iterations in updateRecord.
		int size0 = (mSourceList == null ? 0 : mSourceList.size());
		int size1 = (mRecordModel.photoList == null ? 0
				: mRecordModel.photoList.size());
		return Math.max(size0, size1);
	}

	private int getClickPositionByView(View v) {
		// The clicked widgets are direct children of the row view, so the row's position is looked
		// up. The result still counts the header row.
		return mPhotoListView.getPositionForView((View) v.getParent());
	}

	/**
	 * Stored as the row's tag so recycled rows reuse the view lookups.
	 */
	private static class ViewHolder {
		private final UrlImageView photo;
		private final TextView timestamp;
		private final TextView description;

		private ViewHolder(View parent) {
			photo = (UrlImageView) parent
					.findViewById(R.id.item_cycling_record_edit_photo);
			timestamp = (TextView) parent
					.findViewById(R.id.item_cycling_record_edit_photo_timestamp);
			description = (TextView) parent
					.findViewById(R.id.item_cycling_record_edit_photo_description);

			parent.setTag(this);
		}
	}

	private void showSelectPhotoDialog() {
		String[] stringArray;
		final PhotoModel photo = (PhotoModel) mPhotoAdapter
				.getItem(mCurrSelectedPosition);
		// Which option list appears depends on whether the photo has an image path. Option 2
		// dereferences photo, so it is reached only when the delete list (non-null photo) was
		// shown.
		if (photo != null && photo.path != null && photo.path.length() > 0) {
			stringArray = getResources().getStringArray(
					R.array.select_photo_delete_array);
		} else {
			stringArray = getResources().getStringArray(
					R.array.select_photo_array);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cycling_photo_edit_add_photo);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, stringArray);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The output path is kept in a field because the capture result is read from
					// that file, not from the returned intent.
					File imageFile = ImageTools.generateRandomCameraPath();
					mCurImagePath = imageFile.toString();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(imageFile));
					startActivityForResult(
							intent,
							REQUEST_CODE_IMAGE_CAPTURE);
				} else if (which == 1) {
					Intent intent = new Intent(
							Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(
							intent,
							REQUEST_CODE_IMAGE_CONTENT);
				} else if (which == 2) {
					// A photo with no description is dropped entirely: nulled in edit mode to keep
					// updateRecord's index pairing, removed in create mode. A photo with a
					// description keeps its row and loses only its image path.
					if (photo.description == null
							|| photo.description.length() <= 0) {
						if (mIsEditAction) {
							int index = mRecordModel.photoList
									.indexOf(photo);
							if (index >= 0) {
								mRecordModel.photoList.set(index,
										null);
							}
						} else {
							mRecordModel.photoList.remove(photo);
						}
					} else {
						photo.path = null;
					}
					mPhotoAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.create().show();
	}

	private void showDescriptionEditDialog(int position) {
		// A null item is the add row. A new photo is then built and added to photoList only if a
		// non-empty description is confirmed.
		PhotoModel photo = (PhotoModel) mPhotoAdapter.getItem(position - 1);
		final boolean addAction = (photo == null);
		if (photo == null) {
			photo = new PhotoModel();
		}

		if (addAction) {
			photo.timestamp = System.currentTimeMillis();
		}

		View content = getLayoutInflater().inflate(
				R.layout.dialog_record_description_edit, null);
		final EditText desc = (EditText) content
				.findViewById(R.id.dialog_record_description_edit);
		desc.setText(photo.description);
		if (photo.description != null && photo.description.length() > 0) {
			desc.setSelection(photo.description.length());
		}

		final PhotoModel photo2 = photo;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cycling_record_description_edit_title);
		builder.setView(content);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String description = desc.getText()
								.toString().trim();
						if (description.length() == 0) {
							// An empty description on an existing photo removes the photo if it
							// has no image path, in the same way as the photo menu. If it has a
							// path, only the description is cleared.
							if (!addAction) {
								if (photo2.path == null) {
									if (mIsEditAction) {
										int index = mRecordModel.photoList
												.indexOf(photo2);
										if (index >= 0) {
											mRecordModel.photoList.set(
													index, null);
										}
									} else {
										mRecordModel.photoList
												.remove(photo2);
									}
								} else {
									photo2.description = null;
								}
							}
						} else {
							photo2.description = description;
							if (addAction) {
								mRecordModel.photoList.add(photo2);
							}
						}
						mPhotoAdapter.notifyDataSetChanged();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								desc.getWindowToken(), 0);
					}
				});
		builder.create().show();
		// Requests the keyboard 200 ms after show(), focusing the description field.
		desc.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(desc, 0);
			}
		}, 200);
	}

	/**
	 * Only existing photos get the date wheel; a tap on the add row does nothing. The value is
	 * stored back in milliseconds, the same unit the row's Date formatting reads.
	 */
	private void showDateTimeWheelDialog(int position) {
		final PhotoModel photo = (PhotoModel) mPhotoAdapter
				.getItem(position - 1);
		if (photo != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.cycling_record_photo_timestamp_edit_title);
			final DateTimeWheelView layout = (DateTimeWheelView) getLayoutInflater()
					.inflate(R.layout.layout_date_time_wheel_dialog, null);
			layout.setTime(photo.timestamp);
			builder.setView(layout);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					photo.timestamp = layout.getTime();
					mPhotoAdapter.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Row count is the number of non-null photos plus one trailing add row, for which getItem
	 * returns null.
	 */
	private class PhotoAdapter extends BaseAdapter {
		private final int MAX_PHOTO_SIZE;

		private PhotoAdapter() {
			int size = (int) getResources().getDimension(
					R.dimen.cycling_record_edit_photo_width);
			// Squares the photo width in pixels and multiplies by 4; for example, 120 px gives
			// 57600. The result is the size limit passed to setImagePath.
			MAX_PHOTO_SIZE = size * size * 4;
		}

		@Override
		public int getCount() {
			// Example: an edit-mode list [p1, null, p2] gives 3 rows: p1, p2 and the add row.
			int size = 1;
			if (!mIsEditAction) {
				size = (mRecordModel == null
						|| mRecordModel.photoList == null ? 1
						: mRecordModel.photoList.size() + 1);
			} else {
				if (mRecordModel == null
						|| mRecordModel.photoList == null
						|| mRecordModel.photoList.size() == 0) {
					size = 1;
				} else {
					int count = 0;
					for (PhotoModel model : mRecordModel.photoList) {
						if (model != null) {
							count++;
						}
					}
					size = count + 1;
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			PhotoModel model = null;
			ArrayList<PhotoModel> list = mRecordModel.photoList;
			if (list != null) {
				if (!mIsEditAction) {
					// In create mode there are no null slots, so index equals position, and
					// position == size is the add row.
					if (mRecordModel.photoList.size() != position) {
						model = mRecordModel.photoList.get(position);
					}
				} else {
					// Skip removed (null) entries while counting positions
					int count = 0;
					int size = mRecordModel.photoList.size();
					// Example: with [p1, null, p2], position 1 returns p2 and position 2 falls
					// through to null, the add row.
					for (int i = 0; i < size; i++) {
						PhotoModel photo = mRecordModel.photoList.get(i);
						if (photo != null) {
							if (count == position) {
								return photo;
							}
							count++;
						}
					}
				}
			}
			return model;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Listeners and the holder are set only when a row is inflated; a recycled row keeps
			// both.
			if (convertView == null) {
				convertView = getLayoutInflater()
						.inflate(R.layout.item_cycling_record_edit_photo,
								parent, false);
				holder = new ViewHolder(convertView);
				holder.photo.setOnClickListener(CyclingRecordEditActivity.this);
				holder.description.setOnClickListener(CyclingRecordEditActivity.this);
				holder.timestamp.setOnClickListener(CyclingRecordEditActivity.this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PhotoModel model = (PhotoModel) getItem(position);
			// The add row shows an empty description, the current time and the add icon.
			if (model == null) {
				holder.description.setText("");
				holder.timestamp.setText(mFormatter.format(new Date(System
						.currentTimeMillis())));
				holder.photo.setImageResource(R.drawable.ico_record_edit_add);
			} else {
				holder.description.setText(model.description);
				holder.timestamp.setText(mFormatter.format(new Date(
						model.timestamp)));
				if (model.path == null || model.path.length() <= 0) {
					holder.photo.setImageResource(R.drawable.ico_record_edit_add);
				} else {
					holder.photo
							.setImagePath(
									model.path,
									R.drawable.ico_record_edit_add,
									MAX_PHOTO_SIZE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Called from initData. Without a connection the screen finishes at once. Otherwise a progress
	 * dialog stays up until postResult.
	 */
	private void getRecordDetailByNetwork() {
		boolean connected;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		connected = Tools.getConnectNetState(cm);
		if (connected) {
			showProgressDialog(R.string.getting_record_detail);
			GetTrackDetailRequest request = new GetTrackDetailRequest(this,
					NETWORK_REQUEST_CODE_GET_TRACK_DETAIL);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id);
			request.execute();
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();

		if (resultCode == 0) {
			mRecordModel = (RecordModel) resultData;
			mSourceList = new ArrayList<PhotoModel>();
			ArrayList<PhotoModel> list = mRecordModel.photoList;
			if (list != null) {
				if (list.size() > 0) {
					int size = list.size();
					for(int i = 0; i < size; i++) {
						mSourceList.add(new PhotoModel(list.get(i)));
					}
				}
			}

			// With no fetched track, mPoints keeps its earlier value and the map is left undrawn.
			if (mRecordModel.track != null && mRecordModel.track.size() > 0) {
				mPoints = new ArrayList<LatLng>();
				for (TrackModel track : mRecordModel.track) {
					if (track.lat != 0 && track.lon != 0) {
						mPoints.add(new LatLng(track.lat, track.lon));
					}
				}
			}

			updateUI();
		} else {
			// A failure with non-null data shows an error and finishes; a failure with null data
			// leaves the screen open.
			if (resultData != null) {
				showError(resultCode);
				finish();
			}
		}
	}
}
