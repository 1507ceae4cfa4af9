/*
 * Exposes the Auth found under the success key; any other property of that object is ignored.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.model.Auth;

/**
 * The "success" object inside the session-check reply's "message": the session with its new token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionDataResponse {

    /**
     * JsonProperty binds the key success to this differently named field.
     */
    @JsonProperty(value = "success")
    Auth session;

    public Auth getSession() {
        return session;
    }
}
