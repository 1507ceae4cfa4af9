/*
 * Outer wrapper of a session reply: the "message" object is read into a SessionDataResponse, a
 * type from this same package. Unknown keys are ignored, so extra fields do not make Jackson
 * throw.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionResponse {

    @JsonProperty(value = "message")
    SessionDataResponse sessionDataResponse;

    public SessionDataResponse getSessionDataResponse() {
        return sessionDataResponse;
    }

    public void setSessionDataResponse(SessionDataResponse sessionDataResponse) {
        this.sessionDataResponse = sessionDataResponse;
    }

}
