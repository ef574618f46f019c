/*
 * Scans for Bluetooth LE devices that advertise the watch service UUID, but only while the screen
 * is in the foreground. Each device found is added once to the list, with its address shown.
 * Tapping a row saves that address as the bound device and starts TalletiaWatchConnectingService
 * with a connect action and the address. It then opens WatchSettingActivity and closes this
 * screen.
 */
package com.talletia.Talletia_i;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.SharedPreferencesTools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Finds the watches around, binds the one the user picks and opens its settings.
 */
public class WatchConnectingActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, BluetoothAdapter.LeScanCallback {
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * This list is kept in the same order as the adapter's rows, so a row's position indexes the
	 * right device in onItemClick.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_connecting);
		setTitle(R.string.title_watch_connecting);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.activity_watch_connecting_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		// When BLE is unsupported, mBluetoothAdapter stays null, so onResume and onPause skip
		// scanning.
		if (!BleCmdTools.isBLESupported(this)) {
			showToast(R.string.ble_device_not_supported);
			finish();
			return;
		}
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				// The scan is filtered to the watch's service UUID and stopped again in onPause.
				mBluetoothAdapter.startLeScan(new UUID[] { TalletiaWatchConnectingService.TALLETIA_WATCH_SERVICE_UUID }, this);
			} else {
				// While Bluetooth is off, the system is asked to turn it on; the scan then starts
				// on the next resume.
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(this);
		}
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Scan results can arrive off the main thread, so the list is updated on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The same device advertises repeatedly, and this check keeps it to a single row.
				if (!mDevices.contains(device)) {
					mDevices.add(device);
					String name = device.getName();
					// A row shows the device's name and its address on separate lines, or only the
					// address when the name is unknown.
					mAdapter.add((name == null ? "" : name + "\n") + device.getAddress());
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String address = mDevices.get(position).getAddress();
		// Scanning stops before the service is asked to connect.
		mBluetoothAdapter.stopLeScan(this);
		SharedPreferencesTools.saveBoundDevice(this, address);
		Intent connect = new Intent(this, TalletiaWatchConnectingService.class);
		connect.setAction("Talletia_i.Action.Ble.Connect");
		connect.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, address);
		startService(connect);
		startActivity(new Intent(this, WatchSettingActivity.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
