/*
 * Holds a topic's cover, page URL and title; TopicActivity opens such a URL with the title.
 */
package com.talletia.model;

public class TopicModel {
	public String cover;
	public String url;
	public String title;
}
