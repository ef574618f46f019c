package com.talletia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletia.server.TalletiaServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the server replacement on a free loopback port for one test, with the app pointed at it
 * through the talletia.server setting.
 */
public class ServerRule extends ExternalResource {
	public TalletiaServer server;

	@Override
	protected void before() throws Throwable {
		server = new TalletiaServer(new File("stubs/server/data"));
		System.setProperty("talletia.server", "127.0.0.1:" + server.start(0));
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("talletia.server");
	}

	/** Runs the main looper until the condition holds, as the app's requests come back. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The last verify code the server logged for the phone. */
	public String verifyCode(String phone) {
		String code = null;
		for (String line : server.log()) {
			if (line.startsWith("verify code for " + phone + ": ")) {
				code = line.substring(line.length() - 6);
			}
		}
		return code;
	}
}
