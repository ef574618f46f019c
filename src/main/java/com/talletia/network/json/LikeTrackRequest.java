/*
 * Sets the like state of one track and reports the server's resulting like count and state.
 * setData supplies the track id and desired state. The request goes to the like endpoint with the
 * session token, and the response is reduced to a LikeModel.
 */
package com.talletia.network.json;

import com.talletia.model.LikeModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeTrackRequest extends NetworkRequestJSON
{
    private long mTrackId;
    private int mNewState;
    
    private final String URL = "http://203.0.113.1:9002/likeTrack?token=";
    
    public LikeTrackRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
        
    }

    public void setData(long trackId, int newState)
    {
        mTrackId = trackId;
        // The desired state is sent as-is, and the state the server confirms is read back
        // separately in parseResult.
        mNewState = newState;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("track_id", mTrackId);
            data.put("new_state", mNewState);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL + mToken, data.toString());
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        LikeModel model = new LikeModel();
        
        // Both values are read as strings and converted with Integer.valueOf. A non-numeric value
        // throws NumberFormatException, which is not the JSONException the base class catches.
        model.count = Integer.valueOf(data.getString("like_count"));
        model.state = Integer.valueOf(data.getString("new_state"));
        
        return model;
    }
}
