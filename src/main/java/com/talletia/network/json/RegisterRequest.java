/*
 * Creates an account from a phone number, password, verification code, display name and gender.
 * All of these go in one JSON body to the register endpoint. On success, the reply becomes a
 * LoginModel with the new token and profile. Unlike the two login requests, it sets no type or
 * typeId and registers no push alias.
 */
package com.talletia.network.json;

import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends NetworkRequestJSON
{
    private static final String URL = "http://203.0.113.1:9002/register";
    private String mPhone;
    private String mVerifyCode;
    private String mPassword;
    private int mGender;
    private String mUsername;
    
    public RegisterRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    /**
     * Parameter order differs from field and body order: the password comes before the
     * verification code, and the username before gender.
     */
    public void setData(String phone, String password, String verifyCode, String username, int gender)
    {
        mPhone = phone;
        mPassword = password;
        mVerifyCode = verifyCode;
        mUsername = username;
        mGender = gender;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("phone", mPhone);
            data.put("password", mPassword);
            // The body keys use underscores (verify_code, user_name) while the Java names are
            // camel case.
            data.put("verify_code", mVerifyCode);
            data.put("user_name", mUsername);
            data.put("gender", mGender);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL, data.toString());
    }

    @Override
    protected Object parseResult(JSONObject result)
            throws JSONException
    {
        LoginModel model = new LoginModel();
        model.userinfo = new UserInfoModel();
        model.token = result.getString("token");
        model.userinfo.uid = result.getInt("uid");
        model.userinfo.name = result.getString("name");
        model.userinfo.avatar_url = result.getString("avatar_url");
        // ride_mile is required here. A reply without it fails the whole parse and yields the base
        // class's fallback message, even though the account data is otherwise complete.
        model.userinfo.ride_mile = result.getInt("ride_mile");
        model.userinfo.gender = result.getInt("gender");
        return model;
    }

}
