/*
 * Builds and parses the ride-track timeline request. setData stores the filter, paging and city
 * values. sendRequest posts them as JSON to the timeline endpoint, with the session token appended
 * to the URL. The base class calls parseResult only when the response code is 0. It always reads
 * the tracks array and reads topics only if present, so callers get one of two result types.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.model.TopicModel;
import com.talletia.model.TrackListModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for get tracks and topics.
 */
public class GetTrackListRequest extends NetworkRequestJSON
{
    private String mCity;
    private int mUid;
    /**
     * The filter type is used twice: it is sent as filter_type and it is stamped onto every parsed
     * RecordModel as its type.
     */
    private int mType = 0;
    private int mPage;
    private long mLastId = 0;
    private static final String PATH = "http://203.0.113.1:9002/getRideTracksTimeLine?token=";

    public GetTrackListRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    /**
     * setData must run before the request executes, because sendRequest reads these fields at send
     * time. Fields left unset go out as 0, or with no city.
     */
    public void setData(int uid, int type, int page, long lastId, String city)
    {
        mUid = uid;
        mType = type;
        mPage = page;
        mLastId = lastId;
        mCity = city;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("filter_type", mType);
            json.put("last_id", mLastId);
            json.put("page", mPage);
            json.put("uid", mUid);
            json.put("city", mCity);
        }
        catch (JSONException e2)
        {
            e2.printStackTrace();
        }
        // The token is concatenated onto the query string. Only the JSON body carries the filter
        // values.
        return HttpTools.httpPostRequest(PATH + mToken, json.toString());
    }

    @Override
    protected Object parseResult(JSONObject data) throws JSONException
    {
        // track
        JSONArray array = data.getJSONArray("tracks");
        // The tracks key is read with getJSONArray, so a response without it throws JSONException,
        // and the base class turns that into its fallback message.
        ArrayList<RecordModel> tracks = new ArrayList<RecordModel>();
        if (array != null && array.length() > 0)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                RecordModel model = new RecordModel(obj);
                // Each track records the filter it was fetched with. For example, a request with
                // type 2 yields models whose type is 2.
                model.type = mType;
                tracks.add(model);
            }
        }
        // topic
        array = data.optJSONArray("topics");
        
        // The result starts as the plain track list and is replaced only when topics is present
        // and non-empty. With 3 tracks and no topics, the caller gets an ArrayList of 3
        // RecordModels. With 3 tracks and 1 topic, it gets a TrackListModel holding both lists.
        Object result = tracks;
        if (array != null && array.length() > 0)
        {
            ArrayList<TopicModel> topics = new ArrayList<TopicModel>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                TopicModel model = new TopicModel();
                // cover and url are required, so a topic missing either fails the whole parse. A
                // missing title becomes an empty string through optString.
                model.cover = obj.getString("cover");
                model.url = obj.getString("url");
                model.title = obj.optString("title");
                topics.add(model);
            }
            
            TrackListModel all = new TrackListModel();
            all.tracks = tracks;
            all.topics = topics;
            
            result = all;
        }
        
        return result;
    }
}
