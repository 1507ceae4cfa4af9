/*
 * Outer wrapper of the Auth reply: the "message" object becomes an AuthDataResponse, so the
 * expected shape is {"message":{"success":{...}}}, and unknown keys are ignored.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse {

    @JsonProperty(value = "message")
    AuthDataResponse authDataResponse;

    public AuthDataResponse getAuthDataResponse() {
        return authDataResponse;
    }

    public void setAuthDataResponse(AuthDataResponse authDataResponse) {
        this.authDataResponse = authDataResponse;
    }

}
