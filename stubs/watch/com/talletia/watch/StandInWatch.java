/*
 * Plays the watch's side of the app's Bluetooth protocol over Robolectric's shadows, so that tests
 * can drive a device without hardware. Connecting through the shadow's interceptor installs a
 * Radio between the app's callback and the link; Radio records each write and forwards every
 * answer from the single mRadio thread after a short pause. Frames written to FFF2 are collected
 * in mIncoming until whole, and then checked, logged and applied to the public fields. A write of
 * 1 to the DFU control point only marks the watch as a DFU target, and the app must drop and
 * reopen the link itself. The next connection then offers only the DFU service, and the dfu method
 * steps through start, init, image, validate and reset.
 */
package com.talletia.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Talletia Bluetooth watch, a device that can't be had: it plays the watch's
 * side of the app's own protocol over Robolectric's Bluetooth shadows. It is found by a scan,
 * offers the watch service (characteristic FFF2 with its notify, version and date-time
 * descriptors) and, unless made without it, the DFU service, answers the handshake, keeps what the app writes (rides
 * started and ended, ride data, user data, styles, messages, sync options), reports ride data and
 * the pedal sensor, sends its stored rides when asked to sync, and on {1, 4} to its DFU control
 * point drops the link and comes back as the DFU target, which takes the image, checks its size
 * and CRC, validates, resets and then reports the new version. Like a real device it answers
 * from its own thread, never inside the app's call.
 */
public class StandInWatch {
	static final UUID WATCH_SERVICE = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
	static final UUID WATCH_CHARACTERISTIC = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID VERSION_DESCRIPTOR = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
	static final UUID DATETIME_DESCRIPTOR = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
	static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	private static final long LINK_SETUP_MILLIS = 100;
	/** How long the watch takes to store a packet of the image. */
	private static final long PACKET_MILLIS = 5;
	static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

	/** A command the app sent, its code and data. */
	public static class Command {
		public final int cmd;
		public final byte[] data;

		Command(int cmd, byte[] data) {
			this.cmd = cmd;
			this.data = data;
		}
	}

	private final BluetoothDevice mDevice;
	private final ExecutorService mRadio = Executors.newSingleThreadExecutor();
	private final List<Command> mCommands = new ArrayList<Command>();
	private final List<byte[]> mRides = new ArrayList<byte[]>();
	private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();

	private BluetoothGatt mGatt;
	private BluetoothGatt mDfuGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	private boolean mDfuTarget;

	public int versionCode;
	public String versionName;
	public int style, previewStyle = -1, bicycleSize = 2, height = 170, weight = 65, birth = 1990;
	public boolean riding;
	public byte[] clock;
	/** False for a watch made without the DFU service. */
	public boolean updatable = true;

	// the DFU target's state
	private int mImageSize, mImageCrc, mReceiptEvery, mPacketsSinceReceipt;
	private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
	private boolean mReceivingImage, mReceivingInit, mInitDone;

	public StandInWatch(String address, String name, int versionCode, String versionName) {
		this.versionCode = versionCode;
		this.versionName = versionName;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(this::connected);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/** Answers the scans that are running, as a watch advertising its service does. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(mDevice, -60, new byte[0]);
		}
	}

	public synchronized List<Command> commands() {
		return new ArrayList<Command>(mCommands);
	}

	public synchronized boolean isConnected() {
		return mGatt != null;
	}

	/** True while the watch is the DFU target of an update. */
	public boolean isUpdating() {
		return mDfuTarget;
	}

	/** A ride kept on the watch until a sync hands it over: start, duration, distance, max speed. */
	public synchronized void storeRide(long startSeconds, int duration, int distance, float maxSpeed, float[][] points) {
		byte[] ride = new byte[18 + points.length * 12];
		put(ride, (int) startSeconds, 4, 0);
		put(ride, duration, 4, 4);
		put(ride, distance, 4, 8);
		put(ride, Float.floatToIntBits(maxSpeed), 4, 12);
		put(ride, points.length, 2, 16);
		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < 3; j++) {
				put(ride, Float.floatToIntBits(points[i][j]), 4, 18 + i * 12 + j * 4);
			}
		}
		mRides.add(ride);
	}

	public synchronized int storedRides() {
		return mRides.size();
	}

	/** Reports the ride as its pedal sensor measures it. */
	public void sendRideData(int duration, float distance, float speed) {
		byte[] data = new byte[12];
		put(data, duration, 4, 0);
		put(data, Float.floatToIntBits(distance), 4, 4);
		put(data, Float.floatToIntBits(speed), 4, 8);
		mRadio.execute(() -> notifyApp(frame(0x87, data)));
	}

	public void sendPedalState(boolean on) {
		mRadio.execute(() -> notifyApp(frame(0x86, new byte[] { (byte) (on ? 1 : 0) })));
	}

	/** The end-call key, pressed while a call rings. */
	public void pressEndCall() {
		mRadio.execute(() -> notifyApp(frame(0x82, new byte[0])));
	}

	/** The link drops, as when the watch goes out of reach. */
	public void disconnect() {
		mRadio.execute(() -> {
			BluetoothGatt gatt = mGatt;
			if (gatt != null) {
				gatt.disconnect();
			}
		});
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void put(byte[] buffer, int value, int size, int offset) {
		for (int i = 0; i < size; i++) {
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static int get(byte[] buffer, int size, int offset) {
		int value = 0;
		for (int i = 0; i < size; i++) {
			value |= (buffer[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}

	private static byte xor(byte[] buffer, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++) {
			x ^= buffer[i];
		}
		return x;
	}

	private static byte[] frame(int cmd, byte[] data) {
		byte[] frame = new byte[data.length + 5];
		frame[0] = 1;
		frame[1] = (byte) data.length;
		frame[2] = (byte) cmd;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 2] = xor(frame, frame.length - 2);
		frame[frame.length - 1] = (byte) 0xFF;
		return frame;
	}

	private static BluetoothGattDescriptor descriptor(UUID uuid) {
		return new BluetoothGattDescriptor(uuid,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		return new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	/** The app connected: the watch offers its services and comes up on its own thread. */
	private void connected(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.setGattCallback(new Radio(shadow.getGattCallback()));
		BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic controlPoint = characteristic(DFU_CONTROL_POINT,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		controlPoint.addDescriptor(descriptor(NOTIFY_DESCRIPTOR));
		dfu.addCharacteristic(controlPoint);
		dfu.addCharacteristic(characteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		if (updatable || mDfuTarget) {
			shadow.addDiscoverableService(dfu);
		}
		if (!mDfuTarget) {
			BluetoothGattService service = new BluetoothGattService(WATCH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			mCharacteristic = characteristic(WATCH_CHARACTERISTIC,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
			mCharacteristic.addDescriptor(descriptor(NOTIFY_DESCRIPTOR));
			mCharacteristic.addDescriptor(descriptor(VERSION_DESCRIPTOR));
			mCharacteristic.addDescriptor(descriptor(DATETIME_DESCRIPTOR));
			service.addCharacteristic(mCharacteristic);
			shadow.addDiscoverableService(service);
		}
		mRadio.execute(() -> {
			// The link takes a moment to come up, as over the air.
			pause(LINK_SETUP_MILLIS);
			mGatt = gatt;
			gatt.connect();
		});
	}

	private synchronized byte[] versionValue() {
		byte[] name = versionName.getBytes();
		byte[] value = new byte[7 + name.length];
		value[0] = (byte) versionCode;
		value[1] = (byte) style;
		value[2] = (byte) bicycleSize;
		value[3] = (byte) height;
		value[4] = (byte) weight;
		put(value, birth, 2, 5);
		System.arraycopy(name, 0, value, 7, name.length);
		return value;
	}

	/** A notification to the app on the watch's characteristic. */
	private void notifyApp(byte[] value) {
		BluetoothGatt gatt = mGatt;
		if (gatt != null && mCharacteristic != null) {
			mCharacteristic.setValue(value);
			app(gatt).onCharacteristicChanged(gatt, mCharacteristic);
		}
	}

	private void notifyDfu(BluetoothGattCharacteristic controlPoint, byte... value) {
		controlPoint.setValue(value);
		app(mDfuGatt).onCharacteristicChanged(mDfuGatt, controlPoint);
	}

	/** The app's callback on a link: as on a device, each link hears only its own answers. */
	private static BluetoothGattCallback app(BluetoothGatt gatt) {
		return ((Radio) shadowOf(gatt).getGattCallback()).mApp;
	}

	/** Takes a chunk the app wrote: {index, part of a frame}. */
	private synchronized void received(byte[] chunk) {
		mIncoming.write(chunk, 1, chunk.length - 1);
		byte[] frame = mIncoming.toByteArray();
		if (frame.length < 2 || frame.length < (frame[1] & 0xFF) + 5) {
			return;
		}
		mIncoming.reset();
		int length = (frame[1] & 0xFF) + 5;
		if (frame[0] != 1 || frame[length - 1] != (byte) 0xFF || frame[length - 2] != xor(frame, length - 2)) {
			return;
		}
		byte[] data = Arrays.copyOfRange(frame, 3, length - 2);
		int cmd = frame[2] & 0xFF;
		mCommands.add(new Command(cmd, data));
		switch (cmd) {
		case 0x21:
			riding = true;
			break;
		case 0x22:
			riding = false;
			break;
		case 0x31:
			bicycleSize = data[0] & 0xFF;
			height = data[1] & 0xFF;
			weight = data[2] & 0xFF;
			birth = get(data, 2, 3);
			break;
		case 0x34:
			previewStyle = data[0] & 0xFF;
			break;
		case 0x35:
			style = data[0] & 0xFF;
			break;
		case 0x03:
			sendRides();
			break;
		case 0x04:
			if (data[0] == 1) {
				mRides.clear();
			}
			break;
		case 0x05:
			clock = data;
			break;
		}
	}

	/** Sync: the length, the rides in packets of {count, index, 16 bytes, xor, 0xFE}, the end. */
	private void sendRides() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] ride : mRides) {
			all.write(ride, 0, ride.length);
		}
		byte[] data = all.toByteArray();
		byte[] length = new byte[4];
		put(length, data.length, 4, 0);
		notifyApp(frame(0x83, length));
		for (int offset = 0, index = 0; offset < data.length; offset += 16, index++) {
			int count = Math.min(16, data.length - offset);
			byte[] packet = new byte[count + 4];
			packet[0] = (byte) count;
			packet[1] = (byte) index;
			System.arraycopy(data, offset, packet, 2, count);
			packet[packet.length - 2] = xor(packet, packet.length - 2);
			packet[packet.length - 1] = (byte) 0xFE;
			notifyApp(packet);
		}
		notifyApp(frame(0x85, new byte[0]));
	}

	/** The DFU exchange, on the control point or the packet characteristic. */
	private void dfu(BluetoothGatt gatt, BluetoothGattCharacteristic written, byte[] value) {
		mDfuGatt = gatt;
		BluetoothGattCharacteristic controlPoint = gatt.getService(DFU_SERVICE).getCharacteristic(DFU_CONTROL_POINT);
		if (DFU_PACKET.equals(written.getUuid())) {
			if (mReceivingInit) {
				mImageCrc = get(value, 2, 0);
			} else if (mReceivingImage) {
				mImage.write(value, 0, value.length);
				pause(PACKET_MILLIS);
				if (mImage.size() >= mImageSize) {
					mReceivingImage = false;
					notifyDfu(controlPoint, (byte) 0x10, (byte) 3, (byte) 1);
				} else if (mReceiptEvery > 0 && ++mPacketsSinceReceipt == mReceiptEvery) {
					mPacketsSinceReceipt = 0;
					byte[] receipt = new byte[5];
					receipt[0] = 0x11;
					put(receipt, mImage.size(), 4, 1);
					notifyDfu(controlPoint, receipt);
				}
			} else {
				// Only the application size, at offset 8, is read. The other sizes in the start
				// packet are ignored, so every image is taken as an application, whatever type
				// byte came with op code 1.
				mImageSize = get(value, 4, 8);
				notifyDfu(controlPoint, (byte) 0x10, (byte) 1, (byte) 1);
			}
			return;
		}
		// The op codes follow the legacy DFU control point: 1 start, 2 init, 3 receive, 4
		// validate, 5 activate and reset, 6 reset, 8 receipt request. Here 5 and 6 only clear the
		// target flag and drop the link, with no reboot and no check that validation passed.
		switch (value[0]) {
		case 1:
			if (!mDfuTarget) {
				// The app drops the link itself and comes back as a DFU client.
				mDfuTarget = true;
			} else {
				mImage.reset();
				mInitDone = false;
			}
			break;
		case 2:
			mReceivingInit = value[1] == 0;
			if (value[1] == 1) {
				mInitDone = true;
				notifyDfu(controlPoint, (byte) 0x10, (byte) 2, (byte) 1);
			}
			break;
		case 8:
			mReceiptEvery = get(value, 2, 1);
			break;
		case 3:
			mReceivingImage = true;
			mPacketsSinceReceipt = 0;
			break;
		case 4: {
			byte[] image = mImage.toByteArray();
			boolean valid = mInitDone && image.length == mImageSize && crc16(image) == mImageCrc;
			notifyDfu(controlPoint, (byte) 0x10, (byte) 4, (byte) (valid ? 1 : 5));
			break;
		}
		case 6:
			// An update given up: the bootloader goes back to the old firmware.
			mDfuTarget = false;
			mImage.reset();
			gatt.disconnect();
			break;
		case 5:
			versionCode++;
			versionName = versionName + " (" + mImageSize + " bytes)";
			mDfuTarget = false;
			gatt.disconnect();
			break;
		}
	}

	private static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/**
	 * What the shadow hands the device: each call is taken as the watch hears it, then answered
	 * to the app from the watch's thread.
	 */
	private class Radio extends BluetoothGattCallback {
		private final BluetoothGattCallback mApp;

		Radio(BluetoothGattCallback app) {
			mApp = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
				mGatt = null;
			}
			mRadio.execute(() -> {
				// Like connecting, a link takes a moment to go down.
				pause(LINK_SETUP_MILLIS);
				mApp.onConnectionStateChange(gatt, status, newState);
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mRadio.execute(() -> mApp.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
			mRadio.execute(() -> mApp.onDescriptorRead(gatt, descriptor, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (DATETIME_DESCRIPTOR.equals(descriptor.getUuid())) {
				clock = descriptor.getValue();
			} else if (NOTIFY_DESCRIPTOR.equals(descriptor.getUuid()) && WATCH_CHARACTERISTIC.equals(descriptor.getCharacteristic().getUuid())) {
				mCharacteristic.getDescriptor(VERSION_DESCRIPTOR).setValue(versionValue());
			}
			mRadio.execute(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue().clone();
			mRadio.execute(() -> {
				if (WATCH_CHARACTERISTIC.equals(characteristic.getUuid())) {
					received(value);
				} else {
					dfu(gatt, characteristic, value);
				}
				mApp.onCharacteristicWrite(gatt, characteristic, status);
			});
		}
	}
}
