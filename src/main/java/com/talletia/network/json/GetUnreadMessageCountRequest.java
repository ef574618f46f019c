/*
 * Asks the server how many messages are unread and returns that count. Only the session token in
 * the URL is sent, with an empty body.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for get the number of unread message.
 * 
 */
public class GetUnreadMessageCountRequest extends NetworkRequestJSON
{
    public static final String URL = "http://203.0.113.1:9002/getUnreadMessageCount?token=";

    public GetUnreadMessageCountRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    @Override
    protected String sendRequest()
    {
        return HttpTools.httpPostRequest(URL + mToken,"");
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // The count comes back as a String, not a number, so callers must convert it themselves.
        return data.getString("count");
    }
}
