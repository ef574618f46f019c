/*
 * Shows a dialog offering to reconnect an unconnected watch, and closes itself once a connection
 * is reported. The reconnect button starts the connecting service with the bound device address
 * and shows a spinner, while a broadcast receiver, registered on the activity for the fragment's
 * whole life, calls dismiss when a connect-state broadcast says connected.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.talletia.Talletia_i.R;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;

public class WatchReconnectFragment extends DialogFragment {
	/**
	 * Kept so the click handler can change the title of the dialog that contains it.
	 */
	private AlertDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter("Talletia_i.Action.Ble.Connect.State.Change");
		// Registered with the activity itself, not LocalBroadcastManager, so the state broadcast
		// must come through the context.
		getActivity().registerReceiver(mWatchConnectStateChangeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(getActivity() != null)
			getActivity().unregisterReceiver(mWatchConnectStateChangeReceiver);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_watch_reconnect, null);
		final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.fragment_watch_reconnect_progress);
		Button reconnectButton = (Button) contentView.findViewById(R.id.fragment_watch_reconnect);
		reconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);
				// Disabling the button stops repeated reconnect requests while one is pending;
				// nothing in this class turns it back on.
				v.setEnabled(false);
				mDialog.setTitle(R.string.watch_reconnecting);
				
				Intent intent = new Intent(activity, TalletiaWatchConnectingService.class);
				intent.setAction("Talletia_i.Action.Ble.Reconnect");
				intent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, SharedPreferencesTools.getBoundDevice(activity));
				activity.startService(intent);
			}
		});
		
		Button cancelButton = (Button) contentView.findViewById(R.id.fragment_watch_reconnect_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the dialog; nothing is sent to the service.
				dismiss();
			}
		});
		
		builder.setView(contentView);
		builder.setTitle(R.string.watch_unconnected);
		
		mDialog = builder.create();
		
		return mDialog;
	}
	
	private final BroadcastReceiver mWatchConnectStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, so only an explicit true closes the dialog; a failed
			// attempt leaves the spinner running.
			boolean connect = intent.getBooleanExtra("connect", false);
			if(connect)
				dismiss();
		}
	};
}
