/*
 * Jackson target that binds the key primari through @JsonProperty and ignores other keys; if
 * primari is missing, getPrimari returns null.
 */
package com.raltavo.beinsports.analytics.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.analytics.model.SmartSwitch;

/**
 * The balancer's reply, {"primari": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartSwitchResponse {

	@JsonProperty(value = "primari")
	SmartSwitch primari;

	public SmartSwitch getPrimari() {
		return primari;
	}
}
