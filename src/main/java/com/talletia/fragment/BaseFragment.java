/*
 * Common base for the app's fragments. It reports page start and end to the analytics agent in
 * onResume and onPause, keyed by the concrete class name. It also offers helpers for one reusable
 * progress dialog, toasts, error display, view lookup and content queries. The dialog field is
 * shared state: showing creates it on demand, and both the dismiss listener and
 * dismissProgressDialog reset it to null, so the next show builds a new dialog.
 */
package com.talletia.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.talletia.tools.HttpTools;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

	private ProgressDialog mProgressDialog;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	/**
	 * An existing dialog is reused and only its message changes. It can be cancelled with back but
	 * not by touching outside, and the listener clears the field after such a cancel.
	 */
	protected final void showProgressDialog(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(message);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mProgressDialog = null;
			}
		});
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	protected final void showProgressDialog(int resId) {
		showProgressDialog(getString(resId));
	}

	protected final void dismissProgressDialog() {
		// Does nothing while the activity is missing or finishing, so in that case the field keeps
		// its dialog.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	protected final void showError(int result) {
		// HttpTools maps the result code to a string resource; showToast ignores a resource id of
		// 0, so such codes show nothing.
		showToast(HttpTools.getErrorResId(result));
	}

	protected final void showToast(int resId) {
		if (getActivity() != null) {
			if (resId != 0) {
				Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected final void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * getView() returns a view only between onCreateView and view destruction, so call this from
	 * onActivityCreated or later.
	 */
	protected View findViewById(int id) {
		return getView().findViewById(id);
	}

	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
