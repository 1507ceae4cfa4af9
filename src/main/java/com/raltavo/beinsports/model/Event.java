/*
 * Read-only broadcast record with identifiers, titles, the media to play and its Emission; unknown
 * JSON properties are skipped and missing ones stay null.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One broadcast of a channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

	private String uuid;
	private String title;
	private String subTitle;
	private String media;
	private Emission emission;

	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getMedia() {
		return media;
	}

	public Emission getEmission() {
		return emission;
	}
}
