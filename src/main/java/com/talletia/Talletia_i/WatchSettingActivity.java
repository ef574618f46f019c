/*
 * Shows and controls the bound watch through a binder from TalletiaWatchConnectingService. The
 * screen is redrawn when the binder arrives and on each connection-state broadcast. Checking a
 * style radio previews that style on the watch, and the apply button makes it stick. The four
 * message switches write their state straight to SharedPreferencesTools. Back and unbind always
 * work; every other action needs a connected watch and otherwise opens a reconnect dialog. The
 * firmware check posts the watch's version code to the server and opens an update dialog with the
 * download path it returns.
 */
package com.talletia.Talletia_i;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talletia.fragment.WatchFirmwareUpdateFragment;
import com.talletia.fragment.WatchReconnectFragment;
import com.talletia.model.UpdateModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.CheckWatchUpdateRequest;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;

/**
 * The bound watch: its state and version, its style, which messages it is sent, and the ways to
 * its rides, its user data, its firmware and unbinding.
 */
public class WatchSettingActivity extends BaseActivity implements View.OnClickListener, NetworkClient,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * The index in this array is the style number used by the binder. For example, a watch
	 * reporting style 2 checks R.id.activity_watch_setting_style_2.
	 */
	private static final int[] STYLE_IDS = { R.id.activity_watch_setting_style_0, R.id.activity_watch_setting_style_1,
			R.id.activity_watch_setting_style_2, R.id.activity_watch_setting_style_3 };

	/**
	 * The binder is null until the service connects and again after it disconnects, so isConnected
	 * checks it before any call.
	 */
	private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;
	private TextView mStateView;
	private TextView mVersionView;
	private RadioGroup mStyleGroup;
	private CheckBox mTelSwitch, mQQSwitch, mWechatSwitch, mLineSwitch;

	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateState();
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
			// The state is redrawn once the binder arrives, because any earlier redraw saw it as
			// null and showed the watch as unconnected.
			updateState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_setting);
		setTitle(R.string.title_watch_setting);
		mStateView = (TextView) findViewById(R.id.activity_watch_setting_state);
		mVersionView = (TextView) findViewById(R.id.activity_watch_setting_version);
		mStyleGroup = (RadioGroup) findViewById(R.id.activity_watch_setting_style);
		mTelSwitch = (CheckBox) findViewById(R.id.activity_watch_setting_message_tel);
		mQQSwitch = (CheckBox) findViewById(R.id.activity_watch_setting_message_qq);
		mWechatSwitch = (CheckBox) findViewById(R.id.activity_watch_setting_message_wechat);
		mLineSwitch = (CheckBox) findViewById(R.id.activity_watch_setting_message_line);
		// The saved values are set before the listeners are attached, so these calls do not write
		// the preferences back.
		mTelSwitch.setChecked(SharedPreferencesTools.getTelMessageEnable(this));
		mQQSwitch.setChecked(SharedPreferencesTools.getQQMessageEnable(this));
		mWechatSwitch.setChecked(SharedPreferencesTools.getWechatMessageEnable(this));
		mLineSwitch.setChecked(SharedPreferencesTools.getLineMessageEnable(this));
		for (CheckBox box : new CheckBox[] { mTelSwitch, mQQSwitch, mWechatSwitch, mLineSwitch }) {
			box.setOnCheckedChangeListener(this);
		}
		for (int id : new int[] { R.id.content_title_back_btn, R.id.activity_watch_setting_state,
				R.id.activity_watch_setting_style_apply, R.id.activity_watch_setting_sync,
				R.id.activity_watch_setting_user_info, R.id.activity_watch_setting_firmware,
				R.id.activity_watch_setting_unbind }) {
			findViewById(id).setOnClickListener(this);
		}
		// The receiver and the service binding are both released in onDestroy.
		registerReceiver(mStateReceiver, new IntentFilter("Talletia_i.Action.Ble.Connect.State.Change"));
		bindService(new Intent(this, TalletiaWatchConnectingService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mStateReceiver);
		unbindService(mConnection);
	}

	private boolean isConnected() {
		return mBinder != null && mBinder.isConnected();
	}

	private void updateState() {
		// The listener is detached while the radio is set from the watch's own state, so the check
		// does not send a preview back to the watch.
		mStyleGroup.setOnCheckedChangeListener(null);
		if (isConnected()) {
			mStateView.setText(R.string.watch_connected_notification_title);
			mVersionView.setText(mBinder.getDeviceVersionName());
			int style = mBinder.getWatchStyle();
			// A style outside 0 to 3 leaves the radio group as it was.
			if (style >= 0 && style < STYLE_IDS.length) {
				mStyleGroup.check(STYLE_IDS[style]);
			}
		} else {
			mStateView.setText(R.string.watch_unconnected);
			mVersionView.setText("");
		}
		mStyleGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Returns the STYLE_IDS index of the checked radio, or -1 when none is checked.
	 */
	private int getCheckedStyle() {
		for (int i = 0; i < STYLE_IDS.length; i++) {
			if (STYLE_IDS[i] == mStyleGroup.getCheckedRadioButtonId()) {
				return i;
			}
		}
		return -1;
	}

	/** Shows the style on the watch for a look, until one is applied. */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (isConnected() && getCheckedStyle() >= 0) {
			mBinder.updatePreviewWatchStyle(getCheckedStyle());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Any button other than the first three is taken to be the Line switch.
		if (button == mTelSwitch) {
			SharedPreferencesTools.setTelMessageEnable(this, checked);
		} else if (button == mQQSwitch) {
			SharedPreferencesTools.setQQMessageEnable(this, checked);
		} else if (button == mWechatSwitch) {
			SharedPreferencesTools.setWechatMessageEnable(this, checked);
		} else {
			SharedPreferencesTools.setLineMessageEnable(this, checked);
		}
	}

	@Override
	public void onClick(View v) {
		// Back and unbind are checked before the connection, so both work while disconnected.
		// Every later branch runs only when a watch is connected.
		if (v.getId() == R.id.content_title_back_btn) {
			finish();
		} else if (v.getId() == R.id.activity_watch_setting_unbind) {
			// An empty bound-device address is stored, then the service is sent the disconnect
			// action before the screen closes.
			SharedPreferencesTools.saveBoundDevice(this, "");
			Intent intent = new Intent(this, TalletiaWatchConnectingService.class);
			intent.setAction("Talletia_i.Action.Ble.Disconnect");
			startService(intent);
			finish();
		} else if (!isConnected()) {
			new WatchReconnectFragment().show(getFragmentManager(), "reconnect");
		} else if (v.getId() == R.id.activity_watch_setting_style_apply) {
			if (getCheckedStyle() >= 0) {
				mBinder.updateWatchStyle(getCheckedStyle());
			}
		} else if (v.getId() == R.id.activity_watch_setting_sync) {
			startActivity(new Intent(this, WatchSynchronizeActivity.class));
		} else if (v.getId() == R.id.activity_watch_setting_user_info) {
			startActivity(new Intent(this, WatchUserInformationActivity.class));
		} else if (v.getId() == R.id.activity_watch_setting_firmware) {
			showProgressDialog(R.string.checking_update);
			CheckWatchUpdateRequest request = new CheckWatchUpdateRequest(this, 0);
			// The watch's current version code is sent; this is the only request here, which is
			// why postResult does not look at the request code.
			request.setData(mBinder.getDeviceVersionCode());
			request.execute();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		// On success the UpdateModel's path is passed as the "url" argument of the firmware update
		// dialog, and any failure shows the error.
		if (resultCode == 0) {
			Bundle args = new Bundle();
			args.putString("url", ((UpdateModel) resultData).path);
			DialogFragment fragment = new WatchFirmwareUpdateFragment();
			fragment.setArguments(args);
			fragment.show(getFragmentManager(), "firmware");
		} else {
			showError(resultCode);
		}
	}
}
