/*
 * Edits the height, weight, birth year and bicycle size that are sent to the watch, using one
 * scroll scale shared by four radio buttons. After binding to the watch connection service,
 * onServiceConnected reads the stored values, fills zeros with defaults, labels the radios and
 * positions the scale. Choosing a radio swaps the scale image and scrolls to the current value's
 * fraction of its range. Scrolling maps the fraction back into that range. Save passes the four
 * values to the binder and closes, but only once the binder is connected.
 */
package com.talletia.Talletia_i;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.MyScrollView;

public class WatchUserInformationActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
		MyScrollView.onScrollChangeListener, View.OnClickListener {

	private RadioGroup mRadioGroup;

	private RadioButton mBirthRadio; 
	private RadioButton mWeightRadio; 
	private RadioButton mHeightRadio; 
	private RadioButton mBicycleSizeRadio; 

	private TextView mValueView;
	private ImageView mScrollView;
	private ImageView mMaleView;
	private ImageView mBicycleView;
	private MyScrollView mScrollLayout;
	private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;

	/**
	 * Read from preferences; a value of 1 selects the larger default height and weight in
	 * onServiceConnected.
	 */
	private int mUserGender;

	private int mUserHeight;
	private int mUserWeight;
	private int mUserBirth;
	
	private String[] mBicycleSizeArray;
	/**
	 * Position in mBicycleSizeArray. It is set from the binder and used directly as an array
	 * index.
	 */
	private int mBicycleSizeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_user_information);

		mUserGender = SharedPreferencesTools.getUserGender(this);
		mBicycleSizeArray = getResources().getStringArray(R.array.watch_info_bicycle_size);
		initView();
		Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
		bindService(intent, mBleServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mBleServiceConnection);
	}

	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_watch_userinfo_save_btn).setOnClickListener(this);

		mRadioGroup = (RadioGroup) findViewById(R.id.activity_watch_userinfo_radio);
		mRadioGroup.setOnCheckedChangeListener(this);

		mMaleView = (ImageView) findViewById(R.id.activity_watch_userinfo_male);
		mBicycleView = (ImageView) findViewById(R.id.activity_watch_userinfo_bicycle);

		mScrollLayout = (MyScrollView) findViewById(R.id.activity_watch_user_info_scroll_layout);
		mScrollLayout.setOnScrollChangeListener(this);
		mScrollView = (ImageView) findViewById(R.id.activity_watch_user_info_scroll);

		mBirthRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_birth);
		mWeightRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_weight);
		mHeightRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_height);
		mBicycleSizeRadio = (RadioButton) findViewById(R.id.activity_watch_userinfo_radio_bicycle_size);

		mValueView = (TextView) findViewById(R.id.activity_watch_user_info_value);
	}
	
	@Override
	public void onScrollChange(float scrollValue) {
		// getCheckedRadioButtonId returns -1 when no radio is checked, which matches no case, so
		// scrolling then changes nothing.
		switch (mRadioGroup.getCheckedRadioButtonId()) {
		case R.id.activity_watch_userinfo_radio_birth:
			// scrollValue is the inverse of the fraction passed to scrollTo in updateContent.
			// Birth covers 1950 to 2010 with truncation; for example 0.5 gives 1980. Birth and
			// bicycle size refresh their text only on change, while weight and height always
			// refresh.
			int birth = (int) (60 * scrollValue) + 1950;
			if (mUserBirth != birth) {
				mValueView.setText(String.valueOf(birth));
				mBirthRadio.setText(String.valueOf(birth));
				mUserBirth = birth;
			}
			break;
		case R.id.activity_watch_userinfo_radio_weight:
			// Weight covers 30 to 120; for example 0.25 gives 22 plus 30, which is 52.
			int weight = (int) (90 * scrollValue) + 30;
			mUserWeight = weight;
			mValueView.setText(String.valueOf(weight));
			mWeightRadio.setText(String.valueOf(weight));
			break;
		case R.id.activity_watch_userinfo_radio_height:
			// Height covers 120 to 210; for example 0.5 gives 165.
			int height = (int) (90 * scrollValue) + 120;
			mUserHeight = height;
			mValueView.setText(String.valueOf(height));
			mHeightRadio.setText(String.valueOf(height));
			break;
		case R.id.activity_watch_userinfo_radio_bicycle_size:
			// The index is truncated toward zero; for example, with 5 sizes a value of 0.9 gives
			// index 3.
			int index = (int) ((mBicycleSizeArray.length - 1) * scrollValue);
			if (index != mBicycleSizeIndex) {
				mValueView.setText(mBicycleSizeArray[index]);
				mBicycleSizeRadio.setText(mBicycleSizeArray[index]);
				mBicycleSizeIndex = index;
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		updateContent(checkedId);
	}

	/**
	 * Each min and max pair must match the mapping in onScrollChange so that the scroll position
	 * and the value agree. For example, weight 60 scrolls to (60 - 30) / 90, which is about 0.333.
	 */
	private void updateContent(int checkId) {
		int min;
		int max;
		switch (checkId) {
		case R.id.activity_watch_userinfo_radio_birth:
			min = 1950;
			max = 2010;
			mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_birth);
			mScrollLayout.scrollTo((float)(mUserBirth - min) / (max - min));
			mValueView.setText(String.valueOf(mUserBirth));
			break;
		case R.id.activity_watch_userinfo_radio_weight:
			min = 30;
			max = 120;
			mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_weight);
			mScrollLayout.scrollTo((float)(mUserWeight - min) / (max - min));
			mValueView.setText(String.valueOf(mUserWeight));
			break;
		case R.id.activity_watch_userinfo_radio_height:
			min = 120;
			max = 210;
			mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_height);
			mScrollLayout.scrollTo((float)(mUserHeight - min) / (max - min));
			mValueView.setText(String.valueOf(mUserHeight));
			break;
		case R.id.activity_watch_userinfo_radio_bicycle_size:
			min = 0;
			max = mBicycleSizeArray.length - 1;
			mScrollView.setImageResource(R.drawable.watch_userinfo_scroll_bicycle_size);
			mScrollLayout.scrollTo((float)(mBicycleSizeIndex - min) / (max - min));
			mValueView.setText(mBicycleSizeArray[mBicycleSizeIndex]);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_watch_userinfo_save_btn:
			// Save does nothing until the binder is connected. After that it sends height, weight,
			// birth and size index in that order, then closes.
			if (mBinder != null) {
				mBinder.updateUserInfo(mUserHeight, mUserWeight, mUserBirth, mBicycleSizeIndex);
				finish();
			}
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
			mBicycleSizeIndex = mBinder.getBicycleSize();
			mUserHeight = mBinder.getUserHeight();
			mUserWeight = mBinder.getUserWeight();
			mUserBirth =mBinder.getUserBirth();
			// unset values fall back to defaults that depend on gender
			if (mUserHeight == 0) {
				mUserHeight = (mUserGender == 1 ? 175 : 160);
			}
			if (mUserWeight == 0) {
				mUserWeight = (mUserGender == 1 ? 60 : 45);
			}
			if (mUserBirth == 0){ 
				mUserBirth = 1990;
			}

			// Labels are set before updateContent so every radio shows its value, and the scale
			// then moves to the checked field's position.
			mBicycleSizeRadio.setText(mBicycleSizeArray[mBicycleSizeIndex]);
			mBirthRadio.setText(String.valueOf(mUserBirth));
			mWeightRadio.setText(String.valueOf(mUserWeight));
			mHeightRadio.setText(String.valueOf(mUserHeight));
			updateContent(mRadioGroup.getCheckedRadioButtonId());
		}
	};
}
