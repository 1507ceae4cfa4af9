/*
 * Wraps a guide product's ChannelList; it stays null when the property is missing, and unknown
 * properties are skipped.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A product of the guide: the channels it holds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

	private ChannelList channels;

	public ChannelList getChannels() {
		return channels;
	}
}
