/*
 * Downloads a watch firmware image into the app cache, then hands the local file to the watch
 * connecting service to flash it, showing both phases in one horizontal progress dialog.
 * onActivityCreated starts FirmwareDownloadTask, whose HttpTools callback drives the bar;
 * onPostExecute clears mDownloadTask, and onCancel uses that to tell a running download from a
 * running flash. After that, progress and error codes arrive as local broadcasts that
 * mDfuUpdateReceiver forwards to updateProgressBar. The receiver is registered in onCreate and
 * removed in onDestroy, and the fragment needs a "url" argument before onCreate runs.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.service.TalletiaFirmwareUpdateService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.HttpTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WatchFirmwareUpdateFragment extends DialogFragment{
	/**
	 * Non-null only while the download runs; onPostExecute sets it to null, so onCancel uses it to
	 * choose between cancelling the download and aborting the flash.
	 */
	private FirmwareDownloadTask mDownloadTask;
	/**
	 * Taken from the "url" argument; it is both the remote source and the base of the cached file
	 * name.
	 */
	private String mFirmwareUrl;
	/**
	 * Set in onCreateDialog and written to by the download task and by the broadcast receiver.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments() must carry a "url" string; with no arguments bundle this call throws.
		mFirmwareUrl = getArguments().getString("url");
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(TalletiaFirmwareUpdateService.BROADCAST_PROGRESS);
			filter.addAction(TalletiaFirmwareUpdateService.BROADCAST_ERROR);
			// Log broadcasts are only written to MyLog by the receiver; they never change the
			// dialog.
			filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
			
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
			lbm.registerReceiver(mDfuUpdateReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		{
			Activity parent = getActivity();
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(parent);
			lbm.unregisterReceiver(mDfuUpdateReceiver);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// By this point onCreateDialog has already set mProgressDialog, which the task's progress
		// callbacks write to.
		mDownloadTask = new FirmwareDownloadTask();
		mDownloadTask.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity parent = getActivity();
		ProgressDialog pd = new ProgressDialog(parent);
		pd.setTitle(R.string.downloading_new_version);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A max of 100 means both download and flash progress values are read as percentages.
		pd.setMax(100);
		// Only touches outside are blocked; the back key still cancels the dialog and reaches
		// onCancel.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		
		mProgressDialog = pd;
		
		return pd;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(mDownloadTask != null){
			// Interrupts the download thread; the update service is never started in this branch.
			mDownloadTask.cancel(true);
		}else {
			Activity parent = getActivity();
			if(parent != null){
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(parent);
				{
					// Stop DFU upgrading
					final Intent intent = new Intent(TalletiaFirmwareUpdateService.BROADCAST_ACTION);
					intent.putExtra(TalletiaFirmwareUpdateService.EXTRA_ACTION, TalletiaFirmwareUpdateService.ACTION_ABORT);
					lbm.sendBroadcast(intent);
				}
				{
					// reconnect to the watch
					Intent intent = new Intent(parent, TalletiaWatchConnectingService.class);
					// Same action and bound-device extra as after a successful flash, so the watch
					// link is restored after an abort too.
					intent.setAction("Talletia_i.Action.Ble.Connect");
					intent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, SharedPreferencesTools.getBoundDevice(parent));
					parent.startService(intent);
				}
			}
			
		}
		
		// The cancel toast is shown for both branches, download or flash.
		if(getActivity() != null)
			Toast.makeText(getActivity(), R.string.firmware_update_has_been_cancel, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	private void updateProgressBar(int progress, boolean error) {
		// Named status codes change the title and spin the bar; any other value is a percentage
		// or, when error is set, an error code.
		switch (progress) {
		case TalletiaFirmwareUpdateService.PROGRESS_CONNECTING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_connecting);
			break;
		case TalletiaFirmwareUpdateService.PROGRESS_STARTING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_starting);
			break;
		case TalletiaFirmwareUpdateService.PROGRESS_VALIDATING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_validating);
			break;
		case TalletiaFirmwareUpdateService.PROGRESS_DISCONNECTING:
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(R.string.dfu_status_disconnecting);
			break;
		case TalletiaFirmwareUpdateService.PROGRESS_COMPLETED:
			// Completion closes the dialog before the success toast and the reconnect request.
			mProgressDialog.dismiss();
			
			Activity parent = WatchFirmwareUpdateFragment.this.getActivity();
			if(parent != null){
				Toast.makeText(getActivity(), R.string.firmware_update_successed, Toast.LENGTH_SHORT).show();
				
				// reconnect to the watch
				Intent intent = new Intent(parent, TalletiaWatchConnectingService.class);
				intent.setAction("Talletia_i.Action.Ble.Connect");
				intent.putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, SharedPreferencesTools.getBoundDevice(parent));
				parent.startService(intent);
			}
			
			break;
		case TalletiaFirmwareUpdateService.PROGRESS_ABORTED:
			// Aborted leaves the dialog open with only its title changed.
			mProgressDialog.setTitle(R.string.dfu_status_aborted);
			break;			
		// Zero sets the sending title and falls through to default, so 0 also switches to a
		// determinate bar at 0.
		case 0:
			mProgressDialog.setTitle(R.string.firmware_sending_data);
		default:
			// Example: a progress broadcast carrying 42 lands here, turns off the spinner and
			// fills the bar to 42 of 100.
			mProgressDialog.setIndeterminate(false);
			if(!error)
				mProgressDialog.setProgress(progress);
			else {
				// An error code ends the update: the dialog closes and says so.
				mProgressDialog.dismiss();
				if(getActivity() != null)
					Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Bridges HttpTools progress to the UI thread: the listener method runs on the worker thread
	 * and publishProgress hands each value to the AsyncTask override below.
	 */
	private class FirmwareDownloadTask extends AsyncTask<String, Integer, String> implements HttpTools.onProgressUpdateListener{
		@Override
		public void onProgressUpdate(int progress) {
			publishProgress(progress);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			// Runs on the UI thread, so it may touch the dialog directly.
			mProgressDialog.setProgress(progress);
		}

		@Override
		protected String doInBackground(String... params) {
			Activity parent = WatchFirmwareUpdateFragment.this.getActivity();
			if(parent != null){
				// The file lives in the app cache under the name taken from the URL; anything
				// already at that path is deleted first so the download starts from an empty file.
				String filename = Tools.getFileNameFromUrl(mFirmwareUrl);
				File file = new File(parent.getCacheDir(), filename);
				file.mkdirs();
				if(file.exists())
					file.delete();
				try {
					file.createNewFile();
					// deleteOnExit removes the cached image when the VM exits normally.
					file.deleteOnExit();
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					
					// Blocks this worker thread while the body is written into the stream,
					// reporting through this task's listener.
					HttpTools.downloadFile(mFirmwareUrl, fileOutputStream, this);
					
					// The absolute local path is what onPostExecute passes on to the connecting
					// service.
					return file.getAbsolutePath();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Null (no activity, or an I/O failure) makes onPostExecute show the download failure.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that onCancel treats any later cancel as a flash abort.
			mDownloadTask = null;
			
			Activity parent = WatchFirmwareUpdateFragment.this.getActivity();
			if(parent != null){
				if(result != null){
					Toast.makeText(parent, R.string.firmware_download_successed, Toast.LENGTH_SHORT).show();
					
					mProgressDialog.setTitle(R.string.firmware_enter_dfu);
					// The bar spins until the update service's first progress broadcast reaches
					// the receiver.
					mProgressDialog.setIndeterminate(true);
					
					Intent intent = new Intent(parent, TalletiaWatchConnectingService.class);
					// The "url" extra here holds the local file path, not the remote address.
					intent.setAction("Talletia_i.Action.Ble.DFU.Connect");
					intent.putExtra("url", result);
					parent.startService(intent);
				}else {
					Toast.makeText(parent, R.string.download_failed, Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				}
			}else {
				// With no activity there is nothing to toast; the dialog is just closed.
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Registered on the local broadcast manager, so it only hears broadcasts sent inside this app
	 * process.
	 */
	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            MyLog.d("talletia", "on dfu receive "+action);
            if (TalletiaFirmwareUpdateService.BROADCAST_PROGRESS.equals(action)) {
            	// A missing EXTRA_DATA reads as 0, which updateProgressBar treats as the start of
            	// data sending.
            	int progress = intent.getIntExtra(TalletiaFirmwareUpdateService.EXTRA_DATA, 0);
            	updateProgressBar(progress, false);
            } else if (TalletiaFirmwareUpdateService.BROADCAST_ERROR.equals(action)) {
            	int error = intent.getIntExtra(TalletiaFirmwareUpdateService.EXTRA_DATA, 0);
            	// Error codes go through the same switch; error set to true picks the failure path
            	// in default.
            	updateProgressBar(error, true);
            }
        }
    };
}
