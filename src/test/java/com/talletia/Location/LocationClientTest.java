/*
 * Checks LocationClient.isBetterLocation against fixes built by fix, each with only a provider, a
 * time in milliseconds and an accuracy radius. The cases pin its rules. A fix always wins when
 * there is no current best, and a GPS fix always wins. A network fix is judged first by being over
 * a minute newer or older, then by accuracy, newness and provider.
 */
package com.talletia.Location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
	private final LocationClient mClient = new LocationClient(RuntimeEnvironment.getApplication());

	/**
	 * All other fields keep Location's defaults.
	 */
	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void gpsOrAFirstFixAlwaysWins() {
		Location network = fix(LocationManager.NETWORK_PROVIDER, 100000, 5);
		assertTrue(mClient.isBetterLocation(network, null));
		// A GPS fix at time 0 with a 500 m radius still beats a newer, more precise network fix.
		assertTrue(mClient.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 0, 500), network));
	}

	@Test
	public void networkFixesAreJudgedByAgeThenAccuracy() {
		Location best = fix(LocationManager.NETWORK_PROVIDER, 100000, 50);
		// 170000 - 100000 = 70 s newer beats any accuracy; 30000 is 70 s older and loses even at 1
		// m.
		assertTrue("over a minute newer", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 170000, 900), best));
		assertFalse("over a minute older", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 30000, 1), best));
		assertTrue("more accurate", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 90000, 10), best));
		assertTrue("newer, as accurate", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 110000, 50), best));
		assertFalse("older, less accurate", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 90000, 60), best));
		// Against a 50 m best, a newer fix from the same provider still passes at 200 m but not at
		// 300 m.
		assertTrue("newer, a little worse, same provider", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 110000, 200), best));
		assertFalse("newer, far worse", mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 110000, 300), best));
		// The same kind of 100 m fix loses when the best came from another provider.
		assertFalse("newer, worse, other provider",
				mClient.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 110000, 100), fix("fused", 100000, 50)));
	}
}
