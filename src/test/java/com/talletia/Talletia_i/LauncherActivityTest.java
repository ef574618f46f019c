/*
 * Checks the launcher's timing and its dependence on MainActivity's static sRunning flag. With the
 * flag cleared, the launcher opens MainActivity after about two seconds and finishes. While a
 * MainActivity is alive it opens nothing.
 */
package com.talletia.Talletia_i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletia.ServerRule;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void launcherOpensMainAfterTwoSecondsOnlyWhenItIsNotRunning() {
		// The flag is static and can outlive earlier tests in the same process, so it is cleared
		// first.
		MainActivity.sRunning = false;
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		// Idling 1900 ms and then another 200 ms brackets the delay: nothing has started at 1.9 s,
		// and MainActivity has started by 2.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.get().isFinishing());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(MainActivity.sRunning);
		// This launcher is set up while sRunning is true, and even 3 s of looper time start
		// nothing.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Taking MainActivity through pause, stop and destroy must clear the flag again.
		main.pause().stop().destroy();
		assertEquals(false, MainActivity.sRunning);
	}
}
