/*
 * Saves the user's display name and gender. It posts those two fields from a UserInfoModel, with
 * the session token, and carries no result payload.
 */
package com.talletia.network.json;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadProfileRequest extends NetworkRequestJSON
{
    private UserInfoModel mUserinfo;
    private static final String PATH = "http://203.0.113.1:9002/uploadProfile?token=";
    
    public UploadProfileRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    /**
     * Only the reference is stored. name and gender are read when sendRequest runs, so edits to
     * the same model made before then are what get sent.
     */
    public void setData(UserInfoModel user)
    {
        mUserinfo = user;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject json = new JSONObject();
        try
        {
            // Calling sendRequest before setData leaves mUserinfo null and throws a
            // NullPointerException here. That is not a JSONException, so this catch block does not
            // handle it.
            json.put("name", mUserinfo.name);
            json.put("gender", mUserinfo.gender);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        return HttpTools.httpPostRequest(PATH + mToken, json.toString());
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // Success always returns null, so mResult being 0 is the only sign the profile was saved.
        return null;
    }

}
