/*
 * Builds a JSON ride record from the RecordModel given to setData and posts it to the upload URL
 * with the request's token appended, returning the raw response text; parseResult then reads the
 * new record's id from the parsed response. setData must be called before sendRequest, since every
 * field is read from mRecord.
 */
package com.talletia.network.json;

import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;
import com.talletia.tools.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRideTrackRequest extends NetworkRequestJSON
{
	private final String PATH = "http://203.0.113.10:9002/uploadRideTrack?token=";
	
	private RecordModel mRecord;
	
	public UploadRideTrackRequest(NetworkClient client, int requestCode)
	{
		super(client, requestCode);
	}
	
	public void setData(RecordModel model)
	{
		mRecord = model;
	}

	@Override
	protected String sendRequest()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("trip_id", -1);
			json.put("distance", mRecord.distance);
			json.put("duration", mRecord.duration);
			json.put("desc", mRecord.description);
			json.put("title", mRecord.title);
			json.put("date_time", HttpTools.formatTime(mRecord.timestamp));
			json.put("date_time2", HttpTools.formatTime(mRecord.timestamp2));
			json.put("max_speed", mRecord.maxSpeed);
			json.put("city", mRecord.city);
			json.put("province", mRecord.province);
			json.put("from", mRecord.from);
			// The log is written before the track points are added, so it shows only the summary
			// fields.
			MyLog.d("talletia", "upload track " + json.toString());
			// With a null track the "track" key is left out entirely rather than sent as an empty
			// array.
			if (mRecord.track != null)
			{
				JSONArray array = new JSONArray();
				for(TrackModel t : mRecord.track)
				{
					JSONObject o = new JSONObject();
					o.put("lon", t.lon);
					o.put("lat", t.lat);
					o.put("direction", t.direction);
					o.put("speed", t.speed);
					array.put(o);
				}
				json.put("track", array);
			}
		}
		catch (JSONException e)
		{
			// A JSONException only prints a stack trace, and the fields added before it are still
			// posted below.
			e.printStackTrace();
		}
		return HttpTools.httpPostRequest(PATH + mToken, json.toString());
	}
	
	@Override
	protected Object parseResult(JSONObject json) throws JSONException
	{
		// getString throws a JSONException when the response has no "id" key.
		return json.getString("id");
	}
}
