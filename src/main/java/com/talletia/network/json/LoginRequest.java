/*
 * Logs in with a phone number and password. The server's reply becomes a LoginModel carrying the
 * token and basic profile. After a successful parse, the user's uid is registered as a push alias
 * so the device can be targeted by user. The push step sits in its own try block, so a push
 * failure never stops the login result from being returned.
 */
package com.talletia.network.json;

import com.talletia.Talletia_i.TalletiaApplication;
import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for login with phone.
 */
public class LoginRequest extends NetworkRequestJSON
{
    private String mUsername;
    private String mPassword; 
    private final String PATH = "http://203.0.113.1:9002/login";
    
    public LoginRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    public void setData(String username, String password)
    {
        mUsername = username;
        mPassword = password;
    }
    
    @Override
    protected String sendRequest()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // The value passed to setData as the username is sent under the phone key.
            obj.put("phone", mUsername);
            obj.put("password", mPassword);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        
        return HttpTools.httpPostRequest(PATH, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject data)
            throws JSONException
    {
        LoginModel model = new LoginModel();
        model.userinfo = new UserInfoModel();
        model.token = data.getString("token");
        // Phone logins are tagged with the fixed type Local. OauthRequest instead takes the type
        // from the server.
        model.type = "Local";
        model.userinfo.uid = data.getInt("uid");
        model.userinfo.name = data.getString("name");
        model.userinfo.avatar_url = data.getString("avatar_url");
        model.userinfo.gender = data.getInt("gender");
        // typeId is the uid as text, so local and OAuth logins fill the same LoginModel fields.
        // For example, uid 42 gives typeId "42".
        model.typeId =  String.valueOf(model.userinfo.uid);
        
        try
        {
            // This runs only inside parseResult, which the base class calls only for code 0, so
            // failed logins never register an alias. Any exception here is printed and swallowed.
            PushAgent pa = PushAgent.getInstance(TalletiaApplication.getApplication());
            pa.addAlias(String.valueOf(model.userinfo.uid),
                    "TALLETIA_UID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return model;
    }
}
