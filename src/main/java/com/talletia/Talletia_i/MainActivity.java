/*
 * Hosts the home screen's content fragments beside a sliding menu that also shows the user's
 * avatar, name and unread-message badge. The menu shows the profile saved in
 * SharedPreferencesTools, and a uid of -1 is treated throughout as logged out. That profile and
 * the badge are refreshed on every resume, when the login broadcast arrives, and after Settings
 * returns RESULT_OK. The badge count comes from a GetUnreadMessageCountRequest whose answer
 * arrives in postResult. Menu items swap the fragment in R.id.activity_main_content or start other
 * activities.
 */
package com.talletia.Talletia_i;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talletia.fragment.FavoriteFragment;
import com.talletia.fragment.MainFragment;
import com.talletia.fragment.MessageFragment;
import com.talletia.fragment.MyRecordFragment;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetUnreadMessageCountRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.SlidingMenu;
import com.talletia.view.UrlImageView;

/**
 * The home screen under a sliding menu: home, my records, messages, feedback, settings and the
 * user's profile (or login).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, NetworkClient {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is true only while an instance of this
	 * activity exists.
	 */
	public static boolean sRunning;

	private static final int REQUEST_CODE_SETTINGS = 1;

	private SlidingMenu mSlidingMenu;
	private UrlImageView mAvatarView;
	private TextView mUsernameView;
	private TextView mMessageCountView;
	/**
	 * The uid seen at the last resume; it starts at -1 so that a first resume while logged in
	 * counts as a change.
	 */
	private int mResumedUid = -1;

	/**
	 * The login broadcast can arrive while this screen is behind another one, so the menu is
	 * brought up to date without waiting for onResume.
	 */
	private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUser();
			getUnreadMessageCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sRunning = true;
		setContentView(R.layout.activity_main);
		mSlidingMenu = (SlidingMenu) findViewById(R.id.activity_main_sliding_menu);
		mAvatarView = (UrlImageView) findViewById(R.id.activity_main_menu_avatar);
		mUsernameView = (TextView) findViewById(R.id.activity_main_menu_username);
		mMessageCountView = (TextView) findViewById(R.id.activity_main_menu_message_count);
		findViewById(R.id.activity_main_menu_user).setOnClickListener(this);
		findViewById(R.id.activity_main_menu_home).setOnClickListener(this);
		findViewById(R.id.activity_main_menu_record).setOnClickListener(this);
		findViewById(R.id.activity_main_menu_message).setOnClickListener(this);
		findViewById(R.id.activity_main_menu_feedback).setOnClickListener(this);
		findViewById(R.id.activity_main_menu_settings).setOnClickListener(this);
		registerReceiver(mLoginReceiver, new IntentFilter("Talletia_i.Action.Login"));
		// After recreation the fragment manager puts back the fragment that was shown, so a new
		// MainFragment is added only on a fresh start.
		if (savedInstanceState == null) {
			showFragment(new MainFragment());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUser();
		getUnreadMessageCount();
		// A favorites tab opened while logged out lists the user's favorites after a login.
		int uid = SharedPreferencesTools.getMyUid(this);
		// This fires only when someone is logged in and the uid differs from the last resume. For
		// example, a resume at -1 followed by a login as uid 42 refreshes the tab; the next
		// resume, still at 42, does not.
		if (uid != -1 && uid != mResumedUid && getFragmentManager().findFragmentById(R.id.fragment_main_real_content) instanceof FavoriteFragment) {
			((MainFragment) getFragmentManager().findFragmentById(R.id.activity_main_content)).onTabChanged("favorite");
		}
		mResumedUid = uid;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoginReceiver);
		sRunning = false;
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open menu; only a second one leaves the activity.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	private void showFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.activity_main_content, fragment).commit();
		// Picking an item also slides the menu away so that the new content is visible.
		mSlidingMenu.showContent();
	}

	private void showUser() {
		UserInfoModel user = SharedPreferencesTools.loadUserInfo(this);
		// The image falls back to a default avatar chosen by the user's gender.
		mAvatarView.setImagePath(user.avatar_url, Tools.getDefaultUserAvatar(user.gender), 10000);
		if (user.uid == -1) {
			mUsernameView.setText(R.string.login);
			// When logged out, the badge is hidden here. When logged in, it is left to postResult,
			// which sets both its text and its visibility.
			mMessageCountView.setVisibility(View.GONE);
		} else {
			mUsernameView.setText(user.name);
		}
	}

	private void getUnreadMessageCount() {
		// Logged-out users send no request, so the badge keeps whatever showUser set.
		if (SharedPreferencesTools.getMyUid(this) != -1) {
			GetUnreadMessageCountRequest request = new GetUnreadMessageCountRequest(this, 0);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.execute();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// A resultCode of 0 means success. The uid is checked again because a logout can happen
		// while the request is in flight, and a late answer must not bring the badge back.
		if (resultCode == 0 && SharedPreferencesTools.getMyUid(this) != -1) {
			int count = Integer.parseInt(resultData.toString());
			mMessageCountView.setText(String.valueOf(count));
			// A count of 0 hides the badge, while any positive count shows it.
			mMessageCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_main_menu_user:
			if (SharedPreferencesTools.getMyUid(this) == -1) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				Intent intent = new Intent(this, UserProfileActivity.class);
				// The profile screen gets the saved UserInfoModel as a Parcelable extra.
				intent.putExtra("userinfo", SharedPreferencesTools.loadUserInfo(this));
				startActivity(intent);
			}
			break;
		case R.id.activity_main_menu_home:
			showFragment(new MainFragment());
			break;
		case R.id.activity_main_menu_record:
			showFragment(new MyRecordFragment());
			break;
		case R.id.activity_main_menu_message:
			showFragment(new MessageFragment());
			break;
		case R.id.activity_main_menu_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.activity_main_menu_settings:
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Settings reports RESULT_OK when it changed the profile, so only then is the menu
		// redrawn.
		if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
			showUser();
		}
	}
}
