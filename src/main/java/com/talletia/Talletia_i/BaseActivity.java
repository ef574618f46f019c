/*
 * Shared base for the app's screens. It hides the window title, reports each resume and pause to
 * the analytics agent under the concrete class name, and keeps at most one spinner progress dialog
 * per activity. Subclasses open the dialog before a request and call dismissProgressDialog when
 * the result arrives. Error codes become short toasts through HttpTools.
 */
package com.talletia.Talletia_i;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.tools.HttpTools;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires requestWindowFeature before content is set, so it runs here, ahead
		// of every subclass's setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// getClass() returns the subclass, so each screen is recorded under its own page name.
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void setTitle(CharSequence content) {
		// Layouts that include a content_title view show the text there; any other layout falls
		// back to the window title.
		TextView title = (TextView) findViewById(R.id.content_title);
		if (title != null)
			title.setText(content);
		else
			super.setTitle(content);
	}

	protected void showProgressDialog(String content) {
		// Nothing is shown once the activity is finishing, so no dialog is attached to a window
		// that is going away.
		if (!isFinishing()) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(content);
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dialog is cancelable, so it can also be dismissed by the user; clearing
					// the field on any dismiss makes the next call build a fresh dialog.
					mProgressDialog = null;
				}
			});
			// A dialog that is already showing only gets its message updated, so repeated calls
			// never stack dialogs.
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
		}
	}

	protected void showProgressDialog(int resId) {
		showProgressDialog(getString(resId));
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected final void showError(int code) {
		showToast(HttpTools.getErrorResId(code));
	}

	protected void showToast(int resId) {
		// A resource id of 0 means no message, so codes that HttpTools maps to 0 show nothing.
		if (resId != 0)
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
