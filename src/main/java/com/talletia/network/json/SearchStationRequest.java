/*
 * Looks up stations near a coordinate and keeps only one station type. setData stores the city and
 * position. sendRequest adds a fixed radius and page and posts to the search endpoint with the
 * session token. parseResult turns matching entries into StationModels and skips every entry of
 * any other type, so the list can be shorter than the server's array.
 */
package com.talletia.network.json;

import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStationRequest extends NetworkRequestJSON
{
    private double mLatitude;
    private double mLongitude;
    private String mCity;
    private static final String URL = "http://203.0.113.1:9002/searchStation?token=";

    public SearchStationRequest(NetworkClient client, int requestCode)
    {
        super(client, requestCode);
    }

    /**
     * Longitude comes before latitude in the arguments, and both are stored for the next send.
     */
    public void setData(String city, double lon, double lat)
    {
        mLongitude = lon;
        mLatitude = lat;
        mCity = city;
    }

    @Override
    protected String sendRequest()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("lon", mLongitude);
            data.put("lat", mLatitude);
            // The radius (3000) and page (1) are fixed, so only the first page within that radius
            // is ever requested.
            data.put("radius", 3000);
            data.put("page", 1);
            // The city key is left out only when the city equals "xm". A null city also fails this
            // check, but putting null makes org.json drop the key.
            if (!"xm".equals(mCity))
            {
                data.put("city", mCity);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return HttpTools.httpPostRequest(URL + mToken, data.toString());
    }

    @Override
    protected Object parseResult(JSONObject result) throws JSONException
    {
        ArrayList<StationModel> list = new ArrayList<StationModel>();

        // stations is required. Its absence throws, and the base class returns its fallback
        // message.
        JSONArray array = result.getJSONArray("stations");
        int count = array.length();
        for (int i = 0; i < count; i++)
        {
        	JSONObject obj = array.getJSONObject(i);
            StationModel model = new StationModel();
            model.name = obj.getString("name");
            model.type = obj.getString("type");
            
            // Only entries whose type equals this literal are kept. name and type are required for
            // every entry, but id is required only for kept ones.
            if (model.type.equals("公共自行车")){
            		model.id = obj.getInt("id");
	            // Missing coordinates become NaN through optDouble rather than failing the parse.
	            model.lon = obj.optDouble("lon");
	            model.lat = obj.optDouble("lat");
	            
	            JSONObject data = obj.optJSONObject("data");
	            // The availability block is optional. Without it, status stays unset, and with it,
	            // any missing count reads as 0 through optInt.
	            if (data != null)
	            {
	                model.status = data.optString("status");
	                model.BPillarCount = data.optInt("BPillarCount");
	                model.EmptyBPillarCount = data.optInt("EmptyBPillarCount");
	                model.UsefulBicycleCount = data.optInt("UsefulBicycleCount");
	            }
	            
	            list.add(model);
            }
            
        }

        return list;
    }
}
