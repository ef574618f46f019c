/*
 * Holds an update's message and download path; WatchSettingActivity passes the path to its
 * firmware dialog.
 */
package com.talletia.model;

public class UpdateModel {
	public String message;
	public String path;
}
