/*
 * Phone-and-password login screen shown under a dialog-style title bar. onClick checks that both
 * fields are filled, then loginByNetwork checks connectivity, shows a progress dialog and runs a
 * LoginRequest with this fragment as its NetworkClient. postResult closes the dialog. On success
 * it enables push, saves the login, sends the "Talletia_i.Action.Login" broadcast and finishes the
 * activity with RESULT_OK. The title buttons either pop the back stack or finish the activity, and
 * the forgot-password link swaps in ResetPasswordFragment.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.LoginRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.umeng.message.PushAgent;

public class LoginFragment extends BaseFragment implements View.OnClickListener , NetworkClient{
	private EditText mPhoneEdit;
	private EditText mPasswordEdit;
	private PushAgent mPushAgent;
	/**
	 * The only request this fragment sends; postResult switches on it.
	 */
	private static final int NETWORK_REQUEST_CODE_LOGIN = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained early, but enabled only after a successful login in postResult.
		mPushAgent = PushAgent.getInstance(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView textView = (TextView) findViewById(R.id.fragment_login_forget_password);
		Paint paint = textView.getPaint();
		// ORing with the existing flags keeps the paint's current flags while adding underline and
		// anti-aliasing.
		paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textView.setOnClickListener(this);
		
		textView = (TextView) findViewById(R.id.layout_fragment_dialog_title);
		textView.setText(R.string.login);
		findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
		findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
		findViewById(R.id.fragment_login).setOnClickListener(this);

		mPhoneEdit = (EditText) findViewById(R.id.fragment_login_phone);
		mPasswordEdit = (EditText) findViewById(R.id.fragment_login_password);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void postResult(int requestCode,int responseCode, Object data) {
		// Closed before any branch so the dialog goes away on both success and failure.
		dismissProgressDialog();
		// A fragment already detached takes no answer.
		if(responseCode == 0 && getActivity() != null){
			switch (requestCode) {
			case NETWORK_REQUEST_CODE_LOGIN:
				Activity activity = getActivity();
				LoginModel loginModel = (LoginModel) data;
				mPushAgent.enable();
				// The login is saved before the broadcast is sent, so it is already stored when
				// the broadcast goes out.
				SharedPreferencesTools.saveLoginInfo(activity, loginModel);
				Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("Talletia_i.Action.Login");
				activity.sendBroadcast(intent);
				// RESULT_OK tells the activity that started this screen that login succeeded.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				break;
			}
		}
		else {
			// Runs for any nonzero code, and also for a success that arrives after the activity is
			// gone.
			showError(responseCode);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_login:
			Activity activity = getActivity();
			// Trimming makes a field of only spaces count as empty.
			String phone = mPhoneEdit.getText().toString().trim();
			String password = mPasswordEdit.getText().toString().trim();
			if(phone.equals("")){
				Toast.makeText(activity, R.string.phone_empty, Toast.LENGTH_SHORT).show();
			}
			else if(password.equals("")){
				Toast.makeText(activity, R.string.password_empty, Toast.LENGTH_SHORT).show();
			}
			else{
				// The keyboard is hidden after the request starts, using the clicked button's
				// window token.
				loginByNetwork(phone, password);
				((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			break;
		case R.id.layout_fragment_dialog_title_back_btn:
			getFragmentManager().popBackStack();
			break;
		case R.id.layout_fragment_dialog_title_finish_btn:
			getActivity().finish();
			break;
		case R.id.fragment_login_forget_password:
			FragmentManager manager = getFragmentManager();
			// Added to the back stack, so Back returns to this login screen.
			manager.beginTransaction().replace(R.id.activity_login_root, new ResetPasswordFragment()).addToBackStack(null).commit();
			break;
		}
	}
	
	void loginByNetwork(String phone,String password){
		ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connection no request is made and only a toast is shown.
		boolean isConnect = Tools.getConnectNetState(manager);
		if(isConnect){
			showProgressDialog(R.string.do_login);
			LoginRequest request = new LoginRequest(this, NETWORK_REQUEST_CODE_LOGIN);
			request.setData(phone, password);
			request.execute();
		}
		else{
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

}
