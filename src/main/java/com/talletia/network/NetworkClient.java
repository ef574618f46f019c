package com.talletia.network;

/**
 * Receives the result of a NetworkRequest on the main thread.
 */
public interface NetworkClient
{
	void postResult(int requestCode, int resultCode, Object resultData);
}
