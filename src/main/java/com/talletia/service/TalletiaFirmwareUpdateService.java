package com.talletia.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talletia.ble.dfu.DfuSettingsConstants;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends a firmware image to the watch once it has come back as a DFU target: the legacy DFU
 * exchange of start, init (the image's CRC-16), the image in packets with a receipt every
 * SETTINGS_NUMBER_OF_PACKETS, validate, then activate and reset. Progress and errors go out as
 * the DFU broadcasts that WatchFirmwareUpdateFragment hears.
 */
public class TalletiaFirmwareUpdateService extends Service {
	public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	public static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
	public static final String BROADCAST_ACTION = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION";
	public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
	public static final String EXTRA_ACTION = "no.nordicsemi.android.dfu.extra.EXTRA_ACTION";
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
	public static final int ACTION_ABORT = 2;

	public static final int PROGRESS_CONNECTING = -1;
	public static final int PROGRESS_STARTING = -2;
	public static final int PROGRESS_VALIDATING = -4;
	public static final int PROGRESS_DISCONNECTING = -5;
	public static final int PROGRESS_COMPLETED = -6;
	public static final int PROGRESS_ABORTED = -7;

	public static final int ERROR_DEVICE_DISCONNECTED = 0x1000;
	public static final int ERROR_FILE_ERROR = 0x1001;
	public static final int ERROR_SERVICE_NOT_FOUND = 0x1002;
	public static final int ERROR_TIMEOUT = 0x1003;
	/** A response of the watch other than success, with its status in the low byte. */
	public static final int ERROR_REMOTE = 0x2000;

	private static final int OP_START_DFU = 1, OP_INIT_PARAMS = 2, OP_RECEIVE_FIRMWARE = 3, OP_VALIDATE = 4,
			OP_ACTIVATE_AND_RESET = 5, OP_RESET = 6, OP_RECEIPT_REQUEST = 8, OP_RESPONSE = 0x10, OP_RECEIPT = 0x11;
	private static final int PACKET_BYTES = 20;
	private static final long TIMEOUT_SECONDS = 10;

	private static final String EVENT_CONNECTED = "connected", EVENT_DISCONNECTED = "disconnected",
			EVENT_DISCOVERED = "discovered", EVENT_WRITTEN = "written";

	private static class DfuException extends Exception {
		final int error;

		DfuException(int error) {
			this.error = error;
		}
	}

	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	private final LinkedBlockingQueue<byte[]> mNotifications = new LinkedBlockingQueue<byte[]>();
	private volatile boolean mAborted;
	private BluetoothGatt mGatt;

	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_ABORT) {
				mAborted = true;
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			mEvents.add(newState == BluetoothProfile.STATE_CONNECTED ? EVENT_CONNECTED : EVENT_DISCONNECTED);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mEvents.add(EVENT_DISCOVERED);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mEvents.add(EVENT_WRITTEN);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mEvents.add(EVENT_WRITTEN);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			mNotifications.add(value == null ? new byte[0] : value.clone());
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, new IntentFilter(BROADCAST_ACTION));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		final String path = intent.getStringExtra(EXTRA_FILE_PATH);
		mAborted = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				update(address, path);
				stopSelf();
			}
		}, "dfu").start();
		return START_NOT_STICKY;
	}

	private void broadcast(String action, int data) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void update(String address, String path) {
		mEvents.clear();
		mNotifications.clear();
		try {
			byte[] image = readImage(path);
			broadcast(BROADCAST_PROGRESS, PROGRESS_CONNECTING);
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			mGatt = device.connectGatt(this, false, mGattCallback);
			await(EVENT_CONNECTED);
			mGatt.discoverServices();
			await(EVENT_DISCOVERED);
			BluetoothGattService service = mGatt.getService(DFU_SERVICE_UUID);
			BluetoothGattCharacteristic controlPoint = service == null ? null : service.getCharacteristic(DFU_CONTROL_POINT_UUID);
			BluetoothGattCharacteristic packet = service == null ? null : service.getCharacteristic(DFU_PACKET_UUID);
			BluetoothGattDescriptor config = controlPoint == null ? null : controlPoint.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (packet == null || config == null) {
				throw new DfuException(ERROR_SERVICE_NOT_FOUND);
			}
			mGatt.setCharacteristicNotification(controlPoint, true);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mGatt.writeDescriptor(config);
			await(EVENT_WRITTEN);

			broadcast(BROADCAST_PROGRESS, PROGRESS_STARTING);
			write(controlPoint, new byte[] { OP_START_DFU, 4 });
			byte[] sizes = new byte[12];
			BleCmdTools.setValue(sizes, image.length, BleCmdTools.FORMAT_UINT32, 8);
			write(packet, sizes);
			awaitResponse(OP_START_DFU);

			write(controlPoint, new byte[] { OP_INIT_PARAMS, 0 });
			byte[] crc = new byte[2];
			BleCmdTools.setValue(crc, crc16(image), BleCmdTools.FORMAT_UINT16, 0);
			write(packet, crc);
			write(controlPoint, new byte[] { OP_INIT_PARAMS, 1 });
			awaitResponse(OP_INIT_PARAMS);

			int receiptEvery = numberOfPackets();
			byte[] request = new byte[3];
			request[0] = OP_RECEIPT_REQUEST;
			BleCmdTools.setValue(request, receiptEvery, BleCmdTools.FORMAT_UINT16, 1);
			write(controlPoint, request);
			write(controlPoint, new byte[] { OP_RECEIVE_FIRMWARE });
			int sent = 0, packets = 0, percent = -1;
			while (sent < image.length) {
				if (mAborted) {
					abort(controlPoint);
					return;
				}
				int length = Math.min(PACKET_BYTES, image.length - sent);
				write(packet, Arrays.copyOfRange(image, sent, sent + length));
				sent += length;
				if (++packets % receiptEvery == 0 && sent < image.length) {
					awaitNotification(OP_RECEIPT);
				}
				if (sent * 100 / image.length != percent) {
					percent = sent * 100 / image.length;
					broadcast(BROADCAST_PROGRESS, percent);
				}
			}
			awaitResponse(OP_RECEIVE_FIRMWARE);

			broadcast(BROADCAST_PROGRESS, PROGRESS_VALIDATING);
			write(controlPoint, new byte[] { OP_VALIDATE });
			awaitResponse(OP_VALIDATE);

			broadcast(BROADCAST_PROGRESS, PROGRESS_DISCONNECTING);
			controlPoint.setValue(new byte[] { OP_ACTIVATE_AND_RESET });
			mGatt.writeCharacteristic(controlPoint);
			await(EVENT_DISCONNECTED);
			mGatt.close();
			mGatt = null;
			broadcast(BROADCAST_PROGRESS, PROGRESS_COMPLETED);
		} catch (DfuException e) {
			MyLog.e("talletia", "dfu failed " + e.error);
			broadcast(BROADCAST_ERROR, e.error);
			close();
		}
	}

	/** Tells the watch to reset back to its old firmware, and lets it go. */
	private void abort(BluetoothGattCharacteristic controlPoint) {
		controlPoint.setValue(new byte[] { OP_RESET });
		mGatt.writeCharacteristic(controlPoint);
		broadcast(BROADCAST_PROGRESS, PROGRESS_ABORTED);
		close();
	}

	private void close() {
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
	}

	private static byte[] readImage(String path) throws DfuException {
		try {
			File file = new File(path);
			byte[] image = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < image.length) {
					int count = in.read(image, read, image.length - read);
					if (count < 0) {
						throw new IOException("short file");
					}
					read += count;
				}
			} finally {
				in.close();
			}
			if (image.length == 0) {
				throw new DfuException(ERROR_FILE_ERROR);
			}
			return image;
		} catch (IOException e) {
			throw new DfuException(ERROR_FILE_ERROR);
		}
	}

	/** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF), as the legacy init packet carries it. */
	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private int numberOfPackets() {
		String value = PreferenceManager.getDefaultSharedPreferences(this).getString(
				DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS,
				String.valueOf(DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS_DEFAULT));
		try {
			return Math.max(1, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS_DEFAULT;
		}
	}

	private void write(BluetoothGattCharacteristic characteristic, byte[] value) throws DfuException {
		characteristic.setValue(value);
		mGatt.writeCharacteristic(characteristic);
		await(EVENT_WRITTEN);
	}

	/** Waits for the event; a disconnection or a timeout fails. */
	private void await(String event) throws DfuException {
		while (true) {
			String next = poll(mEvents);
			if (event.equals(next)) {
				return;
			}
			if (EVENT_DISCONNECTED.equals(next)) {
				throw new DfuException(ERROR_DEVICE_DISCONNECTED);
			}
		}
	}

	private static <T> T poll(LinkedBlockingQueue<T> queue) throws DfuException {
		try {
			T next = queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (next != null) {
				return next;
			}
		} catch (InterruptedException e) {
			// a timeout, as below
		}
		throw new DfuException(ERROR_TIMEOUT);
	}

	private byte[] awaitNotification(int opCode) throws DfuException {
		while (true) {
			byte[] value = poll(mNotifications);
			if (value.length > 0 && (value[0] & 0xFF) == opCode) {
				return value;
			}
		}
	}

	private void awaitResponse(int request) throws DfuException {
		while (true) {
			byte[] value = awaitNotification(OP_RESPONSE);
			if (value.length >= 3 && value[1] == request) {
				if (value[2] != 1) {
					throw new DfuException(ERROR_REMOTE | (value[2] & 0xFF));
				}
				return;
			}
		}
	}
}
