/*
 * Asks the server to send a verification code to a phone number. It posts only the phone, without
 * a session token, and returns the server's message text on success.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerifyCodeRequest extends NetworkRequestJSON
{
    private static final String URL = "http://203.0.113.1:9002/getVerifyCode";
    
    /**
     * The field is protected rather than private, so subclasses can read the phone set here.
     */
    protected String mPhone;
    
    public GetVerifyCodeRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(String phone)
    {
        mPhone = phone;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject data = new JSONObject();
        try
        {
            // If setData was never called, mPhone is null and org.json drops the key, so the body
            // is an empty object.
            data.put("phone", mPhone);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL, data.toString());
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // The caller gets the server's message string, not a code. A missing message key makes the
        // base class return its fallback text instead.
        return data.getString("message");
    }
}
