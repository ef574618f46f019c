package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the platform's hidden telephony interface, of which the app calls endCall only
 * (the API the app builds against has none).
 */
public interface ITelephony {
	boolean endCall() throws RemoteException;
}
