/*
 * Creates a TalletiaServer over a data folder before each test and starts it on port 0. The
 * resulting loopback address goes into a system property, and the server stops afterwards. The
 * static helpers drive the app's own request classes against it. call builds a request with a
 * callback, executes it and spins the main looper through await until the callback fires.
 * register, upload and like chain such calls the way the screens do.
 */
package com.talletia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletia.model.LoginModel;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;
import com.talletia.network.json.GetVerifyCodeRequest;
import com.talletia.network.json.LikeTrackRequest;
import com.talletia.network.json.RegisterRequest;
import com.talletia.network.json.UploadRideTrackRequest;
import com.talletia.server.TalletiaServer;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.rules.ExternalResource;

/**
 * Runs the server replacement on a free loopback port for one test, with the app pointed at it
 * through the talletia.server setting.
 */
public class ServerRule extends ExternalResource {
	public TalletiaServer server;
	private final File mData;

	public ServerRule() {
		// Resolved relative to the process's working directory.
		this(new File("stubs/server/data"));
	}

	/** The operator's data files from another folder. */
	public ServerRule(File data) {
		mData = data;
	}

	@Override
	protected void before() throws Throwable {
		server = new TalletiaServer(mData);
		// Port 0 lets the system choose one; whatever start returns becomes the port in the
		// address.
		System.setProperty("talletia.server", "127.0.0.1:" + server.start(0));
	}

	@Override
	protected void after() {
		// The setting stays on this machine, so a request still on its way fails here.
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's requests come back. */
	public static void await(BooleanSupplier condition) {
		// Gives up after 10 seconds with an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling the main looper runs the callbacks posted by finished requests; the short
			// sleep gives other threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs one of the app's requests to its end; returns {resultCode, resultData}. */
	public static Object[] call(Function<NetworkClient, NetworkRequest> make) {
		// A one-slot array, because the lambda can only write into an effectively final holder.
		final Object[][] result = new Object[1][];
		// The request code is dropped, and the slot is filled only when the callback fires, so
		// await can watch for it.
		NetworkRequest request = make.apply((requestCode, resultCode, data) -> result[0] = new Object[] { resultCode, data });
		request.execute();
		await(() -> result[0] != null);
		return result[0];
	}

	/** A new account, registered with the code the server logs, as the app registers. */
	public LoginModel register(String phone, String name) {
		// Asking for a code first makes the server log one, which verifyCode then reads back.
		call(client -> {
			GetVerifyCodeRequest request = new GetVerifyCodeRequest(client, 0);
			request.setData(phone);
			return request;
		});
		return (LoginModel) call(client -> {
			RegisterRequest request = new RegisterRequest(client, 0);
			// Every account made here gets the password "secret".
			request.setData(phone, "secret", verifyCode(phone), name, 1);
			return request;
		})[1];
	}

	/** Uploads a ride of the user as the sync service does; returns its server id. */
	public static long upload(LoginModel user, String title, String city, int distance) {
		RecordModel record = new RecordModel();
		record.title = title;
		record.description = "";
		record.city = city;
		record.distance = distance;
		record.duration = 600;
		// Starts 600 s ago and ends now, matching the 600 s duration.
		record.timestamp = System.currentTimeMillis() - 600000;
		record.timestamp2 = System.currentTimeMillis();
		record.maxSpeed = 20;
		record.from = 1;
		record.track = new java.util.ArrayList<com.talletia.model.TrackModel>();
		// Three points, each 0.01 degrees further north and east.
		for (int i = 0; i < 3; i++) {
			com.talletia.model.TrackModel point = new com.talletia.model.TrackModel();
			point.lat = 24.45 + i * 0.01;
			point.lon = 118.08 + i * 0.01;
			record.track.add(point);
		}
		// The callback's data is the new track's id as a string.
		return Long.parseLong((String) call(client -> {
			UploadRideTrackRequest request = new UploadRideTrackRequest(client, 0);
			request.setToken(user.token, null);
			request.setData(record);
			return request;
		})[1]);
	}

	/** The user likes the track, as the detail screen's like does. */
	public static void like(LoginModel user, long trackId) {
		call(client -> {
			LikeTrackRequest request = new LikeTrackRequest(client, 0);
			request.setToken(user.token, null);
			request.setData(trackId, 1);
			return request;
		});
	}

	/** The last verify code the server logged for the phone. */
	public String verifyCode(String phone) {
		// A later matching line overrides an earlier one; the result is null if the server logged
		// none.
		String code = null;
		for (String line : server.log()) {
			if (line.startsWith("verify code for " + phone + ": ")) {
				// The code is the last six characters of the line.
				code = line.substring(line.length() - 6);
			}
		}
		return code;
	}
}
