/*
 * Plain JUnit tests of BleCmdTools' byte helpers: command framing with an XOR checksum,
 * little-endian integer and float fields, and parsing of synced ride records. ride() builds
 * records in the parser's layout, so two can be joined and the parser tried on good, truncated and
 * inconsistent input.
 */
package com.talletia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talletia.model.RecordModel;

import java.util.ArrayList;

import org.junit.Test;

public class BleCmdToolsTest {

	@Test
	public void aCommandIsFramedWithItsLengthAndChecksum() {
		byte[] frame = BleCmdTools.createCmd(0x21, new byte[] { 1 });
		// Expected frame: a leading 1, data length 1, command 0x21, the data byte, the XOR of
		// those four bytes, then 0xFF; xor(frame, 4) recomputes it.
		assertArrayEquals(new byte[] { 1, 1, 0x21, 1, (byte) (1 ^ 1 ^ 0x21 ^ 1), (byte) 0xFF }, frame);
		assertEquals(frame[4], BleCmdTools.xor(frame, 4));
		byte[] high = { (byte) 0x80, 0x01 };
		assertEquals((byte) 0x81, BleCmdTools.xor(high, 2));
	}

	@Test
	public void valuesAreLittleEndianOfTheirFormatsSize() {
		byte[] buffer = new byte[7];
		// 0x1FF in UINT8 keeps only 0xFF; 1990 = 0x07C6 is stored C6 07; 0xCAFEBABE is stored BE
		// BA FE CA.
		BleCmdTools.setValue(buffer, 0x1FF, BleCmdTools.FORMAT_UINT8, 0);
		BleCmdTools.setValue(buffer, 1990, BleCmdTools.FORMAT_UINT16, 1);
		BleCmdTools.setValue(buffer, 0xCAFEBABE, BleCmdTools.FORMAT_UINT32, 3);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xC6, 0x07, (byte) 0xBE, (byte) 0xBA, (byte) 0xFE, (byte) 0xCA }, buffer);
		assertEquals(0xFF, BleCmdTools.getValue(buffer, BleCmdTools.FORMAT_UINT8, 0));
		assertEquals(1990, BleCmdTools.getValue(buffer, BleCmdTools.FORMAT_UINT16, 1));
		byte[] location = BleCmdTools.createUpdateCyclingLocationCmd(1234, 18.5f, 118.08f, 24.45f);
		assertEquals(1234, BleCmdTools.getValue(location, BleCmdTools.FORMAT_UINT32, 3));
		assertEquals(18.5f, BleCmdTools.getFloatValue(location, 7), 0);
		assertEquals(24.45f, BleCmdTools.getFloatValue(location, 15), 0);
	}

	/**
	 * Offsets: start, duration and distance as UINT32 at 0, 4 and 8, a float at 12, the UINT16
	 * point count points.length / 3 at 16, then the floats from 18; three floats make a 30-byte
	 * record.
	 */
	private static byte[] ride(int start, int duration, int distance, float... points) {
		byte[] data = new byte[18 + points.length * 4];
		BleCmdTools.setValue(data, start, BleCmdTools.FORMAT_UINT32, 0);
		BleCmdTools.setValue(data, duration, BleCmdTools.FORMAT_UINT32, 4);
		BleCmdTools.setValue(data, distance, BleCmdTools.FORMAT_UINT32, 8);
		BleCmdTools.setValue(data, Float.floatToIntBits(25.5f), BleCmdTools.FORMAT_UINT32, 12);
		BleCmdTools.setValue(data, points.length / 3, BleCmdTools.FORMAT_UINT16, 16);
		for (int i = 0; i < points.length; i++) {
			BleCmdTools.setValue(data, Float.floatToIntBits(points[i]), BleCmdTools.FORMAT_UINT32, 18 + i * 4);
		}
		return data;
	}

	@Test
	public void syncedRidesParseAndACorruptBufferIsRefused() {
		byte[] first = ride(1700000000, 600, 3000, 24.45f, 118.08f, 5f);
		byte[] second = ride(1700003600, 60, 200);
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		ArrayList<RecordModel> rides = BleCmdTools.parseSynchronizeData(both);
		assertEquals(2, rides.size());
		// Seconds become milliseconds: 1700000000 gives 1700000000000, and adding the 600 duration
		// gives timestamp2.
		assertEquals(1700000000000L, rides.get(0).timestamp);
		assertEquals(1700000600000L, rides.get(0).timestamp2);
		assertEquals(3000, rides.get(0).distance);
		assertEquals(2, rides.get(0).from);
		assertEquals(24.45f, (float) rides.get(0).track.get(0).lat, 0);
		assertEquals(0, rides.get(1).track.size());

		// One byte short leaves the second record incomplete, and a count of 9 points against 12
		// bytes of floats overruns; both give null.
		assertNull("cut short", BleCmdTools.parseSynchronizeData(java.util.Arrays.copyOf(both, both.length - 1)));
		BleCmdTools.setValue(first, 9, BleCmdTools.FORMAT_UINT16, 16);
		assertNull("more points than sent", BleCmdTools.parseSynchronizeData(first));
	}
}
