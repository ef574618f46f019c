/*
 * Keyword variant of the station search. It overrides only sendRequest, so responses go through
 * SearchStationRequest.parseResult and are filtered the same way. It posts the keyword with the
 * session token to its own endpoint, instead of coordinates and radius.
 */
package com.talletia.network.json;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchStationByKeywordRequest extends SearchStationRequest
{
    public static final String URL = "http://203.0.113.1:9002/searchStationByKeyword?token=";
    private String mKeyword;
    
    public SearchStationByKeywordRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    /**
     * This overloads rather than overrides the parent's three-argument setData. Coordinates and
     * city set through that method are never sent by this class.
     */
    public void setData(String key)
    {
        mKeyword = key;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("keyword", mKeyword);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return HttpTools.httpPostRequest(URL + mToken, data.toString());
    }
}
