/*
 * Fetches live counts for one station in a city. setData stores the city and station id, and
 * sendRequest posts them without a token. parseResult copies three integer counts from the reply
 * into a StationModel.
 */
package com.talletia.network.json;

import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStationDetailRequest extends NetworkRequestJSON {

    private static final String URL = "http://203.0.113.10:9002/getStationDetail";

    private int mStationId;
    
    private String mCity;

    public GetStationDetailRequest(NetworkClient client, int requestCode) {
        super(client, requestCode);
    }

    /**
     * Takes its arguments as city, then station id, which is the reverse of the order the fields
     * are declared in.
     */
    public void setData(String city, int stationId) {
        mCity = city;
        mStationId = stationId;
    }

    @Override
    protected String sendRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("city", mCity);
            obj.put("station_id", mStationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return HttpTools.httpPostRequest(URL, obj.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException {
        StationModel model = new StationModel();
        // Reply keys and model fields do not share names: BicycleCount fills UsefulBicycleCount
        // and UsefulBPillarCount fills EmptyBPillarCount. Any missing key throws JSONException.
        model.BPillarCount = result.getInt("BPillarCount");
        model.UsefulBicycleCount = result.getInt("BicycleCount");
        model.EmptyBPillarCount = result.getInt("UsefulBPillarCount");

        return model;
    }

}
