/*
 * Reads ride achievement figures from a server JSON object; a missing required key throws inside
 * the try, so that field and every later one keep their default values.
 */
package com.talletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementModel {
	public double rideMile;
	public String milestone;
	public int toNextMilestone;
	public double maxSpeed;
	public String maxSpeedDesc;
	public double aveSpeed;
	public String aveSpeedDesc;
	
	public AchievementModel(JSONObject obj) {
		try {
			rideMile = obj.getDouble("ride_mile");
			milestone = obj.getString("milestone");
			toNextMilestone = obj.getInt("to_next_milestone");
			maxSpeed = obj.getDouble("max_speed");
			maxSpeedDesc = obj.getString("max_speed_desc");
			// Unlike its neighbours this key is optional: a missing "ave_speed" gives NaN instead
			// of stopping the parse.
			aveSpeed = obj.optDouble("ave_speed");
			aveSpeedDesc = obj.getString("ave_speed_desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
