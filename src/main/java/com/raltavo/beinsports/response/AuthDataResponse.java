/*
 * Inner layer of the Auth reply: Jackson reads the "success" object into an Auth through the
 * annotated field and skips any other keys. success stays null when that key is absent.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.model.Auth;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthDataResponse {

    public Auth getSuccess() {
        return success;
    }

    public void setSuccess(Auth success) {
        this.success = success;
    }

    @JsonProperty(value = "success")
    Auth success;

}
