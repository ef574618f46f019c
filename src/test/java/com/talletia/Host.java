/*
 * Builds each service class at most once, keeps it in a map and registers its binder so a bind to
 * that class reaches it. runStartedServices works through the start requests recorded for the
 * application and creates services on demand. It then destroys and forgets any that stopped
 * themselves. connectWifi makes the connectivity manager report a connected Wi-Fi network and
 * announces the change.
 */
package com.talletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Android's part that Robolectric leaves to a test: one instance of each of the app's services,
 * created for a bind or a start, and the Wi-Fi connecting.
 */
public class Host {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> mServices = new HashMap<Class<?>, Service>();

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = mServices.get(type);
		if (service == null) {
			// Created only, not started; the binder from onBind is registered for an intent naming
			// the class, so binding by class reaches this instance.
			service = Robolectric.buildService(type).create().get();
			mServices.put(type, service);
			Intent intent = new Intent(mApp, type);
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, type),
					service.onBind(intent));
		}
		// Entries are stored only under their own class, so the cast matches.
		return (T) service;
	}

	/** Delivers the start commands the app has sent so far. */
	public void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// Keeps taking recorded start requests until none is left.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = service(type);
			// The flags are always 0 and the start id always 1.
			service.onStartCommand(intent, 0, 1);
		}
		// Iterates a copy of the keys because entries are removed inside the loop.
		for (Class<?> type : new java.util.ArrayList<Class<?>>(mServices.keySet())) {
			if (shadowOf(mServices.get(type)).isStoppedBySelf()) {
				// A later service() call for that class then builds a new instance.
				mServices.remove(type).onDestroy();
			}
		}
	}

	/**
	 * The media store's scan, which Android runs when an app below API 30 hands a camera a file
	 * to write: it answers the file's content address.
	 */
	public static class MediaProvider extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			// The Uri is derived from the argument's hash code, so a null argument throws.
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/file/" + arg.hashCode()));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	public void mediaStore() {
		// Registered under the authority "media".
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Wi-Fi comes up, and the system says so. */
	public void connectWifi() {
		ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// The broadcast lets the app's receivers see the change that the manager now reports.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
