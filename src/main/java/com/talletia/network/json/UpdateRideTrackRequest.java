/*
 * Changes a ride track's title and description. It posts the track id with both texts, using the
 * session token, and returns the id string from the server's reply.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRideTrackRequest extends NetworkRequestJSON
{
    private long mTrackId;
    private String mTitle;
    private String mDesc;
    private final String PATH = "http://203.0.113.1:9002/updateRideTrack?token=";
    
    public UpdateRideTrackRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }
    
    public void setData(long id, String title, String desc)
    {
        mTrackId = id;
        mTitle = title;
        mDesc = desc;
    }
    
    @Override
    protected String sendRequest()
    {
        JSONObject obj = new JSONObject();
        try
        {
            // All three values are sent on every call. A null title or description drops that key
            // from the body, because org.json removes null entries.
            obj.put("track_id", mTrackId);
            obj.put("title", mTitle);
            obj.put("desc", mDesc);
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return HttpTools.httpPostRequest(PATH + mToken, obj.toString());
    }
    
    @Override
    protected Object parseResult(JSONObject data)
            throws JSONException
    {
        // The id is returned as a String, and a reply without id yields the fallback message.
        return data.getString("id");
    }

}
