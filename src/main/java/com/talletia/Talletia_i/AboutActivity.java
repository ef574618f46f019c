/*
 * Shows the app's version under the title bar by filling a string resource with the version name
 * from TalletiaApplication, and closes when the back button is tapped.
 */
package com.talletia.Talletia_i;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.title_about);
		((TextView) findViewById(R.id.activity_about_version)).setText(
				getString(R.string.current_version_value, TalletiaApplication.getVersionName()));
	}

	/**
	 * Only the back button has this listener, so any click finishes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
}
