/*
 * Shows a photo passed in as a PhotoModel extra, along with its formatted timestamp, and lets the
 * user type a description. Save returns the same model with the description set as the activity
 * result. Cancel finishes without setting a result.
 */
package com.talletia.Talletia_i;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.model.PhotoModel;
import com.talletia.tools.ImageTools;
import com.talletia.tools.Tools;

public class CyclingPhotoAddActivity extends BaseActivity implements
		View.OnClickListener {
	private PhotoModel mPhoto;
	private EditText mDescriptionEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling_photo_add);
		// The "photo" extra must be present, because initView reads its path and timestamp
		// directly.
		mPhoto = getIntent().getParcelableExtra("photo");
		initView();
	}

	private void initView() {
		mDescriptionEdit = (EditText) findViewById(R.id.activity_cycling_photo_add_description);
		findViewById(R.id.activity_cycling_photo_add_cancel)
				.setOnClickListener(this);
		findViewById(R.id.activity_cycling_photo_add_save).setOnClickListener(
				this);

		ImageView photo = (ImageView) findViewById(R.id.activity_cycling_photo_add_photo);
		Bitmap bitmap = ImageTools.loadScaleBitmap(mPhoto.path, 480 * 640);
		photo.setImageBitmap(bitmap);

		TextView datetime = (TextView) findViewById(R.id.activity_cycling_photo_add_datetime);
		datetime.setText(Tools.formatTime(mPhoto.timestamp));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_cycling_photo_add_cancel:
			// No setResult call is made here, so the caller receives RESULT_CANCELED with no data.
			finish();
			break;
		case R.id.activity_cycling_photo_add_save:
			String desc = mDescriptionEdit.getText().toString().trim();
			// The description is trimmed and replaces any earlier one; a blank field stores an
			// empty string.
			mPhoto.description = desc;

			Intent intent = new Intent();
			intent.putExtra("photo", mPhoto);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
