/*
 * Settings screen that shows the app version and the size of the files directory, and handles
 * watch setup, cache clearing, update checks, about and logout. CacheCalculateTask fills in the
 * cache size at creation, and CacheClearTask empties the files directory after the user confirms;
 * both run off the UI thread. An update check sends the installed versionCode through
 * CheckUpdateRequest, and the answer arrives in postResult, which opens a dialog.
 * SoftwareDownloadTask then downloads the APK, rejects it unless its package name and signatures
 * match the installed app, and hands it to the package installer.
 */
package com.talletia.Talletia_i;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.model.UpdateModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.CheckUpdateRequest;
import com.talletia.tools.HttpTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class SettingsActivity extends BaseActivity 
		implements NetworkClient, View.OnClickListener {
	
	/**
	 * Passed to CheckUpdateRequest; postResult does not read the request code because this is the
	 * only request the screen sends.
	 */
	private static final int REQUEST_CODE_CHECK_UPDATE = 0;
	
	private TextView mCacheSizeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		initView();
		new CacheCalculateTask().execute();
	}

	private void initView() {
		setTitle(R.string.title_setting);
		mCacheSizeView = (TextView) findViewById(R.id.activity_settings_cache_size);
		TextView versionTxtView = (TextView) findViewById(R.id.activity_settings_version);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTxtView.setText(getString(R.string.current_version_value, info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.activity_settings_about).setOnClickListener(this);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_settings_clear_cache).setOnClickListener(this);
		findViewById(R.id.activity_settings_check_update).setOnClickListener(this);
		findViewById(R.id.activity_settings_talletia_watch).setOnClickListener(this);
		
		int uid = SharedPreferencesTools.getMyUid(this);
		View logoutView = findViewById(R.id.activity_settings_logout);
		logoutView.setOnClickListener(this);
		// A stored uid of -1 hides the logout entry; INVISIBLE keeps its space in the layout.
		logoutView.setVisibility((uid == -1 ? View.INVISIBLE : View.VISIBLE));
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.activity_settings_talletia_watch:
			String address = SharedPreferencesTools.getBoundDevice(this);
			// A non-empty bound device address opens the watch settings; a null or empty one opens
			// the pairing screen.
			if(null != address && address.length() > 0) {
				intent = new Intent(this, WatchSettingActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, WatchConnectingActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.activity_settings_clear_cache:
			showClearCacheDialog();
			break;
		case R.id.activity_settings_check_update:
			checkUpdateByNetwork();
			break;
		case R.id.activity_settings_about:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.activity_settings_logout:
			// Clears the stored user info and returns RESULT_OK so the caller can react to the
			// logout.
			SharedPreferencesTools.clearUserInfo(this);
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}
	
	private void checkUpdateByNetwork() {
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Without a connection, only a toast is shown and no progress dialog is opened.
		boolean isconnect = Tools.getConnectNetState(connectivityManager);
		if(isconnect) {
			showProgressDialog(R.string.checking_update);
			CheckUpdateRequest request = new CheckUpdateRequest(this, REQUEST_CODE_CHECK_UPDATE);
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				// The server receives the installed versionCode; if the package lookup fails, the
				// request still executes without it.
				request.setData(info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			request.execute();
		} else {
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void postResult(int requestcode, int resultcode, Object obj) {
		// Closes the checking dialog opened in checkUpdateByNetwork, on success and on failure
		// alike.
		dismissProgressDialog();
		
		// A result code of 0 means success and obj carries the UpdateModel; any other code goes to
		// showError.
		if (resultcode == 0) {
			final UpdateModel update = (UpdateModel) obj;
			showUpdateInformationDialog(update);
		} else {
			showError(resultcode);
		}
	}
	
	private void showClearCacheDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.clear_cache_confirm));
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showProgressDialog(R.string.cleaning_cache);
				new CacheClearTask().execute();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	private void showUpdateInformationDialog(final UpdateModel update) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.new_version_publish);
		dialog.setMessage(update.message);
		dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The APK is written to external storage, so the download starts only when that
				// storage is available.
				if(Tools.isExternalStorageAvailable()) {
					showUpdateProgressDialog(update.path);
				} else {
					Toast.makeText(SettingsActivity.this, R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Accepts an APK only if it parses, has at least one signature, declares this app's package
	 * name, and has a signature array equal to the installed one element by element and in order.
	 * Any other outcome, including a failed lookup of the installed package, returns false.
	 */
	private boolean hasMatchingSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void showUpdateProgressDialog(String path) {
		// A null path from the update model skips the download without any message.
		if(path != null) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle(R.string.downloading_new_version);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMax(100);
			// Touching outside cannot dismiss the dialog; a cancel, such as the back key,
			// interrupts the download task.
			progress.setCanceledOnTouchOutside(false);
			final SoftwareDownloadTask task = new SoftwareDownloadTask(path, progress);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
			task.execute();
			progress.show();
		}
	}
	
	private class SoftwareDownloadTask extends AsyncTask<String, Integer, String> 
							implements HttpTools.onProgressUpdateListener {

		private String mUrl;
		private ProgressDialog mProgressDialog;
		private SoftwareDownloadTask(String path, ProgressDialog dialog) {
			mUrl = path;
			mProgressDialog = dialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String filename = Tools.getFileNameFromUrl(mUrl);
			// The file goes into a directory named after the package at the external storage root,
			// created if it is missing.
			File path = new File(Environment.getExternalStorageDirectory(), getPackageName());
			path.mkdirs();
			File file = new File(path, filename);
			
			// An earlier copy with the same name is removed, so each download starts from an empty
			// file.
			if (file.exists()) {
				file.delete();
			}
			try {
				file.createNewFile();
				file.deleteOnExit();
				
				FileOutputStream fos = new FileOutputStream(file);
				// Blocks until the download finishes and reports progress through this task's
				// onProgressUpdate(int).
				HttpTools.downloadFile(mUrl, fos, this);
				// If the signature check fails, the file is deleted and null is returned, which
				// onPostExecute reports as a failed update.
				if (!hasMatchingSignature(file)) {
					file.delete();
					return null;
				}
				return file.getAbsolutePath();
			} catch (FileNotFoundException notFoundException) {
				notFoundException.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String path) {
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			// A non-null path opens the installer through ACTION_VIEW with the APK MIME type; null
			// from any failure shows update_failed.
			if(path != null) {
				File file = new File(path);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri data = Uri.fromFile(file);
				intent.setDataAndType(data, "application/vnd.android.package-archive");
				startActivity(intent);
			} else {
				Toast.makeText(SettingsActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; the value is a percentage against the dialog maximum of 100.
			int percent = values[0];
			mProgressDialog.setProgress(percent);
		}

		@Override
		public void onProgressUpdate(int percent) {
			publishProgress(percent);
		}
	}
	
	private class CacheClearTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Deletes each direct entry of the app's files directory; File.delete does not remove
			// a directory that still has contents.
			File filesDir = getFilesDir();
			File[] files = filesDir.listFiles();
			for(File file: files) {
				file.delete();
			}
			// onPostExecute ignores this value and always shows the cache as empty.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();
			Toast.makeText(SettingsActivity.this, R.string.done_clear_cache, Toast.LENGTH_SHORT).show();
			mCacheSizeView.setText(R.string.cache_empty);
		}
	}
	
	private class CacheCalculateTask extends AsyncTask<String, String, Long> {

		@Override
		protected Long doInBackground(String... params) {
			// Adds up the lengths of the direct entries of the files directory only;
			// subdirectories are not walked.
			long totalsize = 0;
			File dir = getFilesDir();
			File[] files = dir.listFiles();
			for(File file: files) {
				if(file.exists()) {
					totalsize += file.length();
				}
			}
			return Long.valueOf(totalsize);
		}

		@Override
		protected void onPostExecute(Long result) {
			if (result != null) {
				// A right shift by 10 divides by 1024 with truncation: 500 bytes gives 0 and shows
				// cache_empty, while 3,500,000 bytes gives 3417 KB.
				long cacheSize = result >> 10;
				if(cacheSize == 0) {
					mCacheSizeView.setText(R.string.cache_empty);
				} else {
					// Above 1024 KB a second shift converts to MB, so 3417 KB shows as "3m";
					// exactly 1024 KB still shows "1024k".
					if(cacheSize > 1024) {
						cacheSize = cacheSize >> 10;
						mCacheSizeView.setText(String.format(Locale.getDefault(), "%dm", cacheSize));
					} else {
						mCacheSizeView.setText(String.format(Locale.getDefault(), "%dk", cacheSize));
					}
				}
			}
		}
	}
	
}
