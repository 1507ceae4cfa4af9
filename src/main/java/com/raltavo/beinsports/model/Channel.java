/*
 * Read-only channel: identifiers, logo, the media and its type, and its EventList. With no setters
 * or constructor, values come only from outside the class, such as JSON deserialization, which
 * skips unknown properties.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A channel with its events, the first being the one on now.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Channel {

	private String uuid;
	private String name;
	private String logo;
	private String media;
	private String mediaType;
	private EventList events;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getMedia() {
		return media;
	}

	public String getMediaType() {
		return mediaType;
	}

	public EventList getEvents() {
		return events;
	}
}
