/*
 * Lets the user edit their profile. The UserInfoModel passed in the "userinfo" extra is shown at
 * once, and a GetProfileRequest then replaces it with the server's copy. Saving sends an
 * UploadProfileRequest with the edited name and gender. Picking an image from the system picker
 * sends an UploadAvatarRequest. Every request carries the saved token, and each answer is routed
 * through postResult by its request code.
 */
package com.talletia.Talletia_i;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;
import com.talletia.network.json.GetProfileRequest;
import com.talletia.network.json.UploadAvatarRequest;
import com.talletia.network.json.UploadProfileRequest;
import com.talletia.tools.ImageTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;

import java.io.File;

/**
 * Edits the logged-in user's name, gender and avatar; RESULT_OK once one of them was saved.
 */
public class UserSettingActivity extends BaseActivity implements View.OnClickListener, NetworkClient {
	/**
	 * These request codes tell postResult which of the three network calls has answered.
	 */
	private static final int NETWORK_REQUEST_PROFILE = 0;
	private static final int NETWORK_REQUEST_UPLOAD_PROFILE = 1;
	private static final int NETWORK_REQUEST_UPLOAD_AVATAR = 2;
	private static final int REQUEST_CODE_IMAGE_CONTENT = 0;

	private UserInfoModel mUserinfo;
	private UrlImageView mAvatarView;
	private EditText mNameEdit;
	private RadioGroup mGenderGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		// The extra is required, since its uid is read straight away for the profile request.
		mUserinfo = getIntent().getParcelableExtra("userinfo");
		setTitle(R.string.title_user_setting);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		View save = findViewById(R.id.content_title_right_btn);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
		mAvatarView = (UrlImageView) findViewById(R.id.activity_user_setting_avatar);
		mAvatarView.setOnClickListener(this);
		mNameEdit = (EditText) findViewById(R.id.activity_user_setting_name);
		mGenderGroup = (RadioGroup) findViewById(R.id.activity_user_setting_gender);
		findViewById(R.id.activity_user_setting_change_password).setOnClickListener(this);
		// The values passed in are drawn first, so the form is filled before the network answers.
		showUserinfo();

		GetProfileRequest request = new GetProfileRequest(this, NETWORK_REQUEST_PROFILE);
		request.setData(mUserinfo.uid);
		execute(request);
	}

	private void execute(NetworkRequest request) {
		request.setToken(SharedPreferencesTools.getToken(this), null);
		request.execute();
	}

	private void showUserinfo() {
		mAvatarView.setImagePath(mUserinfo.avatar_url, Tools.getDefaultUserAvatar(mUserinfo.gender), 40000);
		mNameEdit.setText(mUserinfo.name);
		// Gender 1 checks the male button, and any other value checks the female button.
		mGenderGroup.check(mUserinfo.gender == 1 ? R.id.activity_user_setting_male : R.id.activity_user_setting_female);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;
		case R.id.content_title_right_btn:
			String name = mNameEdit.getText().toString().trim();
			// The name is trimmed first, so a name made only of spaces counts as empty and nothing
			// is sent.
			if (name.length() == 0) {
				showToast(R.string.username_empty);
			} else {
				UserInfoModel user = new UserInfoModel();
				user.uid = mUserinfo.uid;
				user.avatar_url = mUserinfo.avatar_url;
				user.name = name;
				// The male button maps to 1 and anything else to 2; the avatar URL is carried over
				// unchanged.
				user.gender = mGenderGroup.getCheckedRadioButtonId() == R.id.activity_user_setting_male ? 1 : 2;
				showProgressDialog(R.string.sending_request);
				UploadProfileRequest request = new UploadProfileRequest(this, NETWORK_REQUEST_UPLOAD_PROFILE);
				request.setData(user);
				execute(request);
				// mUserinfo is replaced before the answer arrives, so that on success postResult
				// saves exactly the values that were sent.
				mUserinfo = user;
			}
			break;
		case R.id.activity_user_setting_avatar: {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_IMAGE_CONTENT);
			break;
		}
		case R.id.activity_user_setting_change_password:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or one that returns no data does nothing.
		if (requestCode == REQUEST_CODE_IMAGE_CONTENT && resultCode == RESULT_OK && data != null) {
			String path = ImageTools.getPhotoPathFromUri(this, data.getData());
			// If no file path can be resolved from the returned Uri, no upload is sent.
			if (path != null && path.length() > 0) {
				showProgressDialog(R.string.sending_request);
				UploadAvatarRequest request = new UploadAvatarRequest(this, NETWORK_REQUEST_UPLOAD_AVATAR);
				request.setData(new File(path));
				execute(request);
			}
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		// Any nonzero resultCode shows the error and leaves the screen open, whichever request it
		// was.
		if (resultCode != 0) {
			showError(resultCode);
		} else if (requestCode == NETWORK_REQUEST_PROFILE) {
			mUserinfo = (UserInfoModel) resultData;
			showUserinfo();
		} else if (requestCode == NETWORK_REQUEST_UPLOAD_PROFILE) {
			// The profile is saved locally only after the server accepts it, and RESULT_OK tells
			// the caller to redraw.
			SharedPreferencesTools.saveUserInfo(this, mUserinfo);
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == NETWORK_REQUEST_UPLOAD_AVATAR) {
			// On success resultData is the new avatar URL. The screen stays open, but RESULT_OK is
			// already set, so backing out still makes the caller refresh.
			mUserinfo.avatar_url = (String) resultData;
			SharedPreferencesTools.setUserAvatar(this, mUserinfo.avatar_url);
			mAvatarView.setImagePath(mUserinfo.avatar_url, Tools.getDefaultUserAvatar(mUserinfo.gender), 40000);
			setResult(RESULT_OK);
		}
	}
}
