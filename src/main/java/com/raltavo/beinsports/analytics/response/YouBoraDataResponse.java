/*
 * Binds the single key q to a YouboraData and ignores the rest; getData returns null when q is
 * missing, so callers must check it before reading host or code.
 */
package com.raltavo.beinsports.analytics.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.analytics.model.YouboraData;

/**
 * The FastData reply once its JSONP wrapper is cut, {"q": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YouBoraDataResponse {

	@JsonProperty(value = "q")
	YouboraData data;

	public YouboraData getData() {
		return data;
	}
}
