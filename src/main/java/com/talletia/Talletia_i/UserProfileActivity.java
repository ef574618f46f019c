/*
 * Shows a user's avatar and name above three tabs whose content is swapped in as fragments. The
 * TabHost tabs hold placeholder content from DummyTabFactory. onTabChanged looks up the fragment
 * class for the selected tag in mTabList, creates it with the shown user's uid, and puts it into
 * the real content area. The settings button appears only on the viewer's own profile and opens
 * UserSettingActivity; afterwards onActivityResult reloads the stored user info to refresh the
 * header.
 */
package com.talletia.Talletia_i;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.fragment.AchievementFragment;
import com.talletia.fragment.FavoriteFragment;
import com.talletia.fragment.UserRecordFragment;
import com.talletia.model.UserInfoModel;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.DummyTabFactory;
import com.talletia.view.UrlImageView;

import java.util.HashMap;

public class UserProfileActivity extends Activity implements View.OnClickListener, TabHost.OnTabChangeListener {
	
	private static final int REQUEST_CODE_EDIT_PROFILE = 0;
	private static final String TAB_RECORD = "record";
	private static final String TAB_FAVORITE = "favorite";
	private static final String TAB_ACHIEVEMENT = "achievement";
	
	/**
	 * Comes from the "userinfo" parcelable extra; initView and onTabChanged dereference it, so the
	 * extra is required.
	 */
	public UserInfoModel mUserinfo;
	private UrlImageView mPhotoView;
	private TextView mUsernameView;
	private TabHost mTabHost;
	/**
	 * Maps each tab tag to the fragment class name that onTabChanged instantiates.
	 */
	private HashMap<String, String> mTabList = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_profile);
		
        mUserinfo = getIntent().getParcelableExtra("userinfo");
        initView();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.content_title);
		title.setText(R.string.activity_user_profile_title);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		
		mPhotoView = (UrlImageView) findViewById(R.id.activity_user_profile_photo);
		mPhotoView.setImagePath(mUserinfo.avatar_url, 
				Tools.getDefaultUserAvatar(mUserinfo.gender), 
				40000);
		mUsernameView = (TextView) findViewById(R.id.activity_user_profile_name); 
		mUsernameView.setText(mUserinfo.name);
		
		ImageButton setting = (ImageButton) findViewById(R.id.activity_user_profile_setting);
		setting.setOnClickListener(this);
		int uid = SharedPreferencesTools.getMyUid(this);
		// Only a stored uid equal to the profile's uid shows the settings button; otherwise GONE
		// also frees its space.
		if(uid == mUserinfo.uid) {
			setting.setVisibility(View.VISIBLE);
		} else {
			setting.setVisibility(View.GONE);
		}

		mTabHost = (TabHost) findViewById(R.id.activity_user_profile_tabhost);
		mTabHost.setup();
		// The map and the listener are set before any tab is added, so a tab change raised while
		// tabs are added already finds its class name.
		mTabList.put(TAB_RECORD, UserRecordFragment.class.getName());
		mTabList.put(TAB_FAVORITE, FavoriteFragment.class.getName());
		mTabList.put(TAB_ACHIEVEMENT,AchievementFragment.class.getName());
		mTabHost.setOnTabChangedListener(this);
		
		TextView tab1 = (TextView) getLayoutInflater().inflate(R.layout.layout_profile_tab, null);
		tab1.setText(R.string.tab_user_record);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_RECORD)
				.setIndicator(tab1)
				.setContent(new DummyTabFactory(this)));
		
		TextView tab2 = (TextView) getLayoutInflater().inflate(R.layout.layout_profile_tab, null);
		tab2.setText(R.string.tab_favorite);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_FAVORITE)
				.setIndicator(tab2)
				.setContent(new DummyTabFactory(this)));
		
		TextView tab3 = (TextView) getLayoutInflater().inflate(R.layout.layout_profile_tab, null);
		tab3.setText(R.string.tab_user_achievement);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ACHIEVEMENT)
				.setIndicator(tab3)
				.setContent(new DummyTabFactory(this)));
		// Makes the record tab the selected one at start.
		mTabHost.setCurrentTabByTag(TAB_RECORD);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.activity_user_profile_setting:
			Intent intent = new Intent(this, UserSettingActivity.class);
			intent.putExtra("userinfo", mUserinfo);
			startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		if(requestcode == REQUEST_CODE_EDIT_PROFILE
				&& resultcode == Activity.RESULT_OK) {
			// The edited data is read back from shared preferences, not from the result intent, so
			// the header shows what UserSettingActivity saved.
			mUserinfo = SharedPreferencesTools.loadUserInfo(this);
			mPhotoView.setImagePath(mUserinfo.avatar_url, 
					Tools.getDefaultUserAvatar(mUserinfo.gender), 
					40000);
			mUsernameView.setText(mUserinfo.name);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		Bundle arguments = new Bundle();
		// Each fragment learns which user to show from "uid"; "from_profile" is true for all three
		// tabs.
		arguments.putInt("uid", mUserinfo.uid);
		arguments.putBoolean("from_profile", true);
		Fragment fragment = Fragment.instantiate(this, mTabList.get(tabId), arguments);
		// replace removes the previous tab's fragment, so the content area holds one tab fragment
		// at a time.
		getFragmentManager().beginTransaction()
			.replace(R.id.activity_user_profile_real_content, fragment)
			.commit();
	}

}
