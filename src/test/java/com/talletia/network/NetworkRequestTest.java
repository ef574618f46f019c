/*
 * Checks how NetworkRequest delivers results through the NetworkClient callback, against
 * ServerRule's test server. The test class is itself the client: postResult stores requestCode,
 * resultCode and data, and run() executes a request, checks that nothing arrived synchronously,
 * then waits for the stored result. Code 0 means success, while server errors and an unreachable
 * server give a non-zero code with non-null data.
 */
package com.talletia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.talletia.ServerRule;
import com.talletia.model.LoginModel;
import com.talletia.network.json.GetVerifyCodeRequest;
import com.talletia.network.json.RegisterRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest implements NetworkClient {
	@Rule
	public ServerRule rule = new ServerRule();
	private Object[] mResult;

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// Fails the delivery unless it runs on the main thread.
		assertEquals(Looper.getMainLooper(), Looper.myLooper());
		mResult = new Object[] { requestCode, resultCode, resultData };
	}

	private Object[] run(NetworkRequest request) {
		mResult = null;
		request.execute();
		// A result already set here would mean execute() delivered synchronously.
		assertEquals("delivered after execute() returned", null, mResult);
		ServerRule.await(() -> mResult != null);
		return mResult;
	}

	@Test
	public void registerDeliversLoginOnMainThreadAndServerErrorsAsCodes() {
		GetVerifyCodeRequest code = new GetVerifyCodeRequest(this, 7);
		code.setData("13800000001");
		assertEquals(0, run(code)[1]);

		RegisterRequest register = new RegisterRequest(this, 8);
		register.setData("13800000001", "secret", rule.verifyCode("13800000001"), "Ann", 2);
		Object[] result = run(register);
		assertEquals(8, result[0]);
		assertEquals(0, result[1]);
		LoginModel login = (LoginModel) result[2];
		assertEquals("Ann", login.userinfo.name);
		assertTrue(login.token.length() > 0);

		code = new GetVerifyCodeRequest(this, 7);
		code.setData("13800000001");
		result = run(code);
		// A second code request for the now registered number gets code 4, with data still
		// present.
		assertEquals(4, result[1]);
		assertNotNull(result[2]);
	}

	@Test
	public void unreachableServerIsNeverCodeZero() {
		// Points requests at loopback port 1, where the connection is refused.
		System.setProperty("talletia.server", "127.0.0.1:1");
		GetVerifyCodeRequest code = new GetVerifyCodeRequest(this, 7);
		code.setData("13800000001");
		Object[] result = run(code);
		assertNotEquals(0, result[1]);
		assertNotNull(result[2]);
	}
}
