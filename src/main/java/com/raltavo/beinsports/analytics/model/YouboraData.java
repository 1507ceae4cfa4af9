/*
 * Read-only Jackson target with no setters, so it is filled through its private fields. Unknown
 * keys are skipped, and a missing pt stays 0.
 */
package com.raltavo.beinsports.analytics.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The FastData answer, {"h": event host, "c": view code, "pt": ping seconds}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YouboraData {

	private String h;
	private String c;
	private int pt;

	public String getH() {
		return h;
	}

	public String getC() {
		return c;
	}

	public int getPt() {
		return pt;
	}
}
