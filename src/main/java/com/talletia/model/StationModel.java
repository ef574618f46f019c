/*
 * Holds one station's id, name, type, status, position and three counts as plain fields.
 */
package com.talletia.model;

public class StationModel {
	public int id;
	public String name;
	public String type;
	public String status;
	public double lon;
	public double lat;
	public int BPillarCount;
	public int EmptyBPillarCount;
	public int UsefulBicycleCount;
}
