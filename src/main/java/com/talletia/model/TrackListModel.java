/*
 * Holds the lists of records and topics from one response.
 */
package com.talletia.model;

import java.util.ArrayList;

public class TrackListModel {
	public ArrayList<RecordModel> tracks;
	public ArrayList<TopicModel> topics;
}
