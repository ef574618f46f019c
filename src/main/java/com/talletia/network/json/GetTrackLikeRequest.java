/*
 * Lists users who liked a track, one page at a time. setData stores the track id and page number,
 * and sendRequest posts them as trackId and page with the token in the query string. parseResult
 * maps each element of the reply's "like" array to a UserInfoModel.
 */
package com.talletia.network.json;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTrackLikeRequest extends NetworkRequestJSON {

    private final String URL = "http://203.0.113.10:9002/getRideTrackLikeList?token=";

    private long mTrackId;

    private int mPage;

    public GetTrackLikeRequest(NetworkClient client, int requestCode) {
        super(client, requestCode);
    }

    public void setData(long trackId, int page) {
        mTrackId = trackId;
        // The page is posted as 0 if setData was never called.
        mPage = page;
    }

    @Override
    protected String sendRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("trackId", mTrackId);
            obj.put("page", mPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return HttpTools.httpPostRequest(URL + mToken, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException {
        // optJSONArray returns null for a missing or non-array "like", so that case yields an
        // empty list instead of an exception.
        JSONArray likeArray = result.optJSONArray("like");
        ArrayList<UserInfoModel> list = new ArrayList<UserInfoModel>();
        if(likeArray != null && likeArray.length() > 0) {
            for(int i = 0; i < likeArray.length(); ++i) {
                JSONObject likeObj = likeArray.getJSONObject(i);
                UserInfoModel userModel = new UserInfoModel();
                // uid, username and avatar_url are required and throw JSONException if absent,
                // while gender uses optInt and falls back to 0. The name arrives under "username",
                // unlike the "name" key that GetProfileRequest reads.
                userModel.uid = likeObj.getInt("uid");
                userModel.name = likeObj.getString("username");
                userModel.avatar_url = likeObj.getString("avatar_url");
                userModel.gender = likeObj.optInt("gender");
                
                list.add(userModel);
            }
        }
        
        return list;
    }

}
