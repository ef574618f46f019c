/*
 * Fetches one user's achievement data by uid and turns the whole response object into an
 * AchievementModel. Unlike most requests here, no session token is appended to the URL, so the uid
 * in the body is the only identifier sent.
 */
package com.talletia.network.json;

import com.talletia.model.AchievementModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserAchievementRequest extends NetworkRequestJSON
{
    public static final String URL = "http://203.0.113.1:9002/getUserAchievement";
    private int mUid;

    public GetUserAchievementRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    /**
     * This must be called before execution. Otherwise uid 0 is sent.
     */
    public void setData(int uid)
    {
        mUid = uid;
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // The whole response object is handed to AchievementModel, so which fields are required is
        // decided by that constructor.
        return new AchievementModel(data);
    }

    @Override
    protected String sendRequest()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("uid", mUid);
        }
        catch (JSONException e2)
        {
            e2.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL, json.toString());
    }
    
}
