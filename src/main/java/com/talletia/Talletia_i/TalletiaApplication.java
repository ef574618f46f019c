/*
 * Process-wide setup and services. On start it records the package version, configures the push
 * agent and builds an in-memory bitmap cache with a background loader. It starts the watch
 * connection service when Bluetooth LE is on and a device is bound, and initializes the Facebook
 * SDK. Image loading runs in two stages through handleMessage. MSG_DOWNLOAD runs on a worker
 * thread: it fetches or locates the file and lets the callback decode it. MSG_NOTIFY runs on the
 * main thread: it sets the view and fills the cache.
 */
package com.talletia.Talletia_i;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.facebook.FacebookSdk;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class TalletiaApplication extends Application implements Handler.Callback {
	private static int sTalletiaVersionCode;
	private static String sTalletiaVersionName;

	private static final int MSG_DOWNLOAD = 0;
	private static final int MSG_NOTIFY = 1;

	private static TalletiaApplication sInstance;
	
	private PushAgent mPushAgent;
	private ImageCache mImageCache;
	private Handler mImageDownloadHandler;
	private Handler mImageNotifyHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned first, so getApplication is non-null for everything that runs after this line.
		sInstance = this;
		
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			sTalletiaVersionCode = pi.versionCode;
			sTalletiaVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// initialize push_agent
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(false);
		
		initImageCache();
		initBluetoothConnection();
		
		// Facebook SDK
        FacebookSdk.sdkInitialize(this);
	}

    private void initBluetoothConnection() {
        if (BleCmdTools.isBLEEnabled(this)) {
            String boundAddress = SharedPreferencesTools.getBoundDevice(this);
            // The service starts only when a non-empty bound device address is stored.
            if (boundAddress != null && boundAddress.length() > 0) {
                Intent serviceIntent = new Intent(this, TalletiaWatchConnectingService.class);
                serviceIntent.setAction("Talletia_i.Action.Ble.Connect");
                serviceIntent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, boundAddress);
                startService(serviceIntent);
            }
        }
    }

	private void initImageCache() {
		// Shifting right by 3 takes one eighth of the heap limit. For example, a 64 MiB limit
		// gives an 8,388,608 budget, measured in the units returned by sizeOf.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() >> 3);
		mImageCache = new ImageCache(maxSize);

		HandlerThread thread = new HandlerThread("download");
		thread.start();

		// The download handler runs on the worker looper. The notify handler is created on the
		// thread running onCreate, the main thread, so it delivers there. Both route to
		// handleMessage, which tells them apart by msg.what.
		mImageDownloadHandler = new Handler(thread.getLooper(), this);
		mImageNotifyHandler = new Handler(this);
	}

	public Bitmap getCacheBitmapAsync(ImageDownloadCallback callback) {
		// A cache hit returns the bitmap at once and queues nothing; a miss returns null and the
		// view is filled later by MSG_NOTIFY.
		Bitmap bmp = mImageCache.get(callback.getCacheKey());
		if (bmp == null) {
			mImageDownloadHandler.obtainMessage(MSG_DOWNLOAD, callback)
					.sendToTarget();
		}
		return bmp;
	}

	public void cancelCallback(ImageDownloadCallback callback) {
		// The flag stops MSG_NOTIFY from touching the view even if a download is already running.
		// removeMessages drops queued downloads for this same callback object.
		callback.cancel();
		mImageDownloadHandler.removeMessages(MSG_DOWNLOAD,
				callback);
	}

	@Override
	public boolean handleMessage(Message msg) {
		ImageDownloadCallback callback = (ImageDownloadCallback) msg.obj;
		switch (msg.what) {
		case MSG_DOWNLOAD:
			String filename = Tools.getFileNameFromUrl(callback.path);
			// The cache is checked again because an earlier request with the same key may have
			// filled it while this message waited in the queue.
			callback.bitmap = mImageCache.get(callback.getCacheKey());
			if (callback.bitmap == null) {
				File file;
				// Paths starting with "http" are saved once into the app's files directory under a
				// name taken from the URL. Any other path is read in place.
				if (callback.path.startsWith("http")) {
					file = new File(getFilesDir(), filename);
					if (!file.exists()) {
						try {
							FileOutputStream fos = openFileOutput(filename, 0);
							// A failed or throwing download deletes the partial file, so later
							// requests retry the download instead of reading a truncated file.
							if (!HttpTools.downloadFile(callback.path, fos, null)) {
								if (file.exists()) {
									file.delete();
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							if (file.exists()) {
								file.delete();
							}
						} catch (IOException e) {
							e.printStackTrace();
							if (file.exists()) {
								file.delete();
							}
						}
					}
				} else {
					file = new File(callback.path);
				}

				if (file.exists()) {
					// run is left to the subclass. Only if it sets callback.bitmap is a notify
					// posted; otherwise nothing is shown or cached.
					callback.run();
				}
			}

			if (callback.bitmap != null) {
				mImageNotifyHandler
						.obtainMessage(MSG_NOTIFY, callback).sendToTarget();
			}

			break;
		case MSG_NOTIFY:
			// The view is held weakly, so it can be collected. The bitmap is still cached when the
			// view is gone or the callback was cancelled.
			ImageView v = callback.target.get();
			if (callback.isCancel == false && v != null) {
				v.setImageBitmap(callback.bitmap);
				v.setTag(null);
			}
			mImageCache.put(callback.getCacheKey(), callback.bitmap);
			break;
		}
		return true;
	}
	
	public static abstract class ImageDownloadCallback implements Runnable {
		private boolean isCancel = false;
		private WeakReference<ImageView> target;
		protected final String path;
		protected Bitmap bitmap;

		public ImageDownloadCallback(String path, ImageView target) {
			this.path = path;
			this.target = new WeakReference<ImageView>(target);
			bitmap = null;
		}

		private void cancel() {
			isCancel = true;
		}

		public abstract String getCacheKey();
	}

	private static class ImageCache extends LruCache<String, Bitmap> {
		public ImageCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts 2 bytes per pixel; a 480×640 bitmap is charged 614,400 against the budget.
			return value.getWidth() * value.getHeight() * 2;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
		}
	}
	
	public static Context getApplication(){
		return sInstance;
	}
	
	public static int getVersionCode(){
		return sTalletiaVersionCode;
	}
	
	public static String getVersionName(){
		return sTalletiaVersionName;
	}
}
