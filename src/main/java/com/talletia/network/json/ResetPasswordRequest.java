/*
 * Sets a new password for a phone number, confirmed by a verification code. It posts the three
 * values without a session token and carries no result payload.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for set user's password.
 */
public class ResetPasswordRequest extends NetworkRequestJSON
{
    private String mPhone;
    private String mPassword;
    private String mVerify;
    public static final String URL = "http://203.0.113.1:9002/resetPassword";

    public ResetPasswordRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(String phone, String password, String verify)
    {
        mPhone = phone;
        mPassword = password;
        mVerify = verify;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("phone", mPhone);
            obj.put("password", mPassword);
            // The code travels under verify_code, the same key RegisterRequest uses.
            obj.put("verify_code", mVerify);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return HttpTools.httpPostRequest(URL, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // A success always returns null, so callers must tell success from failure by mResult
        // being 0. A failure returns a non-null message string.
        return null;
    }
}
