/*
 * Shows one cycling record: a static map of its route, a header with the rider, title, distance,
 * duration, likers and optional ride stats, and a list of the record's photos followed by its
 * comments. onCreate reads the intent in initData, binds views in initView and fills them in
 * updateUI; for a remote record the detail request later reaches postResult, which replaces
 * mRecordModel and runs updateUI again. mRecordModel and mPoints are the shared state read by the
 * adapter, the map and the toolbar, and every network reply comes back through postResult, routed
 * by its request code. Preview mode, chosen by ACTION_PREVIEW, takes its points from the intent,
 * hides the toolbar and the comments, and returns no result; otherwise finish hands the updated
 * counts back to the caller.
 */
package com.talletia.Talletia_i;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.db.Constants;
import com.talletia.model.CommentModel;
import com.talletia.model.LikeModel;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.DeleteCommentRequest;
import com.talletia.network.json.FavoriteTrackRequest;
import com.talletia.network.json.GetCommentsRequest;
import com.talletia.network.json.GetTrackDetailRequest;
import com.talletia.network.json.LikeTrackRequest;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.PhotoView;
import com.talletia.view.RoundPhotoView;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, refresh, item-click, network-result and checked-change listener, so every
 * callback below works on the fields of this one instance.
 */
public class CyclingRecordDetailActivity extends MapActivity implements View.OnClickListener, 
		NetworkClient,PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener,IUiListener,CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Intent action that switches to preview: points come from the "points" extra, nothing is
	 * fetched, comments are not listed and finish returns no result.
	 */
	public static final String ACTION_PREVIEW = "talletia.record.detail.action.preview";
	
	/**
	 * Set once in initData and then read by initView, updateUI, the adapter and finish.
	 */
	private boolean mIsPreviewAction = false;
	
	/**
	 * Activity request codes for startActivityForResult; only the comment code is handled in
	 * onActivityResult, so returning from login changes nothing on this screen.
	 */
	private static final int REQUEST_CODE_COMMENT = 0xff;
	private static final int REQUEST_CODE_LOGIN = 0x100;
	
	/**
	 * Codes handed to each network request and passed back to postResult, which uses them to tell
	 * the five kinds of reply apart, so they must stay distinct.
	 */
	private static final int NETWORK_REQUEST_CODE_UPDATE = 0;
	private static final int NETWORK_REQUEST_CODE_LIKE_TRACK = 1;
	private static final int NETWORK_REQUEST_CODE_FAVORITE_TRACK = 2;
	private static final int NETWORK_REQUEST_CODE_GET_MORE_COMMENTS = 3;
	private static final int NETWORK_REQUEST_CODE_DELETE_COMMENT = 4;
	
	/**
	 * The record on screen; a successful detail request replaces it wholesale, so views are
	 * refilled from it rather than holding copies of its fields.
	 */
	private RecordModel mRecordModel;
	/**
	 * Row index in the caller's list, or -1 when the caller sent none, in which case finish sets
	 * no result.
	 */
	private int mPosition;
	
	private PullToRefreshListView mPullToRefreshListView;
	private View mHeaderView;
	private View mCommentTitleView;
	private BaseAdapter mDetailAdapter;
	
	private TextView mVisitCountView;
	private TextView mCommentView;
	private TextView mLikeView;
	private CheckBox mFavoriteView;
	
	private UrlImageView mUserPhotoView;
	private TextView mUsernameView;
	private TextView mTitleView;
	private TextView mDescriptionView;
	private LinearLayout mLikedParent;
	private LinearLayout mLikedLayout;
	private View mLikeMoreView;
	private TextView mLikeMoreCountView;

	private View mMoreLayout;
	private TextView mCalorieView;
	private TextView mMaxSpeedView;
	private TextView mAverageSpeedView;
	private TextView mStartTimeView;
	private TextView mEndTimeView;
	
	private ArrayList<LatLng> mRoutePoints;
	/**
	 * Route points drawn on the map and passed to the full map screen; when built from the
	 * database or the server, entries with a zero latitude or longitude are left out.
	 */
	private ArrayList<LatLng> mPoints;
	private CheckBox mMoreCheckBox;
	
	int mIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling_record_detail);
		initData();
		initView();
		updateUI();
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
	}
	
	@SuppressWarnings("resource")
	private void initData(){
		Intent intent = getIntent();
		mIsPreviewAction = ACTION_PREVIEW.equals(intent.getAction());
		if(intent.hasExtra("trackId")){
			// A bare id gets an empty user so updateUI can read user fields before the detail
			// reply arrives; Long.valueOf throws NumberFormatException if the extra is missing or
			// not a decimal number.
			mRecordModel = new RecordModel();
			mRecordModel.id = Long.valueOf(intent.getStringExtra("trackId"));
			mRecordModel.type = Constants.TALLETIA_TYPE_REMOTE;
			mRecordModel.user = new UserInfoModel();
		}else{
			mRecordModel = intent.getParcelableExtra("data");
		}
		if(mIsPreviewAction){
			// Preview loads nothing else and leaves mPosition at its default, which finish ignores
			// in preview anyway.
			mPoints = intent.getParcelableArrayListExtra("points");
		}else{
			// A missing "position" extra gives -1, which tells finish that the caller expects no
			// row update.
			mPosition = intent.getIntExtra("position", -1);
			// Type 4 records are stored locally: photos and track points come from the database
			if(mRecordModel.type == Constants.TALLETIA_TYPE_LOCAL){
				Cursor cursor = null;
				String tripId = String.valueOf(mRecordModel.id);
				// Every photo row whose track_id equals the record id becomes part of the photo
				// list, in the order the provider returns them; these rows come before comments in
				// the list.
				cursor = getContentResolver()
						.query(Constants.Photo.URI, null, "track_id=?",
								 new String[]{tripId}, null);
				if(cursor != null){
					mRecordModel.photoList = new ArrayList<PhotoModel>();
					while(cursor.moveToNext()){
						PhotoModel photoModel = new PhotoModel(cursor);
						mRecordModel.photoList.add(photoModel);
					}
					cursor.close();
				}
				// The single track column holds a JSON array of objects carrying lat and lon keys.
				cursor = getContentResolver().query(Constants.Track.URI, 
						new String[]{"track"},
						"id=?",
						new String[]{String.valueOf(mRecordModel.id)},
						null);
				if(cursor != null){
					if(cursor.moveToFirst()){
						// mPoints is created before parsing, so a JSONException keeps the points
						// read up to the bad entry and the route is still drawn from them.
						mPoints = new ArrayList<LatLng>();
						String trackArray = cursor.getString(0);
						try {
							JSONArray jsonArray = new JSONArray(trackArray);
							if(jsonArray != null && jsonArray.length() > 0){
								JSONObject jsonTrack = null;
								for(int i=0; i<jsonArray.length(); i++){
									jsonTrack = jsonArray.getJSONObject(i);
									double lon = jsonTrack.getDouble("lon");
									double lat = jsonTrack.getDouble("lat");
									// Entries with either coordinate exactly zero are skipped, so
									// for example lat 0 with lon 116.3 never reaches the map.
									if(lat != 0d && lon != 0d){
										mPoints.add(new LatLng(lat, lon));
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					cursor.close();
				}
			}else{
				// The remote record is completed asynchronously: postResult replaces mRecordModel
				// and rebuilds mPoints from its track.
				getTrackDetailByNetwork();
			}
		}
	}
	
	@Override
	public void finish() {
		// Only the id and the visit, comment and like counts go back, so the caller can patch its
		// list row at "position".
		if(!mIsPreviewAction && mPosition != -1){
			Intent data = new Intent();
			RecordModel result = new RecordModel();
			result.id = mRecordModel.id;
			result.visitCount = mRecordModel.visitCount;
			result.commentCount = mRecordModel.commentCount;
			result.likeCount = mRecordModel.likeCount;
			data.putExtra("position", mPosition);
			data.putExtra("data", result);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
	
	/**
	 * Comments can be paged in only for a non-preview remote record, so pulling from the list end
	 * is enabled just there; local and preview records also lose the toolbar and the ride button.
	 */
	private void initView(){
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_cycling_record_detail_photo_pull_to_refresh_list);
		if(!mIsPreviewAction && mRecordModel.type != Constants.TALLETIA_TYPE_LOCAL){
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}else{
			findViewById(R.id.activity_cycling_record_detail_toolbar).setVisibility(View.GONE);
			findViewById(R.id.activity_cycling_record_detail_ride_btn).setVisibility(View.GONE);
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		mPullToRefreshListView.setOnRefreshListener(this);
		ListView listView = mPullToRefreshListView.getRefreshableView();
		// The map and record summary live in a list header so they scroll away with the photos and
		// comments; the header shifts list positions, which is why clicks resolve items through
		// the ListView rather than the adapter.
		mHeaderView = getLayoutInflater().inflate(R.layout.layout_cycling_record_detail_header, listView, false);
		mHeaderView.findViewById(R.id.layout_cycling_record_detail_map_clicker).setOnClickListener(this);
		listView.addHeaderView(mHeaderView);
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.layout_cycling_record_detail_header_map);
		// The map arrives later in onMapReady; until then updateMapTrack draws nothing.
		mapFragment.getMapAsync(this);
		
		mMapWidth = getWindowManager().getDefaultDisplay().getWidth();
		mMapHeight = (int) getResources().getDimension(R.dimen.google_map_height);
		mDetailAdapter = new PhotoAdapter();
		listView.setAdapter(mDetailAdapter);
		listView.setOnItemClickListener(this);
		
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_cycling_record_detail_ride_btn).setOnClickListener(this);

		mVisitCountView = (TextView) findViewById(R.id.activity_cycling_record_detail_visit_count);
		mCommentView = (TextView) findViewById(R.id.activity_cycling_record_detail_option_comment);
		mCommentView.setOnClickListener(this);

		mLikeView = (TextView) findViewById(R.id.activity_cycling_record_detail_option_like);
		mLikeView.setOnClickListener(this);
		mFavoriteView = (CheckBox) findViewById(R.id.activity_cycling_record_detail_option_favorite);
		mFavoriteView.setOnClickListener(this);
		mUserPhotoView = (UrlImageView) findViewById(R.id.layout_cycling_record_detail_header_user_avatar);
		mUserPhotoView.setOnClickListener(this);
		mUsernameView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_username);
		mTitleView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_title);
		mDescriptionView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_description);
		mLikedParent = (LinearLayout) findViewById(R.id.layout_cycling_record_detail_header_liked_parent);
		mLikedLayout = (LinearLayout) findViewById(R.id.layout_cycling_record_detail_header_liked_layout);
		mLikeMoreView = findViewById(R.id.layout_cycling_record_detail_header_liked_more);
		mLikeMoreCountView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_liked_count);
		// Each liker avatar slot gets the click listener here; updateUI later gives filled slots
		// the shared like-icon id so onClick can recognise them.
		int childCount = mLikedLayout.getChildCount();
		for(int i=0;i<childCount;i++){
			View likedIcon = mLikedLayout.getChildAt(i);
			likedIcon.setOnClickListener(this);
		}
		mMoreCheckBox = (CheckBox)findViewById(R.id.layout_cycling_record_detail_header_more_switch);
		mMoreCheckBox.setOnCheckedChangeListener(this);
		mMoreLayout = findViewById(R.id.layout_cycling_record_detail_header_more_data_layout);
		mCalorieView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_more_data_calorie);
		mMaxSpeedView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_more_data_max_speed);
		mAverageSpeedView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_more_data_average_speed);
		mStartTimeView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_more_data_start_time);
		mEndTimeView = (TextView) findViewById(R.id.layout_cycling_record_detail_header_more_data_end_time);
	}
	
	/**
	 * Refills all header, toolbar and list views from mRecordModel; called from onCreate and again
	 * after a successful detail reply.
	 */
	private void updateUI(){
		TextView tv = (TextView) findViewById(R.id.content_title);
		if(mIsPreviewAction){
			tv.setText(R.string.activity_record_detail_preview_title);
		}else{
			tv.setText(R.string.activity_record_detail_title);
		}
		updateMapTrack();
		
		tv = (TextView) mHeaderView.findViewById(R.id.layout_cycling_record_detail_header_city);
			tv.setText(mRecordModel.city);
		// distance is in meters: 8760 shows as "8.8km".
		String distance = String.format("%.1fkm", mRecordModel.distance/1000f);
		tv = (TextView) mHeaderView.findViewById(R.id.layout_cycling_record_detail_header_distance);
			tv.setText(distance);
		tv = (TextView) mHeaderView.findViewById(R.id.layout_cycling_record_detail_header_duration);
			// duration is in seconds and its unit is chosen by size: 45 shows 45 seconds, 150
			// truncates to 2 minutes, and 5400 shows 1.5 through the hour string.
			if(mRecordModel.duration < 60){// 单位：秒
				tv.setText(getResources().getQuantityString(R.plurals.duration_second_value, mRecordModel.duration, mRecordModel.duration));
			}else if(mRecordModel.duration < 60*60){// 单位：分钟
				tv.setText(getResources().getQuantityString(R.plurals.duration_minute_value, mRecordModel.duration/60, mRecordModel.duration/60));
			}else{// 单位：小时
				tv.setText(getString(R.string.duration_hour_value, mRecordModel.duration/3600f));
			}
			tv = (TextView) mHeaderView.findViewById(R.id.layout_cycling_record_detail_header_description);
		tv.setText(mRecordModel.description);
		mDetailAdapter.notifyDataSetChanged();
		mVisitCountView.setText(String.valueOf(mRecordModel.visitCount));
		mCommentView.setText(String.valueOf(mRecordModel.commentCount));
		mLikeView.setText(String.valueOf(mRecordModel.likeCount));
		// The left compound drawable's level is set to likeState, so its image can follow the
		// liked state; postResult sets it the same way after a like request.
		mLikeView.getCompoundDrawables()[0].setLevel(mRecordModel.likeState);
		mUserPhotoView.setImagePath(mRecordModel.user.avatar_url, 
				Tools.getDefaultUserAvatar(mRecordModel.user.gender), 40000);
		mUsernameView.setText(mRecordModel.user.name);
		mTitleView.setText(mRecordModel.title);
		if(mRecordModel.description != null && mRecordModel.description.length() > 0){
			mDescriptionView.setVisibility(View.VISIBLE);
			mDescriptionView.setText(mRecordModel.description);
		}else{
			mDescriptionView.setVisibility(View.GONE);
		}
		
		mFavoriteView.setChecked(mRecordModel.isFavorite == 1);
		// Liker avatars are hidden in preview and when the list is null or empty; the layout must
		// hold at least seven avatar children, since slots 0 to 6 are read without a bound check.
		if(mRecordModel.likeList != null && mRecordModel.likeList.size()>0 && !mIsPreviewAction){
			mLikedParent.setVisibility(View.VISIBLE);
			RoundPhotoView likedIcon;
			int size = mRecordModel.likeList.size();
			for(int i=0; i<7; i++){
				likedIcon = (RoundPhotoView) mLikedLayout.getChildAt(i);
				if(i < size){
					UserInfoModel userInfoModel = mRecordModel.likeList.get(i);
					MyLog.d("talletia", "get user "+userInfoModel.gender);
					likedIcon.setImagePath(userInfoModel.avatar_url, 
							Tools.getDefaultUserAvatar(userInfoModel.gender), 40000);
					// The shared id routes clicks on filled slots to the liker case in onClick,
					// which maps the view back to likeList by its child index.
					likedIcon.setId(R.id.layout_cycling_record_detail_like_icon);
					likedIcon.setVisibility(View.VISIBLE);
				}else{
					likedIcon.setVisibility(View.INVISIBLE);
				}
			}
			// With more than seven likes the seventh slot gives way to the more view showing the
			// total: likeCount 12 shows at most six avatars plus "12".
			if(mRecordModel.likeCount > 7){
				mLikedLayout.getChildAt(6).setVisibility(View.GONE);
				mLikeMoreView.setVisibility(View.VISIBLE);
				mLikeMoreCountView.setText(String.valueOf(mRecordModel.likeCount));
			}else{
				mLikeMoreView.setVisibility(View.GONE);
			}
		}else{
			mLikedParent.setVisibility(View.GONE);
		}
		// With timestamp2 at zero the extra stats switch is hidden and the stats views are left
		// unfilled.
		if(mRecordModel.timestamp2 == 0){
			mMoreCheckBox.setVisibility(View.GONE);
		}else{
			mMoreCheckBox.setVisibility(View.VISIBLE);
			mMaxSpeedView.setText(String.format("%.1f", mRecordModel.maxSpeed));
			if(mRecordModel.duration != 0){
				// Meters per second times 3.6 gives km/h: 9000 m over 1800 s shows 18.0; a zero
				// duration shows 0.0 instead of a float division by zero.
				float ave = mRecordModel.distance*3.6f/mRecordModel.duration;
				mAverageSpeedView.setText(String.format("%.1f", ave));
			}else{
				mAverageSpeedView.setText("0.0");
			}
			mCalorieView.setText(String.valueOf(mRecordModel.calorie));
			mStartTimeView.setText(Tools.formatTime(mRecordModel.timestamp));
			mEndTimeView.setText(Tools.formatTime(mRecordModel.timestamp2));
		}
	}
	
	/**
	 * Draws only when the map is ready, points exist and tripId is -1; it is called from both
	 * updateUI and onMapReady because either may come first.
	 */
	private void updateMapTrack(){
		if(mPoints != null && mPoints.size()>0 && mRecordModel.tripId == -1){
			if(mMapReady){
				PolylineOptions po = new PolylineOptions();
				po.addAll(mPoints);
				po.width(9.0f);
				po.color(Color.BLUE);
				mGoogleMap.addPolyline(po);
				
				// Start and end markers go on the first and last points; a single point puts both
				// on the same spot.
				MarkerOptions moStart = new MarkerOptions();
					moStart.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_start_location));
					moStart.position(mPoints.get(0));
				mGoogleMap.addMarker(moStart);
				MarkerOptions moEnd = new MarkerOptions();
					moEnd.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cycling_record_end_location));
					moEnd.position(mPoints.get(mPoints.size()-1));
				mGoogleMap.addMarker(moEnd);
				// calcRecordBounds may return null, in which case the camera stays where it was.
				CameraUpdate cu = calcRecordBounds(mPoints, 16f);
				if(cu != null) mGoogleMap.moveCamera(cu);
			}
		}
	}
	
	/**
	 * The progress dialog shown here is dismissed in postResult; without a connection only a toast
	 * appears and the record keeps the data from the intent.
	 */
	private void getTrackDetailByNetwork(){
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasNetwork = Tools.getConnectNetState(manager);
		if(hasNetwork){
			showProgressDialog(R.string.getting_record_detail);
			GetTrackDetailRequest request = new GetTrackDetailRequest(this, NETWORK_REQUEST_CODE_UPDATE);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id);
			request.execute();
		}else{
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
		
	@Override
	public void onMapReady(GoogleMap map) {
		mMapReady = true;
		mGoogleMap = map;
		mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);//关闭缩放手势
		mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);//关闭旋转手势
		mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);//关闭移动手势
		updateMapTrack();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_cycling_record_detail_like_icon:// 点赞用户头像点击事件
			// The child index equals the liker's index in likeList because updateUI fills the
			// slots in list order.
			int position = mLikedLayout.indexOfChild(v);
			UserInfoModel userInfoModel = mRecordModel.likeList.get(position);
			Intent intentProfile = new Intent(this, UserProfileActivity.class);
			intentProfile.putExtra("userinfo", userInfoModel);
			startActivity(intentProfile);
			break;
		case R.id.activity_cycling_record_detail_option_like:// 底部点赞事件
			// A uid of -1 means no user is signed in, so the login screen opens instead of sending
			// a like.
			if(SharedPreferencesTools.getMyUid(this) != -1){
				MobclickAgent.onEvent(this, "like track");
				// likeState 1 sends action 2 to undo the like; any other state sends 1.
				if(mRecordModel.likeState == 1){
					likeTrackByNetwork(2);
				}else{
					likeTrackByNetwork(1);
				}		
			}else{
				requestLogin();
			}
			
			break;
		case R.id.activity_cycling_record_detail_option_comment:// 底部评论事件
			if(SharedPreferencesTools.getMyUid(this) != -1){
				Intent commentActivityIntent = new Intent(this, CommentActivity.class);
				commentActivityIntent.putExtra("track_id", mRecordModel.id);
				commentActivityIntent.putExtra("avatar", mRecordModel.user.avatar_url);
				startActivityForResult(commentActivityIntent, REQUEST_CODE_COMMENT);			
			}else{
				requestLogin();
			}
			break;
		case R.id.activity_cycling_record_detail_option_favorite:// 底部收藏事件
			if(SharedPreferencesTools.getMyUid(this) != -1){
				MobclickAgent.onEvent(this, "favorite track");
				// The CheckBox has already toggled when this runs, so its new state is the one
				// requested; on a failed reply or a missing network it is put back to isFavorite.
				CheckBox cb = (CheckBox) v;
				boolean checked = cb.isChecked();
				favoriteTrackByNetwork(checked? 1 : 0);
			}else{
				CheckBox cb = (CheckBox) v;
				// The automatic toggle is undone before asking for login.
				cb.setChecked(false);
				requestLogin();
			}
			break;
		case R.id.activity_cycling_record_detail_ride_btn:
			MobclickAgent.onEvent(this, "ride on detail");
			Intent intent = new Intent(this, CyclingActivity.class);
			startActivity(intent);
			// Finishing here still goes through the overridden finish, so the caller receives the
			// updated counts.
			finish();
			break;
		case R.id.content_title_back_btn:// 返回键
			finish();
			break;
		case R.id.item_record_detail_comment_user_avatar:// 用户头像点击事件
			// The avatar sits two levels below the row root, so two getParent calls reach the row;
			// the ListView then maps that row back to its CommentModel, allowing for the header
			// rows.
			View row = (View) v.getParent().getParent();
			ListView listView = mPullToRefreshListView.getRefreshableView();
			CommentModel commentModel = (CommentModel)listView.getItemAtPosition(listView.getPositionForView(row));
			UserInfoModel commentUser = new UserInfoModel();
			commentUser.avatar_url = commentModel.userAvatar;
			commentUser.name = commentModel.username;
			commentUser.uid = commentModel.uid;
			Intent intentCommentProfile = new Intent(this, UserProfileActivity.class);
			intentCommentProfile.putExtra("userinfo", commentUser);
			startActivity(intentCommentProfile);
			break;
		case R.id.layout_cycling_record_detail_map_clicker:// 查看轨迹的地图事件
			// Which point list opens the full map depends on tripId; a null or empty list opens
			// nothing.
			if(mRecordModel.tripId != -1){
				if(mRoutePoints != null && mRoutePoints.size()>0){
					Intent intentPreview = new Intent(this, RecordMapActivity.class);
					intentPreview.putExtra("points", mRoutePoints);
					startActivity(intentPreview);
				}
			}else{
				if(mPoints != null && mPoints.size()>0){
					Intent intentPreview = new Intent(this, RecordMapActivity.class);
					intentPreview.putExtra("points", mPoints);
					startActivity(intentPreview);
				}
			}
			break;
		case R.id.layout_cycling_record_detail_header_user_avatar:// 用户头像
			Intent intentUserProfile = new Intent(this, UserProfileActivity.class);
			intentUserProfile.putExtra("userinfo", mRecordModel.user);
			startActivity(intentUserProfile);
			break;
		case R.id.layout_cycling_record_detail_header_liked_more:// 点击查看点赞用户列表
			Intent intentTrackLike = new Intent(this, TrackLikeActivity.class);
			intentTrackLike.putExtra("trackId", mRecordModel.id);
			intentTrackLike.putExtra("count", mRecordModel.likeCount);
			startActivity(intentTrackLike);
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		int lastId = 0;
		ArrayList<CommentModel> lists = mRecordModel.commentList;
		if(lists != null && lists.size()>0){
			CommentModel cm =  lists.get(lists.size()-1);
			lastId = cm.id;
		}
		getCommentsByNetwork(lastId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the comment screen's result is used: it returns the whole comment list and count,
		// which replace the local ones rather than being merged into them.
		if(resultCode == RESULT_OK){
			if (requestCode == REQUEST_CODE_COMMENT) {
				ArrayList<CommentModel> commentList = data.getParcelableArrayListExtra("comments");
				int commentCount = data.getIntExtra("count", 0);
				mRecordModel.commentCount = commentCount;
				mCommentView.setText(String.valueOf(mRecordModel.commentCount));
				mRecordModel.commentList = commentList;
				mDetailAdapter.notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Holds both halves of the shared row layout, since a row shows either its photo part or its
	 * comment part; the holder is stored as the row's tag so recycled rows skip the lookups.
	 */
	private final static class ViewHolder {
		private final View photoRoot;
		private final PhotoView photo;
		private final TextView description;
		private final TextView timestamp;
		
		private final View commentRoot;
		private final UrlImageView avatar;
		private final TextView username;
		private final TextView cTimestamp;
		private final TextView content;
		
		private ViewHolder(View root){
			photoRoot = root.findViewById(R.id.item_record_detail_photo_root);
			photo = (PhotoView) root.findViewById(R.id.item_record_detail_photo);
			description = (TextView) root.findViewById(R.id.item_record_detail_photo_description);
			timestamp = (TextView) root.findViewById(R.id.item_record_detail_photo_timestamp);
			
			commentRoot = root.findViewById(R.id.item_record_detail_comment_root);
			avatar = (UrlImageView) root.findViewById(R.id.item_record_detail_comment_user_avatar);
			username = (TextView) root.findViewById(R.id.item_record_detail_comment_username);
			cTimestamp = (TextView)root.findViewById(R.id.item_record_detail_comment_timestamp);
			content = (TextView) root.findViewById(R.id.item_record_detail_comment_content);
			
			root.setTag(this);
		}
	}
	
	/**
	 * Rows are all photos first, then all comments: with 3 photos and 2 comments the count is 5
	 * and position 4 is comment 1. In preview only photos are counted.
	 */
	private class PhotoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			int photoCount = mRecordModel.photoList == null? 0 : mRecordModel.photoList.size();
			if(!mIsPreviewAction){
				photoCount += mRecordModel.commentList == null ? 0 : mRecordModel.commentList.size();
			}
			return photoCount;
		}

		@Override
		public Object getItem(int position) {
			int photoCount = mRecordModel.photoList == null? 0 : mRecordModel.photoList.size();
			// Positions stay below getCount, so one past the photos implies commentList holds that
			// entry.
			return position<photoCount ? mRecordModel.photoList.get(position) : mRecordModel.commentList.get(position-photoCount);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports 0; rows are resolved by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			ViewHolder holder = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.item_recoed_detail_photo_comment, parent, false);
				holder = new ViewHolder(convertView);
				// The listener is attached only when a row is inflated and stays with it through
				// recycling, so each avatar click reaches onClick with the avatar's id.
				holder.avatar.setOnClickListener(CyclingRecordDetailActivity.this);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(object instanceof PhotoModel){
				PhotoModel photoModel = (PhotoModel)object;
				holder.photoRoot.setVisibility(View.VISIBLE);
				holder.commentRoot.setVisibility(View.GONE);
				if(photoModel.path != null && photoModel.path.length()>0){
					holder.photo.setVisibility(View.VISIBLE);
					holder.photo.setImagePath(photoModel.path, R.drawable.img_trip_default_2x, 480000);
				}else{
					// Clearing the drawable stops a recycled row from showing the previous row's
					// photo.
					holder.photo.setImageDrawable(null);
					holder.photo.setVisibility(View.GONE);
				}
				if(photoModel.description != null && photoModel.description.length()>0){
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(photoModel.description);
				}else{
					holder.description.setVisibility(View.GONE);
				}
				holder.timestamp.setText(Tools.formatTimeFriendly(CyclingRecordDetailActivity.this, photoModel.timestamp));
			}else if(object instanceof CommentModel){
				CommentModel commentModel = (CommentModel) object;
				holder.commentRoot.setVisibility(View.VISIBLE);
				holder.photoRoot.setVisibility(View.GONE);
				// A recycled photo row would otherwise keep its image while hidden.
				holder.photo.setImageDrawable(null);
				holder.avatar.setImagePath(commentModel.userAvatar, 
						Tools.getDefaultUserAvatar(commentModel.gender), 10000);
				holder.username.setText(commentModel.username);
				holder.cTimestamp.setText(Tools.formatTimeFriendly(CyclingRecordDetailActivity.this, commentModel.timestamp));
				if(commentModel.replyUsername != null && commentModel.replyUsername.length()>0){
					// A reply begins with a grey "reply name:" prefix built as HTML, then the
					// content; the whole formatted string, content included, goes through
					// Html.fromHtml before emoji parsing.
					String replyFormat = "<font color=\"#9b9b9b\">%s %s:</font> %s";
					Spanned reply = Html.fromHtml(String.format(replyFormat, getString(R.string.reply), 
							commentModel.replyUsername, commentModel.content));
					CharSequence charSequence = EmojiTools.getInstance(CyclingRecordDetailActivity.this).parse(CyclingRecordDetailActivity.this, reply);
					// The emoji parser may return null, and then the unparsed text is shown.
					if(charSequence == null) charSequence=reply;
					MyLog.d("talletia", "after parse " + charSequence);
					holder.content.setText(charSequence);
				}else{
					CharSequence charSequence =  EmojiTools.getInstance(CyclingRecordDetailActivity.this).parse(CyclingRecordDetailActivity.this, commentModel.content);
					if(charSequence == null) charSequence = commentModel.content;
					holder.content.setText(charSequence);
				}
			}
			return convertView;
		}

		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object object = parent.getItemAtPosition(position);
		if(object != null && object instanceof CommentModel){
			int senderUid = SharedPreferencesTools.getMyUid(this);
			if(senderUid != -1){
				CommentModel commentModel = (CommentModel)object;
				if(commentModel.uid == senderUid){
					showDeleteConfirmDialog(commentModel);
				}else{
					Intent commentActivityIntent = new Intent(this, CommentActivity.class);
					commentActivityIntent.putExtra("track_id", mRecordModel.id);
					commentActivityIntent.putExtra("reply_uid", commentModel.uid);
					commentActivityIntent.putExtra("reply_username", commentModel.username);
					startActivityForResult(commentActivityIntent, REQUEST_CODE_COMMENT);			
				}
			}else{
				requestLogin();
			}
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		if(NETWORK_REQUEST_CODE_UPDATE == requestCode){
			if(resultCode == 0){
				// The fetched record replaces the current one entirely, including any photo and
				// comment lists, and the points are rebuilt from its track with zero coordinates
				// dropped.
				mRecordModel = (RecordModel) resultData;
				mPoints = new ArrayList<LatLng>();
				if(mRecordModel.track != null && mRecordModel.track.size()>0){
					for(TrackModel tm: mRecordModel.track){
						if(tm.lat != 0d && tm.lon != 0d){
							mPoints.add(new LatLng(tm.lat, tm.lon));
						}
					}
				}
				updateUI();
			}else{
				showError(resultCode);
			}
		}else if(NETWORK_REQUEST_CODE_LIKE_TRACK == requestCode){
			if(resultCode == 0){
				LikeModel lm = (LikeModel) resultData;
				// The server's count and state are taken as they are rather than adjusted locally.
				mRecordModel.likeCount = lm.count;
				mRecordModel.likeState = lm.state;
				mLikeView.setText(String.valueOf(lm.count));
				mLikeView.getCompoundDrawables()[0].setLevel(lm.state);
				if(lm.state == 1){
					Toast.makeText(this, R.string.liked, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, R.string.disliked, Toast.LENGTH_SHORT).show();
				}
			}else{
				showError(resultCode);
			}
		}else if(NETWORK_REQUEST_CODE_FAVORITE_TRACK == requestCode){
			if(resultCode == 0){
				// The reply is the new favorite flag as text, so "1" reports favorited and any
				// other number reports cancellation.
				int isFavorite = Integer.valueOf(resultData.toString());
				if(isFavorite == 1){
					Toast.makeText(this, R.string.do_favorite, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, R.string.cancel_favorite, Toast.LENGTH_SHORT).show();
				}
				mRecordModel.isFavorite = isFavorite;
			}else{
				// On failure the CheckBox returns to the last confirmed flag.
				mFavoriteView.setChecked(mRecordModel.isFavorite == 1);
				showError(resultCode);
			}
		}else if(NETWORK_REQUEST_CODE_GET_MORE_COMMENTS == requestCode){
			// The refresh spinner is stopped before anything else, whatever the outcome.
			mPullToRefreshListView.onRefreshComplete();
			if(resultCode == 0){
				ArrayList<CommentModel> commentList = (ArrayList<CommentModel>) resultData;
				// New comments are appended after the loaded ones; an empty or null page leaves
				// the list as it was.
				if(commentList != null && commentList.size()>0){
					if(mRecordModel.commentList == null){
						mRecordModel.commentList = commentList;
					}else{
						for(CommentModel model : commentList){
							mRecordModel.commentList.add(model);
						}
					}
					mDetailAdapter.notifyDataSetChanged();
				}
			}else{
				showError(resultCode);
			}
		}else if(NETWORK_REQUEST_CODE_DELETE_COMMENT == requestCode){
			if(resultCode == 0){
				Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				// Only the first comment with the returned id is removed and the count drops by
				// one with it; an id that is not found leaves the list and count unchanged.
				int commentId = (Integer) resultData;
				int commentSize = mRecordModel.commentList.size();
				for(int i=0;i<commentSize;i++){
					CommentModel model = mRecordModel.commentList.get(i);
					if(model.id == commentId){
						mRecordModel.commentList.remove(i);
						mRecordModel.commentCount--;
						mCommentView.setText(String.valueOf(mRecordModel.commentCount));
						mDetailAdapter.notifyDataSetChanged();
						break;
					}
				}
			}else{
				showError(resultCode);
			}
		}
	}

	/**
	 * Cancel only closes the dialog; OK sends the delete request, whose reply postResult handles.
	 */
	private void showDeleteConfirmDialog(final CommentModel commentModel){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_delete_comment_confirm);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteCommentByNetwork(commentModel.id);
			}
		});
		builder.show();
	}
	
	/***
	 * 网络请求，喜欢骑行记录，与不喜欢骑行记录
	 * @param action 喜欢：1 不喜欢：2
	 */
	private void likeTrackByNetwork(int action){
		// Sends the record id with the action code; the progress dialog shown here is dismissed in
		// postResult.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasNetwork = Tools.getConnectNetState(manager);
		if(hasNetwork){
			showProgressDialog(R.string.sending_request);
			LikeTrackRequest request = new LikeTrackRequest(this, NETWORK_REQUEST_CODE_LIKE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id, action);
			request.execute();
		}else{
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * 网络请求，收藏/取消收藏骑行记录
	 * @param action
	 */
	private void favoriteTrackByNetwork(int action){
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasNetwork = Tools.getConnectNetState(manager);
		if(hasNetwork){
			showProgressDialog(R.string.sending_request);
			FavoriteTrackRequest request = new FavoriteTrackRequest(this, NETWORK_REQUEST_CODE_FAVORITE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id, action);
			request.execute();
		}else{
			// Without a network the CheckBox's click toggle is undone to match isFavorite.
			mFavoriteView.setChecked(mRecordModel.isFavorite == 1);
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	 /**
	  * Share callbacks that take no action.
	  */
	 private final SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {
			
		 @Override
		 public void onStart() {
				
		 }

		 @Override
		 public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			}
	};
	
	/**
	 * Returns type followed by the current time in milliseconds, or just the time when type is
	 * null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	} 
	
	/***
	 * 网络获取更多评论
	 * @param lastId 最后一条评论Id
	 */
	private void getCommentsByNetwork(int lastId){
		// No progress dialog is shown here; the pull-to-refresh spinner stands in, and it is
		// stopped at once when there is no connection.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasNetwork = Tools.getConnectNetState(manager);
		if(hasNetwork){
			GetCommentsRequest request = new GetCommentsRequest(this, NETWORK_REQUEST_CODE_GET_MORE_COMMENTS);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id, lastId);
			request.execute();
		}else{
			mPullToRefreshListView.onRefreshComplete();
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the comment id with no progress dialog; postResult removes the matching comment once
	 * the reply succeeds.
	 */
	private void deleteCommentByNetwork(int commentId){
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasNetwork = Tools.getConnectNetState(manager);
		if(hasNetwork){
			DeleteCommentRequest request = new DeleteCommentRequest(this, NETWORK_REQUEST_CODE_DELETE_COMMENT);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(commentId);
			request.execute();
		}else{
			mPullToRefreshListView.onRefreshComplete();
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static final String DESCRIPTOR = "com.umeng.share"; 
	
	/***
	 * 请求登录
	 */
	private void requestLogin(){
		// The login result is not handled in onActivityResult, so the user repeats the action
		// after signing in.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}
	
	/**
	 * The IUiListener callbacks take no action.
	 */
	@Override
	public void onComplete(Object arg0) {

	}

	@Override
	public void onError(UiError arg0) {
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mMoreLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}
