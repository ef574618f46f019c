package com.talletia.network;

import android.os.AsyncTask;

/**
 * Sends a request and parses its answer off the main thread, then hands the result to the
 * client on the main thread.
 */
public abstract class NetworkRequest extends AsyncTask<Void, Void, Object>
{
	/** Result of a request that got no parsable answer. */
	public static final int RESULT_FAILED = -1;

	private NetworkClient mClient;
	private int mRequestCode;
	protected String mToken = "";
	protected int mResult = RESULT_FAILED;

	public NetworkRequest(NetworkClient client, int requestCode)
	{
		mClient = client;
		mRequestCode = requestCode;
	}

	public void setToken(String token, String unused)
	{
		mToken = token;
	}

	@Override
	protected final Object doInBackground(Void... params)
	{
		return parseResult(sendRequest());
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		mClient.postResult(mRequestCode, mResult, result);
	}

	protected abstract String sendRequest();

	protected abstract Object parseResult(String result);
}
