/*
 * Jackson binding for a response whose channels key fills a ChannelList; unknown keys are skipped
 * instead of failing the read.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelResponseData {
	
	@JsonProperty(value = "channels")
	ChannelList channels;

	public ChannelList getChannels() {
		return channels;
	}

	public void setChannels(ChannelList channels) {
		this.channels = channels;
	}


}
