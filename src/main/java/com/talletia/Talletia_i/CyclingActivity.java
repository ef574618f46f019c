/*
 * Runs one bike ride on screen. It starts and binds a cycling service, and also a watch service
 * when BLE is supported. It registers a receiver whose start, restart, location, duration and
 * distance broadcasts update a map route, a position marker and a data panel with two sizes. The
 * start button runs a five-second countdown through handler messages and then asks the service to
 * start only if a location fix is known. A Start broadcast then begins the route; a Restart
 * broadcast rebuilds state from extras and stored location rows. Back-press ends the ride, builds
 * a RecordModel and opens the edit screen.
 */
package com.talletia.Talletia_i;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.db.Constants;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.service.TalletiaCyclingService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.service.ICyclingConnection;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.ImageTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class CyclingActivity extends MapActivity implements View.OnClickListener, Handler.Callback, GoogleMap.OnCameraChangeListener {

	private static final String TAG = CyclingActivity.class.getSimpleName();

	/**
	 * The two codes mark the two steps of adding a photo: first the camera capture, then the
	 * photo-add screen, whose result is the photo that gets kept.
	 */
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1000;
	private static final int REQUEST_CODE_IMAGE_ADD = 1001;

	private ImageView mStationBtn;
	private ImageView mStationRefreshBtn;
	private Button mCyclingButton;
	private ImageButton mDataPanelArrowView;

	// 数据面板
	private View mDataPanelSmallLayout;
	private View mDataPanelNormalLayout;
	private View mDataPanelSmallTimeLayout;
	private ImageView mTranslucentLayer;

	// 大的数据面板控件
	private TextView mDistanceViewNormal;
	private TextView mSpeedViewNormal;
	private TextView mTimeViewNormal;

	// 小的数据面板控件
	private TextView mSpeedViewSmall;
	private TextView mDistanceViewSmall;
	private TextView mTimeViewSmall;
	private TextView mDataPanelSmallLeftUnitView;

	private TextView mMaxSpeedViewNormal;
	private TextView mAverageSpeedViewNormal;
	private TextView mPauseViewNormal;
	private TextView mPauseViewSmall;

	private View mCountDownLayout;
	private TextView mCountDownView;

	private ImageView mBackBtn;

	private Polyline mCyclingRoute;

	/**
	 * True while the large panel is shown. It flips only in animation end callbacks, and
	 * updateDataPanel uses it to choose which set of views to write.
	 */
	private boolean mIsNormalPanel = true;

	/**
	 * A value of 0.0 means no fix yet. handleMessage refuses to start a ride while either
	 * coordinate is 0, and updateLocation centres the camera on the first fix when both are 0.
	 */
	private double mCurrLongitude = 0.0;
	private double mCurrLatitude = 0.0;
	/**
	 * Updated by onCameraChange, so the camera keeps the user's zoom each time it re-centres on a
	 * new position.
	 */
	private float mCurrMapZoom = 16;
	private float mCurrSpeed = 0.0f;

	/**
	 * Duration is in seconds and distance in meters, as updateDataPanel shows: it divides by 60
	 * and 3600 for the clock, by 1000 for the distance, and uses 3.6 to turn m/s into km/h.
	 */
	private int mCyclingDuration = 0;
	private int mCyclingDistance = 0;
	/**
	 * Ticks left in the start countdown; onClick resets it to 5 on each start tap.
	 */
	private int mCyclingCountDown = 5;
	private boolean mIsCyclingPause = false;
	/**
	 * Set by the Start and Restart broadcasts. It decides whether back-press finishes or asks for
	 * confirmation, whether onDestroy stops the service, and whether updateLocation extends the
	 * route.
	 */
	private boolean mIsCycling = false;
	private float mMaxSpeed = 0;

	/**
	 * The route drawn on the map. startCycling resets it to the current position, and Restart
	 * refills it from stored location rows.
	 */
	private final ArrayList<LatLng> mRoutePoints = new ArrayList<LatLng>();
	private final ArrayList<PhotoModel> mPhotoList = new ArrayList<PhotoModel>();

	private ICyclingConnection mCyclingBinder;
	private TalletiaWatchConnectingService.WatchConnectingBinder mWatchBinder;

	private Marker mCurrPositionMarker;
	private Marker mCurrClickMarker;
	/**
	 * Comes from the id extra of Start or Restart, falling back to the current time in
	 * milliseconds. It is also stored as the record's start timestamp.
	 */
	private long mRecordId;

	/**
	 * The file path handed to the camera; it is read back when the capture returns RESULT_OK.
	 */
	private String mCurImagePath;

	/**
	 * Drives the countdown; only messages with what 0 are posted, which is what onDestroy removes.
	 */
	private Handler mHandler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling);

		initView();

		if (BleCmdTools.isBLESupported(this)) {
			bindService(new Intent(this, TalletiaWatchConnectingService.class), mBleServiceConnection, BIND_AUTO_CREATE);
		}

		// The service is started as well as bound so it outlives the binding; onDestroy stops it
		// only when no ride is in progress.
		startService(new Intent(this, TalletiaCyclingService.class));
		bindService(new Intent(this, TalletiaCyclingService.class), mCyclingServiceConnection, BIND_AUTO_CREATE);

		IntentFilter intentFilter = new IntentFilter();
		// These strings must match the sender's actions character for character, or mReceiver
		// never sees the broadcast.
		intentFilter.addAction("Talletia_i.Action.Cycling.Start");
		intentFilter.addAction("Talletia_i.Action.Cycling.Restart");
		intentFilter.addAction("Talletia_i.Action.Cycling.Location.Changge");
		intentFilter.addAction("Talletia_i.Action.Cycling.Duration.Update");
		intentFilter.addAction("Talletia_i.Action.Cycling.Distance.Change");

		registerReceiver(mReceiver, intentFilter);
		// Fills the panel with zeros, showing 0.0 and 00:00:00, before any broadcast arrives.
		updateDataPanel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same BLE check as onCreate, so the watch service is unbound only if it was
		// bound.
		if (BleCmdTools.isBLESupported(CyclingActivity.this)) {
			unbindService(mBleServiceConnection);
		}

		unbindService(mCyclingServiceConnection);
		unregisterReceiver(mReceiver);

		// A running ride keeps the service alive after this screen goes. showConfirmDialog stops
		// the service itself, because mIsCycling is still true when it finishes the activity.
		if (mIsCycling == false) {
			stopService(new Intent(this, TalletiaCyclingService.class));
		}

		// Drops a pending countdown tick so handleMessage does not run after the screen is
		// destroyed.
		if (mHandler != null) {
			mHandler.removeMessages(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled capture or add screen, drop the photo.
		if (resultCode == RESULT_OK) {
			if (REQUEST_CODE_IMAGE_CAPTURE == requestCode) {
				// The capture step tags the photo with the stored path, the last known position
				// and the current time, then passes it to the add screen.
				PhotoModel photo = new PhotoModel();
				photo.path = mCurImagePath;
				photo.lat = mCurrLatitude;
				photo.lon = mCurrLongitude;
				photo.timestamp = System.currentTimeMillis();

				Intent intent = new Intent(this, CyclingPhotoAddActivity.class);
				intent.putExtra("photo", photo);
				startActivityForResult(intent, REQUEST_CODE_IMAGE_ADD);
			} else if (REQUEST_CODE_IMAGE_ADD == requestCode) {
				// The add step keeps the photo that screen returned, so it goes into the final
				// record, and reports its path and time to the cycling service.
				PhotoModel photo = data.getParcelableExtra("photo");
				mPhotoList.add(photo);

				try {
					mCyclingBinder.addPhoto(photo.path, photo.timestamp);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With no ride running the screen simply closes; during a ride the dialog's positive
		// button is the only way to end it.
		if (mIsCycling == false) {
			finish();
		} else {
			showConfirmDialog();
		}
	}

	@SuppressLint("CutPasteId")
	private void initView() {
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_cycling_google_map);
		// The map arrives later through onMapReady; updateLocation ignores fixes until then.
		mapFragment.getMapAsync(this);

		// 标记点击
		findViewById(R.id.layout_cycling_data_panel_arrow_btn).setOnClickListener(this);
		findViewById(R.id.layout_cycling_data_panel_location_btn).setOnClickListener(this);
		findViewById(R.id.activity_cycling_camera_btn).setOnClickListener(this);

		mCyclingButton = (Button) findViewById(R.id.activity_cycling_start_riding_btn);
		mCyclingButton.setOnClickListener(this);

		mCountDownLayout = findViewById(R.id.activity_cycling_count_down_layout);
		mCountDownView = (TextView) findViewById(R.id.activity_cycling_count_down_view);

		// 数据面板
		mDataPanelArrowView = (ImageButton) findViewById(R.id.layout_cycling_data_panel_arrow_btn);
		mDataPanelSmallLayout = findViewById(R.id.layout_cycling_data_panel_small_layout); // 滑动区域
		mDataPanelNormalLayout = findViewById(R.id.layout_cycling_data_panel_normal_layout); // 大数据面板
		mDataPanelSmallTimeLayout = findViewById(R.id.layout_cycling_data_panel_small_time_layout); // 小数据面板
		mDataPanelSmallLeftUnitView = (TextView) findViewById(R.id.layout_cycling_data_panel_small_left_unit); // 速度/里程单位

		// 半透明的图层
		mTranslucentLayer = (ImageView) findViewById(R.id.activity_cycling_translucent_layer);

		// 大的数据面板控件
		mDistanceViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_distance_value);
		mSpeedViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_speed_value);
		mTimeViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_time_value);
		// Same view ids as mSpeedViewSmall and mDistanceViewSmall: the small row shows max and
		// average speed in the large panel, and speed and distance in the small one. Its unit
		// label is switched by the animation listener.
		mMaxSpeedViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_small_right_value);
		mAverageSpeedViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_small_left_value);
		mPauseViewNormal = (TextView) findViewById(R.id.layout_cycling_data_panel_normal_pause);
		mPauseViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_pause);

		// 小的数据面板控件
		mSpeedViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_right_value);
		mDistanceViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_left_value);
		mTimeViewSmall = (TextView) findViewById(R.id.layout_cycling_data_panel_small_time_value);

		// 返回按钮
		mBackBtn = (ImageView) findViewById(R.id.activity_cycling_back_btn);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_cycling_back_btn:
			onBackPressed();
			break;
		case R.id.layout_cycling_data_panel_arrow_btn:
			startChangePanelAnimation();
			break;
		case R.id.activity_cycling_start_riding_btn:
			// If GPS is off, checkGPSEnable shows its dialog and the tap does nothing more; the
			// user must tap again after enabling it.
			if (checkGPSEnable()) {
				mCyclingCountDown = 5;
				v.setVisibility(View.GONE);

				mCountDownLayout.setVisibility(View.VISIBLE);
				mCountDownView.setText("5");
				// Each tick decrements the count, so five ticks about a second apart bring it from
				// 5 to 0.
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}
			break;
		case R.id.activity_cycling_camera_btn:
			if (!Tools.isExternalStorageAvailable()) {
				Toast.makeText(this, R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
				return;
			}

			// Photos are tied to a ride, so capture is refused until a Start or Restart broadcast
			// has set mIsCycling.
			if (mIsCycling == false) {
				Toast.makeText(this, R.string.start_riding_first, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			File imageFile = ImageTools.generateRandomCameraPath();
			mCurImagePath = imageFile.toString();

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
			break;
		default:
			break;
		}
	}

	private boolean checkGPSEnable() {
		// Returns the GPS provider state as it is at this moment. When GPS is off it also offers
		// the location settings screen, falling back to the general settings screen if nothing
		// handles that intent.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isPositionEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!isPositionEnable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_enable_gps);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						intent.setAction(Settings.ACTION_SETTINGS);
						try {
							startActivity(intent);
						} catch (Exception e) {

						}
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}

		return isPositionEnable;
	}

	/**
	 * 更新数据面板用户数据
	 */
	private void updateDataPanel() {
		// Example: duration 3725 and distance 12345 give "01:02:05", distance "12.3" and average
		// 3.6 × 12345 / 3725 ≈ "11.9".
		String speedStr = String.format(Locale.getDefault(), "%.1f", mCurrSpeed);
		String distanceStr = String.format(Locale.getDefault(), "%.1f", (float) mCyclingDistance / 1000);
		int t = mCyclingDuration;
		int s = t % 60;
		int m = t / 60 % 60;
		int h = t / 3600;
		String timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);

		mTimeViewNormal.setText(timeStr);
		mTimeViewSmall.setText(timeStr);

		// Only the visible panel's values are written, because the small row shares views with the
		// large panel's max and average speed; writing both would overwrite one with the other.
		if (mIsNormalPanel) {
			mDistanceViewNormal.setText(distanceStr);
			mSpeedViewNormal.setText(speedStr);

			// The zero-duration guard avoids dividing by zero before the first duration update
			// arrives.
			float averageSpeed = t == 0 ? 0 : 3.6f * mCyclingDistance / t;
			String maxSpeedStr = String.format(Locale.getDefault(), "%.1f", mMaxSpeed);
			String averageSpeedStr = String.format(Locale.getDefault(), "%.1f", averageSpeed);

			mMaxSpeedViewNormal.setText(maxSpeedStr);
			mAverageSpeedViewNormal.setText(averageSpeedStr);
		} else {
			mDistanceViewSmall.setText(distanceStr);
			mSpeedViewSmall.setText(speedStr);
		}
	}

	/**
	 * 播放数据面板切换动画
	 */
	private void startChangePanelAnimation() {
		// Expanding only fades the small time row out here. The remaining steps start from the end
		// callback for ACTION_PANEL_OPTION_GRADIENT_HIDE, so they run after the fade.
		if (mIsNormalPanel == false) {

			AlphaAnimation animation2 = new AlphaAnimation(1, 0);
			animation2.setDuration(250);
			animation2.setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_OPTION_GRADIENT_HIDE));

			mDataPanelSmallTimeLayout.startAnimation(animation2);
		} else {

			// Collapsing runs four 500 ms animations together: the arrow slides down by the
			// panel's height, the translucent layer fades out, the panel shrinks to zero height
			// anchored at its bottom, and the small time row fades in.
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, mDataPanelNormalLayout.getHeight());
			translateAnimation.setDuration(500);
			translateAnimation.setFillAfter(true);
			mDataPanelArrowView.startAnimation(translateAnimation);

			AlphaAnimation translucentAlphaAnimation = new AlphaAnimation(1, 0);
			translucentAlphaAnimation.setFillAfter(true);
			translucentAlphaAnimation.setDuration(500);
			mTranslucentLayer.startAnimation(translucentAlphaAnimation);

			ScaleAnimation panelAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			panelAnimation.setDuration(500);
			panelAnimation.setFillAfter(true);
			panelAnimation.setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_SCALE_DOWN));
			mDataPanelNormalLayout.startAnimation(panelAnimation);

			AlphaAnimation animation2 = new AlphaAnimation(0, 1);
			animation2.setFillAfter(true);
			animation2.setDuration(500);
			animation2.setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_SMALL_GRADIENT_SHOW));
			mDataPanelSmallTimeLayout.startAnimation(animation2);
		}
	}

	/**
	 * Each instance carries out the view changes for one animation step, chosen by the action code
	 * passed in. Visibility changes and clearAnimation calls happen here because setFillAfter only
	 * freezes the drawn frame, not the view's real state.
	 */
	private class CyclingAnimationListener implements Animation.AnimationListener {

		static final int ACTION_PANEL_SCALE_DOWN = 1;
		static final int ACTION_PANEL_SMALL_GRADIENT_SHOW = 2;
		static final int ACTION_PANEL_OPTION_GRADIENT_SHOW = 3;
		static final int ACTION_PANEL_SMALL_GRADIENT_HIDE = 4;
		static final int ACTION_PANEL_SCALE_UP = 5;
		static final int ACTION_ARROW_TRANSLATE_UP = 6;
		static final int ACTION_TRANSLUCENT_SHOW = 7;
		static final int ACTION_PANEL_OPTION_GRADIENT_HIDE = 8;

		private final int mAction;

		private CyclingAnimationListener(int action) {
			mAction = action;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			switch (mAction) {
			case ACTION_PANEL_SCALE_DOWN:
				// As the panel starts to shrink, the shared left unit label switches to distance
				// to match the small panel's content.
				mDataPanelSmallLeftUnitView.setText(R.string.unit_distance);
				break;
			case ACTION_PANEL_SCALE_UP:
				mDataPanelNormalLayout.setVisibility(View.VISIBLE);
				break;
			case ACTION_TRANSLUCENT_SHOW:
				mTranslucentLayer.setVisibility(View.VISIBLE);
				break;
			case ACTION_PANEL_SMALL_GRADIENT_SHOW:
				mDataPanelSmallTimeLayout.setVisibility(View.VISIBLE);
				mDataPanelArrowView.setImageResource(R.drawable.ico_arrow_up);
				break;
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			switch (mAction) {
			case ACTION_PANEL_SCALE_DOWN:
				// The views are really hidden before their frozen animations are cleared, so
				// nothing flashes back at full size.
				mTranslucentLayer.setVisibility(View.GONE);
				mDataPanelNormalLayout.setVisibility(View.GONE);
				mDataPanelArrowView.clearAnimation();
				mDataPanelNormalLayout.clearAnimation();
				mTranslucentLayer.clearAnimation();
				mDataPanelSmallTimeLayout.clearAnimation();
				break;
			case ACTION_PANEL_SMALL_GRADIENT_SHOW:
				mDataPanelSmallTimeLayout.clearAnimation();

				// The flag flips only after the fade-in ends, and the refresh then writes distance
				// and speed into the shared views.
				mIsNormalPanel = false;
				updateDataPanel();
				break;
			case ACTION_PANEL_SMALL_GRADIENT_HIDE:
				mDataPanelSmallTimeLayout.clearAnimation();

				mDataPanelSmallTimeLayout.setVisibility(View.GONE);
				break;
			case ACTION_PANEL_SCALE_UP:
				mDataPanelNormalLayout.clearAnimation();
				mDataPanelSmallTimeLayout.clearAnimation();
				mTranslucentLayer.clearAnimation();
				break;
			case ACTION_ARROW_TRANSLATE_UP:
				mDataPanelArrowView.clearAnimation();
				mDataPanelArrowView.setImageResource(R.drawable.ico_arrow_down);
				break;
			case ACTION_TRANSLUCENT_SHOW:
				break;
			case ACTION_PANEL_OPTION_GRADIENT_SHOW:
				break;
			case ACTION_PANEL_OPTION_GRADIENT_HIDE:
				mDataPanelSmallTimeLayout.setVisibility(View.GONE);
				mDataPanelSmallTimeLayout.clearAnimation();
				// The unit label is restored to speed before updateDataPanel writes average speed
				// into the shared view.
				mDataPanelSmallLeftUnitView.setText(R.string.unit_speed); // 正常面板的单位是速度，而小面板是里程

				mIsNormalPanel = true;
				updateDataPanel();

				ScaleAnimation animation1 = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				animation1.setDuration(500);
				animation1.setFillAfter(true);
				animation1.setFillEnabled(true);
				animation1.setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_PANEL_SCALE_UP));
				mDataPanelNormalLayout.startAnimation(animation1);

				// The arrow starts one panel-height lower and slides back to its place;
				// setFillBefore holds that offset before the animation starts.
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, mDataPanelNormalLayout.getHeight(), 0);
				animation2.setDuration(500);
				animation2.setFillBefore(true);
				animation2.setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_ARROW_TRANSLATE_UP));
				mDataPanelArrowView.startAnimation(animation2);

				AlphaAnimation animation3 = new AlphaAnimation(0, 1);
				animation3.setDuration(500);
				animation3.setAnimationListener(new CyclingAnimationListener(CyclingAnimationListener.ACTION_TRANSLUCENT_SHOW));
				mTranslucentLayer.startAnimation(animation3);
				break;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_end_riding);
		builder.setNegativeButton(R.string.riding_end_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing...
			}
		});
		builder.setPositiveButton(R.string.riding_end_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stopped here explicitly because onDestroy skips stopService while mIsCycling is
				// true.
				stopService(new Intent(CyclingActivity.this, TalletiaCyclingService.class));

				if (mWatchBinder != null) {
					mWatchBinder.endCycling();
				}

				// The record takes the totals gathered from broadcasts and location updates. The
				// photo list is passed as is, timestamp holds the start (the record id) and
				// timestamp2 holds the end time.
				RecordModel record = new RecordModel();
				record.id = mRecordId;
				record.distance = mCyclingDistance;
				record.duration = mCyclingDuration;
				record.photoList = mPhotoList;
				record.timestamp = mRecordId;
				record.timestamp2 = System.currentTimeMillis();
				record.maxSpeed = mMaxSpeed;
				record.from = Constants.TALLETIA_FROM_ANDROID;
				record.user = new UserInfoModel();
				record.user.name = SharedPreferencesTools.getFullname(CyclingActivity.this);
				record.user.avatar_url = SharedPreferencesTools.getUserAvatar(CyclingActivity.this);
				record.user.uid = SharedPreferencesTools.getMyUid(CyclingActivity.this);

				Intent intent = new Intent(CyclingActivity.this, CyclingRecordEditActivity.class);
				intent.setAction("Talletia_i.Action.Track.Create");
				intent.putExtra("data", record);
				startActivity(intent);

				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 第一次开始骑车的操作
	 */
	private void startCycling() {
		// Called on the Start broadcast. It uses mGoogleMap, which onMapReady assigns.
		mIsCycling = true;
		mIsCyclingPause = false;

		mRoutePoints.clear();
		// The first point is the last known position; handleMessage asks the service to start only
		// once both coordinates are non-zero.
		mRoutePoints.add(new LatLng(mCurrLatitude, mCurrLongitude));

		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.addAll(mRoutePoints);
		polylineOptions.width(9);
		polylineOptions.color(Color.BLUE);

		mCyclingRoute = mGoogleMap.addPolyline(polylineOptions);

		mDataPanelArrowView.setBackgroundResource(R.drawable.bg_cycling_data_panel_top_normal);
		mDataPanelSmallLayout.setBackgroundResource(R.drawable.bg_cycling_data_panel_bottom_normal);

		if (mWatchBinder != null) {
			mWatchBinder.startCycling();
		}
	}

	/**
	 * 重新开始骑车的操作
	 */
	private void restartCycling() {
		// Redraws the route restored from stored rows, then applies the restored pause flag to the
		// views. pauseCycling or resumeCycling rewrites the flag to the same value.
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.addAll(mRoutePoints);
		polylineOptions.width(9);
		polylineOptions.color(Color.BLUE);

		mCyclingRoute = mGoogleMap.addPolyline(polylineOptions);

		if (mIsCyclingPause == false) {
			resumeCycling();
		} else {
			pauseCycling();
		}

		updateDataPanel();
	}

	/**
	 * 暂停骑车的操作
	 */
	private void pauseCycling() {
		// Changes only the flag, the pause labels and the backgrounds; the service is not told
		// about the pause.
		mIsCyclingPause = true;
		mPauseViewNormal.setVisibility(View.VISIBLE);
		mPauseViewSmall.setVisibility(View.VISIBLE);

		mDataPanelArrowView.setBackgroundResource(R.drawable.bg_cycling_data_panel_top_pause);
		mDataPanelSmallLayout.setBackgroundResource(R.drawable.bg_cycling_data_panel_bottom_pause);
	}

	/**
	 * 从暂停操作恢复骑车的状态
	 */
	private void resumeCycling() {
		mIsCyclingPause = false;
		mPauseViewNormal.setVisibility(View.GONE);
		mPauseViewSmall.setVisibility(View.GONE);

		mDataPanelArrowView.setBackgroundResource(R.drawable.bg_cycling_data_panel_top_normal);
		mDataPanelSmallLayout.setBackgroundResource(R.drawable.bg_cycling_data_panel_bottom_normal);
	}

	private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Every use of mWatchBinder checks for null, so the watch being absent or disconnected
			// only skips the watch updates.
			mWatchBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mWatchBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) iBinder;
		}
	};

	private final ServiceConnection mCyclingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mCyclingBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mCyclingBinder = ICyclingConnection.Stub.asInterface(iBinder);

			// 检查骑车状态
			try {
				// If the service already has a ride running, the start button is hidden so a
				// second countdown cannot start one.
				if (mCyclingBinder.checkCyclingState()) {
					mCyclingButton.setVisibility(View.GONE);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("Talletia_i.Action.Cycling.Location.Changge".equals(action)) {
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				// A speed of -1 means the broadcast carried no speed; updateLocation then skips
				// its speed and pause handling.
				float speed = intent.getFloatExtra("speed", -1);

				updateLocation(lat, lon, speed);
			} else if ("Talletia_i.Action.Cycling.Duration.Update".equals(action)) {
				// The duration comes from the broadcast and replaces the local value rather than
				// being counted here.
				mCyclingDuration = intent.getIntExtra("duration", 0);

				if (mWatchBinder != null) {
					mWatchBinder.updateCyclingDuration(mCyclingDuration);
				}

				updateDataPanel();
			} else if ("Talletia_i.Action.Cycling.Start".equals(action)) {
				mRecordId = intent.getLongExtra("id", System.currentTimeMillis());
				startCycling();
			} else if ("Talletia_i.Action.Cycling.Restart".equals(action)) {
				// Restores a ride in progress from the extras: id, pause state, totals, photos and
				// position.
				mIsCycling = true;
				mRecordId = intent.getLongExtra("id", System.currentTimeMillis());
				mIsCyclingPause = intent.getBooleanExtra("pause", false);
				mCyclingDistance = intent.getIntExtra("distance", 0);
				mCyclingDuration = intent.getIntExtra("duration", 0);
				ArrayList<PhotoModel> photos = intent.getParcelableArrayListExtra("photos");
				mPhotoList.addAll(photos);

				// Rows are loaded for this track id with no sort order, so points come in the
				// provider's default order.
				Cursor cursor = getContentResolver().query(Constants.Location.URI, null, "track_Id=?", new String[] { String.valueOf(mRecordId) }, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						mRoutePoints.add(new LatLng(cursor.getDouble(Constants.Location.LocationColumns.LAT_INDEX), cursor.getDouble(Constants.Location.LocationColumns.LON_INDEX)));
					}
					cursor.close();
				}

				mCurrLatitude = intent.getDoubleExtra("lat", 0);
				mCurrLongitude = intent.getDoubleExtra("lon", 0);
				mMaxSpeed = intent.getFloatExtra("max_speed", 0);
				mCurrSpeed = intent.getFloatExtra("curr_speed", 0);

				restartCycling();
			} else if ("Talletia_i.Action.Cycling.Distance.Change".equals(action)) {
				float speed = intent.getFloatExtra("speed", 0);
				int distance = intent.getIntExtra("distance", 0);

				// The broadcast distance replaces the value updateLocation accumulated. The max
				// speed only grows.
				mCyclingDistance = distance;
				mCurrSpeed = speed;
				mMaxSpeed = Math.max(mCurrSpeed, mMaxSpeed);

				// Below 2 counts as stopped: for example, speed 1.5 pauses and 2.0 resumes. Each
				// change of state happens only once.
				if (mCurrSpeed < 2) {
					if (mIsCyclingPause == false) {
						pauseCycling();
					}
				} else {
					if (mIsCyclingPause) {
						resumeCycling();
					}
				}

				updateDataPanel();
			}
		}
	};

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Setting mMapReady lets updateLocation start acting. The camera opens on the current
		// coordinates, which are 0,0 if no fix has arrived yet.
		mMapReady = true;

		LatLng curr = new LatLng(mCurrLatitude, mCurrLongitude);
		mGoogleMap = googleMap;
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curr, mCurrMapZoom));
		mGoogleMap.setOnCameraChangeListener(this);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_current_position));
		markerOptions.position(curr);

		mCurrPositionMarker = mGoogleMap.addMarker(markerOptions);
		// The anchor 0.5, 0.5 centres the position icon on the coordinate instead of pinning it by
		// its bottom edge.
		mCurrPositionMarker.setAnchor(0.5f, 0.5f);
	}

	@Override
	public void onCameraChange(CameraPosition camera) {
		mCurrMapZoom = camera.zoom;
	}

	@Override
	public boolean handleMessage(Message message) {
		// Ticks that arrive while the screen is finishing change nothing. The method returns true
		// so the handler treats the message as handled.
		if (!isFinishing()) {
			mCyclingCountDown--;

			if (mCyclingCountDown > 0) {
				mCountDownView.setText(String.valueOf(mCyclingCountDown));
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				mCountDownLayout.setVisibility(View.GONE);

				// With no fix the countdown ends without a ride: the start button comes back and a
				// toast explains why. A started ride shows up later through the Start broadcast.
				if (mCurrLatitude != 0 && mCurrLongitude != 0) {
					try {
						mCyclingBinder.startCycling();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					mCyclingButton.setVisibility(View.VISIBLE);
					Toast.makeText(CyclingActivity.this, R.string.location_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
		}

		return true;
	}

	public void updateLocation(double lat, double lon, float speed) {

		// Fixes are ignored until the map is ready, and any fix at exactly 0,0 counts as no fix.
		if (mMapReady == false || (lon == 0 && lat == 0)) {
			return;
		}

		if (mIsCycling && speed != -1) {
			mCurrSpeed = speed;
			// A slow fix is shown as speed 0 and sent to the watch, then the method returns early.
			// The marker does not move and no route point or distance is added, so waiting at a
			// stop does not draw jitter.
			if (mCurrSpeed < 2) {
				if (mIsCyclingPause == false) {
					pauseCycling();
				}

				mCurrSpeed = 0;

				if (mWatchBinder != null) {
					mWatchBinder.updateCyclingLocation(mCyclingDistance, mCurrSpeed, (float) lon, (float) lat);
				}

				updateDataPanel();

				return;
			} else {
				if (mIsCyclingPause) {
					resumeCycling();
				}
			}
		}

		if (lat != mCurrLatitude || lon != mCurrLongitude) {
			LatLng newPosition = new LatLng(lat, lon);

			// While riding the camera follows every move; otherwise it centres only on the first
			// fix, when both stored coordinates are still 0.
			if (mIsCycling) {
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(newPosition, mCurrMapZoom);
				mGoogleMap.moveCamera(update);
			} else if (mCurrLatitude == 0 && mCurrLongitude == 0) {
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(newPosition, mCurrMapZoom);
				mGoogleMap.moveCamera(update);
			}

			mCurrPositionMarker.setPosition(newPosition);

			if (mIsCycling) {
				mRoutePoints.add(newPosition);
				mCyclingRoute.setPoints(mRoutePoints);

				if (mRoutePoints.size() > 1) {
					// The previous fix is still in mCurrLatitude and mCurrLongitude here, which is
					// why they are updated only at the end. For example, with route [A, B], the
					// distance from A to B is added. The size check skips the first point.
					mCyclingDistance += Tools.calcDistFromAToB(mCurrLatitude, mCurrLongitude, lat, lon);
				}

				mMaxSpeed = Math.max(mCurrSpeed, mMaxSpeed);
				updateDataPanel();
				
				if (mWatchBinder != null) {
					mWatchBinder.updateCyclingLocation(mCyclingDistance, mCurrSpeed, (float) lon, (float) lat);
				}
			}

			mCurrLatitude = lat;
			mCurrLongitude = lon;
		}
	}
}
