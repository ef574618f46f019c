package com.talletia.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The watch's protocol. A command is framed as {1, data length, cmd, data..., xor of all bytes
 * before it, 0xFF}; values are little-endian, floats IEEE 754.
 */
public class BleCmdTools {
	public static final int FORMAT_UINT8 = 17;
	public static final int FORMAT_UINT16 = 18;
	public static final int FORMAT_UINT32 = 20;

	public static final int CMD_MESSAGE = 0x01;
	public static final int CMD_SYNC_CYCLING_DATA = 0x03;
	public static final int CMD_SYNC_OPTION = 0x04;
	public static final int CMD_SYNC_DATE_TIME = 0x05;
	public static final int CMD_UPDATE_CYCLING_DURATION = 0x23;
	public static final int CMD_UPDATE_CYCLING_LOCATION = 0x24;

	/** A synced ride: start (s since 1970), duration (s), distance (m), max speed, point count. */
	private static final int RECORD_HEADER_BYTES = 18;
	/** A point of a synced ride: latitude, longitude, speed. */
	private static final int RECORD_POINT_BYTES = 12;

	public static boolean isBLESupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isBLEEnabled(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	private static int size(int formatType) {
		return formatType & 0xF;
	}

	public static void setValue(byte[] buffer, int value, int formatType, int offset) {
		for (int i = 0; i < size(formatType); i++) {
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static int getValue(byte[] buffer, int formatType, int offset) {
		int value = 0;
		for (int i = 0; i < size(formatType); i++) {
			value |= (buffer[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}

	public static float getFloatValue(byte[] buffer, int offset) {
		return Float.intBitsToFloat(getValue(buffer, FORMAT_UINT32, offset));
	}

	private static void setFloatValue(byte[] buffer, float value, int offset) {
		setValue(buffer, Float.floatToIntBits(value), FORMAT_UINT32, offset);
	}

	/** The xor of the first length bytes, sign-extended as a byte is. */
	public static int xor(byte[] buffer, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++) {
			x ^= buffer[i];
		}
		return x;
	}

	public static byte[] createCmd(int cmd, byte[] data) {
		byte[] frame = new byte[data.length + 5];
		frame[0] = 1;
		frame[1] = (byte) data.length;
		frame[2] = (byte) cmd;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 2] = (byte) xor(frame, frame.length - 2);
		frame[frame.length - 1] = (byte) 0xFF;
		return frame;
	}

	/** A notification to show: event 0 a call, 1 QQ, 2 WeChat, 3 LINE, then its text. */
	public static byte[] createMessage(int event, byte[] text) {
		byte[] data = new byte[text.length + 1];
		data[0] = (byte) event;
		System.arraycopy(text, 0, data, 1, text.length);
		return createCmd(CMD_MESSAGE, data);
	}

	public static byte[] createUpdateCyclingDurationCmd(int duration) {
		byte[] data = new byte[4];
		setValue(data, duration, FORMAT_UINT32, 0);
		return createCmd(CMD_UPDATE_CYCLING_DURATION, data);
	}

	public static byte[] createUpdateCyclingLocationCmd(int distance, float speed, float lon, float lat) {
		byte[] data = new byte[16];
		setValue(data, distance, FORMAT_UINT32, 0);
		setFloatValue(data, speed, 4);
		setFloatValue(data, lon, 8);
		setFloatValue(data, lat, 12);
		return createCmd(CMD_UPDATE_CYCLING_LOCATION, data);
	}

	public static byte[] createSyncCyclingDataCmd() {
		return createCmd(CMD_SYNC_CYCLING_DATA, new byte[0]);
	}

	/** option 1: the rides were taken, 2: they were not, 3: cancel the sync. */
	public static byte[] createSyncOptionCmd(int option, int flag) {
		return createCmd(CMD_SYNC_OPTION, new byte[] { (byte) option, (byte) flag });
	}

	public static byte[] createSyncDateTimeCmd() {
		return createCmd(CMD_SYNC_DATE_TIME, createSyncDateTimeValue());
	}

	/** Now as year (uint16), month, day, hour, minute, second. */
	public static byte[] createSyncDateTimeValue() {
		Calendar now = Calendar.getInstance();
		byte[] value = new byte[7];
		setValue(value, now.get(Calendar.YEAR), FORMAT_UINT16, 0);
		value[2] = (byte) (now.get(Calendar.MONTH) + 1);
		value[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
		value[4] = (byte) now.get(Calendar.HOUR_OF_DAY);
		value[5] = (byte) now.get(Calendar.MINUTE);
		value[6] = (byte) now.get(Calendar.SECOND);
		return value;
	}

	/**
	 * The rides the watch sent, back to back, each a header then its points; null when the data
	 * does not parse as whole rides.
	 */
	public static ArrayList<RecordModel> parseSynchronizeData(byte[] data) {
		ArrayList<RecordModel> records = new ArrayList<RecordModel>();
		int offset = 0;
		while (offset < data.length) {
			if (data.length - offset < RECORD_HEADER_BYTES) {
				return null;
			}
			RecordModel record = new RecordModel();
			record.timestamp = getValue(data, FORMAT_UINT32, offset) * 1000L;
			record.duration = getValue(data, FORMAT_UINT32, offset + 4);
			record.distance = getValue(data, FORMAT_UINT32, offset + 8);
			record.maxSpeed = getFloatValue(data, offset + 12);
			record.timestamp2 = record.timestamp + record.duration * 1000L;
			record.from = 2;
			int count = getValue(data, FORMAT_UINT16, offset + 16);
			offset += RECORD_HEADER_BYTES;
			if (record.timestamp <= 0 || record.duration < 0 || record.distance < 0
					|| data.length - offset < count * RECORD_POINT_BYTES) {
				return null;
			}
			record.track = new ArrayList<TrackModel>();
			for (int i = 0; i < count; i++, offset += RECORD_POINT_BYTES) {
				TrackModel point = new TrackModel();
				point.lat = getFloatValue(data, offset);
				point.lon = getFloatValue(data, offset + 4);
				point.speed = getFloatValue(data, offset + 8);
				record.track.add(point);
			}
			records.add(record);
		}
		return records;
	}
}
