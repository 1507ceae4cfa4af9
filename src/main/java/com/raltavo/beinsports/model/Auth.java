/*
 * Read-only session: token, uuid, email and hash. Deserialization skips unknown properties, and
 * missing ones leave their field null.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The session the login and session-check replies carry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth {

	private String token;
	private String uuid;
	private String email;
	private String hash;

	public String getToken() {
		return token;
	}

	public String getUuid() {
		return uuid;
	}

	public String getEmail() {
		return email;
	}

	public String getHash() {
		return hash;
	}
}
