/*
 * Plain bean holding a title and a duration as strings, nested as content_metadata inside
 * Properties.
 */
package com.raltavo.beinsports.analytics.model;

/**
 * Title and duration of the content, inside Properties.
 */
public class Content_metadata {

	private String title;
	private String duration;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
