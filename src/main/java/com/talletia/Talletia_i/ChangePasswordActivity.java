/*
 * Lets a signed-in user change their password. The three fields are checked in order, then
 * connectivity is checked, then a ChangePasswordRequest is sent with the stored token. The request
 * reports back through postResult, which closes the progress dialog opened by the send step and
 * finishes the screen on success.
 */
package com.talletia.Talletia_i;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.network.NetworkClient;
import com.talletia.network.json.ChangePasswordRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener, NetworkClient {
	EditText mOldPassword;
	EditText mNewPassword;
	EditText mNewPasswordRepeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initView();
	}

	private void initView() {
		TextView textTitle = (TextView) findViewById(R.id.content_title);
		// The header text is set directly, so this layout must contain content_title or this line
		// throws a NullPointerException.
		textTitle.setText(R.string.title_change_password);

		mOldPassword = (EditText) findViewById(R.id.activity_change_password_old_password);
		mNewPassword = (EditText) findViewById(R.id.activity_change_password_new_password);
		mNewPasswordRepeat = (EditText) findViewById(R.id.activity_change_password_repeat_new_password);

		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_change_password_save_btn).setOnClickListener(
				this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;
		case R.id.activity_change_password_save_btn:
			// All three fields are trimmed, so surrounding spaces never reach the server and a
			// field holding only spaces counts as empty.
			String password = mOldPassword.getText().toString().trim();
			String newPassword = mNewPassword.getText().toString().trim();
			String newPasswordRepeat = mNewPasswordRepeat.getText().toString()
					.trim();

			// Checks stop at the first failure: empty old password, then empty new password, then
			// a mismatch. For example, "abc" against "abd" shows password_not_match. An empty
			// repeat field is caught by the equality test rather than by its own check.
			if (password.length() == 0) {
				Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT)
						.show();
			} else if (newPassword.length() == 0) {
				Toast.makeText(this, R.string.new_password_empty,
						Toast.LENGTH_SHORT).show();
			} else if (!newPassword.equals(newPasswordRepeat)) {
				Toast.makeText(this, R.string.password_not_match,
						Toast.LENGTH_SHORT).show();
			} else {
				changePasswordByNetwork(password, newPassword);
			}
			break;
		}
	}

	void changePasswordByNetwork(String password, String newPassword) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				CONNECTIVITY_SERVICE);
		// Without a connection only a toast appears; no dialog is opened and no request is built.
		boolean flag = Tools.getConnectNetState(connectivityManager);
		if (flag) {
			showProgressDialog(R.string.sending_request);
			// Request code 0 comes back to postResult, which ignores it because this screen sends
			// only one kind of request.
			ChangePasswordRequest request = new ChangePasswordRequest(this, 0);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(password, newPassword);
			request.execute();
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		// A resultCode of 0 means success: a toast is shown and the screen closes.
		if (resultCode == 0) {
			Toast.makeText(this, R.string.change_password_success,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// An error toast is shown only when resultData is non-null; with null data the dialog
			// just closes and nothing else is shown.
			if (resultData != null) {
				showError(resultCode);
			}
		}
	}
}
