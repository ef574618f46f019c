/*
 * Lets a user reset a password with a phone number, a verification code and a new password, on a
 * screen with back and finish buttons in its title bar. Taps reach onClick, which checks the
 * fields and hands off to a helper. The helper checks connectivity, shows a progress dialog and
 * runs a request, passing this fragment as the callback together with a request code. postResult
 * hides the dialog and branches on that code: a delivered code starts a one-second countdown on
 * the send link, kept in mVerifyTime, and a successful reset pops the back stack.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetResetPwdVerifyCodeRequest;
import com.talletia.network.json.ResetPasswordRequest;
import com.talletia.tools.Tools;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener, NetworkClient, CompoundButton.OnCheckedChangeListener{

    /**
     * Each request is built with one of these codes, and postResult gets the same code back, which
     * is how it tells the two calls apart.
     */
    private static final int REQUEST_CODE_GET_VERIFY_CODE = 0;
    private static final int REQUEST_CODE_RESET_PASSWORD = 1;
    
    private EditText mPhoneEdit;
    private EditText mVerifyCodeEdit;
    private EditText mPasswordEdit;
    private TextView mSendVerifyCodeView;
    
    /**
     * Seconds left before the send link works again. It is set to 60 on each successful code
     * request and lowered by one on each countdown tick.
     */
    private int mVerifyTime = 60;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        ((TextView)findViewById(R.id.layout_fragment_dialog_title)).setText(R.string.title_reset_password);
        
        findViewById(R.id.layout_fragment_dialog_title_back_btn).setOnClickListener(this);
        findViewById(R.id.layout_fragment_dialog_title_finish_btn).setOnClickListener(this);
        findViewById(R.id.fragment_reset_password_done_btn).setOnClickListener(this);
        
        mPhoneEdit = (EditText)findViewById(R.id.fragment_reset_password_phone);
        mVerifyCodeEdit = (EditText)findViewById(R.id.fragment_reset_password_verify_code);
        mPasswordEdit = (EditText)findViewById(R.id.fragment_reset_password);
        CheckBox visible = (CheckBox)findViewById(R.id.fragment_reset_password_visible);
        visible.setOnCheckedChangeListener(this);
        
        mSendVerifyCodeView = (TextView)findViewById(R.id.fragment_reset_password_send_verify_code);
        
        // OR-ing the underline and anti-alias flags into the current flags keeps the existing
        // paint flags while making the text look like a link.
        Paint paint = mSendVerifyCodeView.getPaint();
        paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mSendVerifyCodeView.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changing the input type can move the caret, so its position is saved first and restored
        // afterwards. A negative result means there is no selection, so nothing is restored.
        int pos = mPasswordEdit.getSelectionEnd();
        // Checked uses the visible-password variation and shows the text as typed; unchecked uses
        // the password variation and masks it.
        mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        if(pos >= 0){
            mPasswordEdit.setSelection(pos);
        }
    }

    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {
        // Both request helpers show a progress dialog before executing, so it is dismissed here
        // before branching on the result.
        dismissProgressDialog();
        if(REQUEST_CODE_GET_VERIFY_CODE == requestCode){
            // A fragment already detached takes no answer.
            if(0 == resultCode && getActivity() != null){
                showToast(R.string.verify_code_sent);
                
                mSendVerifyCodeView.setEnabled(false);
                // The text shows 60 at once, and the first tick comes 1000 ms later. Trace: 59, 58
                // and so on, until the 60th tick brings mVerifyTime to 0, and then the link reads
                // the resend text and is enabled again.
                mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, 60));
                mVerifyTime = 60;
                
                // count down once a second until the code can be requested again
                mVerifyCodeEdit.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // Once the activity is gone the runnable returns without reposting itself,
                        // which ends the countdown.
                        if(getActivity() != null){
                            mVerifyTime--;
                            if(mVerifyTime > 0){
                                mSendVerifyCodeView.setText(getString(R.string.verify_stopwatch_value, mVerifyTime));
                                mSendVerifyCodeView.postDelayed(this, 1000L);
                            }else{
                                mSendVerifyCodeView.setText(R.string.resend_verify_code);
                                mSendVerifyCodeView.setEnabled(true);
                            }
                        }
                    }
                    
                }, 1000L);
            }else{
                // This branch takes any non-zero result code, and also a zero code that arrives
                // after the fragment lost its activity.
                showError(resultCode);
            }
        }else if(REQUEST_CODE_RESET_PASSWORD == requestCode){
            if(0 == resultCode && getActivity() != null){
                showToast(R.string.reset_password_successed);
                getFragmentManager().popBackStack();
            }else{
                showError(resultCode);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.layout_fragment_dialog_title_back_btn:
            // Back returns to the previous fragment on the back stack, while finish closes the
            // whole hosting activity.
            getFragmentManager().popBackStack();
            break;
        case R.id.layout_fragment_dialog_title_finish_btn:
            getActivity().finish();
            break;
        case R.id.fragment_reset_password_done_btn:
            {
                Activity a = getActivity();
                String phone = mPhoneEdit.getText().toString().trim();
                // Only the trimmed length is checked, not the characters. For example, "
                // 13800000000 " trims to 11 characters and passes, while a 10-character number
                // shows the format toast.
                if(phone.length() == 0){
                    Toast.makeText(a, R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
                }else if(phone.length() != 11){
                    Toast.makeText(a, R.string.phone_number_invalid_format, Toast.LENGTH_SHORT).show();
                }else {
                    // Both values are trimmed, so a password of only spaces counts as empty, and
                    // leading or trailing spaces are never sent.
                    String password = mPasswordEdit.getText().toString().trim();
                    String code = mVerifyCodeEdit.getText().toString().trim();
                    if(password.length() == 0){
                        Toast.makeText(a, R.string.password_empty, Toast.LENGTH_SHORT).show();
                    }else if(code.length() == 0){
                        Toast.makeText(a, R.string.verify_code_empty, Toast.LENGTH_SHORT).show();
                    }else{
                        resetPwdByNetwork(phone, password, code);
                    }
                }
            }
            break;
        case R.id.fragment_reset_password_send_verify_code:
            {
                // This applies the same phone checks as the done button, so no code request goes
                // out for an empty number or one that is not 11 characters.
                String phone = mPhoneEdit.getText().toString().trim();
                if(phone.length() == 0){
                    Toast.makeText(getActivity(), R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
                }else if(phone.length() != 11){
                    Toast.makeText(getActivity(), R.string.phone_number_invalid_format, Toast.LENGTH_SHORT).show();
                }else {
                    getVerifyCodeByNetwork(phone);
                }
            }
            break;
        }
    }

    /**
     * When offline, only a toast is shown and no request runs, so postResult is not called and no
     * progress dialog is left open.
     */
    void resetPwdByNetwork(String phone, String pwd, String code){
        ConnectivityManager cMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isOnline = Tools.getConnectNetState(cMgr);
        
        if(isOnline){
            showProgressDialog(R.string.sending_request);
            // Passing this as the NetworkClient routes the answer to postResult under
            // REQUEST_CODE_RESET_PASSWORD.
            ResetPasswordRequest request = new ResetPasswordRequest(this, REQUEST_CODE_RESET_PASSWORD);
            request.setData(phone, pwd, code);
            request.execute();
        }else{
            Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
    
    void getVerifyCodeByNetwork(String phone){
        ConnectivityManager cMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isOnline = Tools.getConnectNetState(cMgr);
        
        if(isOnline){
            showProgressDialog(R.string.getting_verify_code);
            // The answer comes back to postResult under REQUEST_CODE_GET_VERIFY_CODE, which starts
            // the countdown on success.
            GetResetPwdVerifyCodeRequest request = new GetResetPwdVerifyCodeRequest(this, REQUEST_CODE_GET_VERIFY_CODE);
            request.setData(phone);
            request.execute();
        }else{
            Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
