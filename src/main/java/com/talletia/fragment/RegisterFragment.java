/*
 * Completes sign-up for the phone number passed in the arguments; the user enters a verification
 * code, a nickname, a password and a gender. A 60-second countdown keeps the send-code link
 * disabled after the screen opens and again after each successful resend, and both countdowns
 * share mVerifyTime. GetVerifyCodeRequest and RegisterRequest report back through postResult, told
 * apart by request code. A successful registration saves the login info, broadcasts a login action
 * and finishes the activity with RESULT_OK.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.model.LoginModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetVerifyCodeRequest;
import com.talletia.network.json.RegisterRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

/**
 * 注册
 */

public class RegisterFragment extends BaseFragment implements View.OnClickListener,
      NetworkClient, CompoundButton.OnCheckedChangeListener {

   private static final int REQUEST_CODE_GET_VERIFY_CODE = 0;
   private static final int REQUEST_CODE_REGISTER = 1;

   private TextView mVerifyCode;
   private EditText mVerifyCodeEdit;
   private EditText mNicknameEdit;
   private EditText mPasswordEdit;
   private RadioGroup mGenderGroup;
   /**
    * Read once in onCreate; both requests send it.
    */
   private String mPhone;
   /**
    * Seconds left on the resend countdown, shared by both countdown runnables and reset to 60
    * whenever one starts.
    */
   private int mVerifyTime = 60;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The fragment must be created with arguments; a missing "phone" key leaves mPhone null.
      mPhone = getArguments().getString("phone");
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      mVerifyCode = ((TextView)findViewById(R.id.fragment_register_send_verify_code_btn));
      Paint paint = mVerifyCode.getPaint();
      // Adds underline and anti-aliasing on top of the existing paint flags.
      paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
      mVerifyCode.setOnClickListener(this);

      ((TextView)findViewById(R.id.layout_fragment_dialog_title))
            .setText(R.string.register);
      findViewById(R.id.layout_fragment_dialog_title_back_btn)
            .setOnClickListener(this);
      findViewById(R.id.layout_fragment_dialog_title_finish_btn)
            .setOnClickListener(this);
      findViewById(R.id.fragment_register_done_btn)
            .setOnClickListener(this);
      mGenderGroup = (RadioGroup)findViewById(R.id.fragment_register_gender_group);

      // Only a fresh start runs the countdown; after recreation the link keeps the state given by
      // its layout.
      if (savedInstanceState == null) {
         // default, resend after 60s
         mVerifyCode.setEnabled(false);
         mVerifyCode.setText(getString(
               R.string.verify_stopwatch_value, 60));
         mVerifyTime = 60;
         // Each run decrements and reposts itself one second later. The link shows 60 first and 59
         // after one second; after 60 runs the count reaches 0 and the link is re-enabled. Once
         // the fragment is detached, getActivity returns null and the chain stops without
         // reposting.
         mVerifyCode.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (getActivity() != null) {
                  mVerifyTime--;
                  if (mVerifyTime > 0) {
                     mVerifyCode.setText(getString(
                           R.string.verify_stopwatch_value, mVerifyTime));
                     mVerifyCode.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                  } else {
                     mVerifyCode.setText(R.string.resend_verify_code);
                     mVerifyCode.setEnabled(true);
                  }
               }
            }
         }, DateUtils.SECOND_IN_MILLIS);
      }

      CheckBox check = (CheckBox)findViewById(R.id.fragment_register_password_visible);
      check.setOnCheckedChangeListener(this);
      mVerifyCodeEdit = (EditText)findViewById(R.id.fragment_register_verify_code);
      mNicknameEdit = (EditText)findViewById(R.id.fragment_register_nickname);
      mPasswordEdit = (EditText)findViewById(R.id.fragment_register_password);
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_register,
            container, false);
   }

   @Override
   public void postResult(int requestCode, int resultCode, Object resultData) {
      dismissProgressDialog();
      // Both requests answer through this callback, and the request code picks the branch.
      if (requestCode == REQUEST_CODE_GET_VERIFY_CODE) {
         if (resultCode == 0) {
            if (getActivity() != null)
               Toast.makeText(getActivity(), R.string.verify_code_sent, Toast.LENGTH_SHORT)
                     .show();
         } else {
            showError(resultCode);
         }

         // The countdown restarts only after a code was sent. On failure the button is enabled at
         // once with the plain "get code" text. A detached fragment starts no countdown.
         if (resultCode == 0 && getActivity() != null) {
            mVerifyCode.setEnabled(false);
            mVerifyCode.setText(getString(
                  R.string.verify_stopwatch_value, 60));
            mVerifyTime = 60;
            mVerifyCode.postDelayed(new Runnable() {
               @Override
               public void run() {
                  if (getActivity() != null) {
                     mVerifyTime--;
                     if (mVerifyTime > 0) {
                        mVerifyCode.setText(getString(
                              R.string.verify_stopwatch_value, mVerifyTime));
                        mVerifyCode.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                     } else {
                        mVerifyCode.setText(R.string.resend_verify_code);
                        mVerifyCode.setEnabled(true);
                     }
                  }
               }
            }, DateUtils.SECOND_IN_MILLIS);
         } else {
            mVerifyCode.setText(R.string.get_verify_code);
            mVerifyCode.setEnabled(true);
         }
      } else if (REQUEST_CODE_REGISTER == requestCode) {
         dismissProgressDialog();
         if (resultCode == 0 && getActivity() != null) {
            LoginModel info = (LoginModel)resultData;

            // save the login information
            Activity activity = getActivity();
            // The login is saved before the broadcast goes out and before the activity finishes.
            SharedPreferencesTools.saveLoginInfo(activity, info);

            // broadcast the login
            activity.sendBroadcast(new Intent("Talletia_i.Action.Login"));

            // RESULT_OK tells the starting activity that sign-up succeeded.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
         } else {
            showError(resultCode);
         }
      }
   }

   @Override
   public void onClick(View v) {
      String nickname;
      String password;
      String verify;
      switch (v.getId()) {
      case R.id.fragment_register_send_verify_code_btn:
         getVerifyCodeByNetwork();
         break;
      case R.id.fragment_register_done_btn:
         // Fields are checked in the order nickname, verification code, password. The first empty
         // one shows a toast, and break leaves the switch without sending a request.
         nickname = mNicknameEdit.getText().toString().trim();
         if (nickname.length() == 0) {
            Toast.makeText(getActivity(),
                  R.string.username_empty,
                  Toast.LENGTH_SHORT).show();
            break;
         }

         // Passwords are trimmed, so leading and trailing spaces are never sent.
         password = mPasswordEdit.getText().toString().trim();
         verify = mVerifyCodeEdit.getText().toString().trim();
         if (verify.length() == 0) {
            Toast.makeText(getActivity(),
                  R.string.verify_code_empty,
                  Toast.LENGTH_SHORT).show();
            break;
         }
         // Once this check passes, any gender state other than the male radio being checked,
         // including no selection at all, is sent as 2.
         if (password.length() == 0) {
            Toast.makeText(getActivity(),
                  R.string.password_empty,
                  Toast.LENGTH_SHORT).show();
            break;
         }
         // gender: 1 male, 2 female
         registerByNetwork(verify, nickname, password,
               mGenderGroup.getCheckedRadioButtonId()
                     == R.id.fragment_register_gender_radio_male ?
                     1 : 2);
         break;
      case R.id.layout_fragment_dialog_title_back_btn:
         // Back returns to the previous fragment on the back stack; the finish button closes the
         // whole activity.
         getFragmentManager().popBackStack();
         break;
      case R.id.layout_fragment_dialog_title_finish_btn:
         getActivity().finish();
         break;
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Changing the input type resets the cursor, so the selection end is saved first and
      // restored afterwards. getSelectionEnd gives -1 when there is no selection, and that skips
      // the restore.
      int pos = mPasswordEdit.getSelectionEnd();
      mPasswordEdit.setInputType((isChecked ?
            (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) :
            (InputType.TYPE_TEXT_VARIATION_PASSWORD)) | InputType.TYPE_CLASS_TEXT);
      if (pos >= 0) {
         mPasswordEdit.setSelection(pos);
      }
   }

   /**
    * get verify code by phone number via network
    */
   private void getVerifyCodeByNetwork() {
      // check network and show error message
      ConnectivityManager connectivityManager = (ConnectivityManager)getActivity()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      // Without a connection only a toast is shown; the link stays in whatever state it had.
      boolean flag = Tools.getConnectNetState(connectivityManager);
      if (flag) {
         showProgressDialog(R.string.getting_verify_code);
         GetVerifyCodeRequest request = new GetVerifyCodeRequest(this, REQUEST_CODE_GET_VERIFY_CODE);
         request.setData(mPhone);
         request.execute();
      } else {
         Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * do register via network
    */
   private void registerByNetwork(String verify, String nickname, String password, int gender) {
      // check network and show error message
      ConnectivityManager connectivityManager = (ConnectivityManager)getActivity()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      boolean flag = Tools.getConnectNetState(connectivityManager);
      if (flag) {
         showProgressDialog(R.string.do_register);
         RegisterRequest request = new RegisterRequest(this, REQUEST_CODE_REGISTER);
         // The phone number from the arguments is sent together with the form values.
         request.setData(mPhone, password, verify, nickname, gender);
         request.execute();
      } else {
         Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
      }
   }
}
