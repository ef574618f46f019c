/*
 * Lease screen that reads a dock code from the "code" extra, shows its box and pillar parts, and
 * sends a lease request with the phone number and password the user types. If the extra is missing
 * or malformed, it shows an error toast and finishes. The inputs are checked before a
 * LeaseBicycleRequest is run. Its result comes back to postResult, which only hides the progress
 * dialog and logs the code.
 */
package com.talletia.Talletia_i;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.network.NetworkClient;
import com.talletia.network.xml.LeaseBicycleRequest;

public class LeaseActivity extends BaseActivity implements View.OnClickListener, NetworkClient{

	private EditText mPhone, mPassword;
	
	/**
	 * Box number and pillar parsed in onCreate, shown in initView and sent with the lease request.
	 */
	private String mMrgBoxNo;
	private String mPillar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// indexOf must be above 0, so a code starting with "-" is rejected as well.
		if(getIntent().hasExtra("code") && getIntent().getExtras().getString("code").indexOf("-") > 0){
			// The first and last characters are dropped and the rest is split at the first "-", so
			// "[12-3]" gives box "12" and pillar "3". A code without a "-" counts as missing.
			String code = getIntent().getExtras().getString("code");
			int index = code.indexOf("-");
			mMrgBoxNo = code.substring(1, index);
			mPillar = code.substring(index + 1, code.length() - 1);
		}else {
			Toast.makeText(this, R.string.parameter_error, Toast.LENGTH_SHORT).show();
			finish();
		}
		setContentView(R.layout.activity_lease);
		initView();
	}
	
	private void initView(){
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.title_lease_bicycle);
		
		TextView mar = (TextView) findViewById(R.id.activity_lease_mar_box_no);
		mar.setText(mMrgBoxNo);
		TextView pillar = (TextView) findViewById(R.id.activity_lease_mar_pillar);
		pillar.setText(mPillar);
		findViewById(R.id.unlock).setOnClickListener(this);
		
		mPhone = (EditText) findViewById(R.id.activity_lease_phone);
		mPassword = (EditText) findViewById(R.id.activity_lease_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.content_title_back_btn:
				finish();
				break;
			case R.id.unlock:
				String phone = mPhone.getText().toString().trim();
				String password = mPassword.getText().toString().trim();
				// The phone must be exactly 11 characters after trimming. Otherwise a toast is
				// shown and nothing is sent.
				if(phone.length() != 11){
					Toast.makeText(this, "手机号格式不对", Toast.LENGTH_SHORT).show();
				}else if(password.length() == 0){
					Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else {
					showProgressDialog("正在请求借车");
					// Request code 0. The reply is delivered to postResult.
					LeaseBicycleRequest request = new LeaseBicycleRequest(this, 0);
					request.setData(phone, password, mMrgBoxNo, mPillar);
					request.execute();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// Only the result code is logged. Nothing else in this screen reacts to success or
		// failure.
		dismissProgressDialog();
		Log.v("jdoe", "get result " + resultCode);
	}
}
