/*
 * Holds the error text; deserialization skips any other property, and a missing one leaves the
 * field null.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "message" of an error reply, {"error": "..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorMsg {

	private String error;

	public String getError() {
		return error;
	}
}
