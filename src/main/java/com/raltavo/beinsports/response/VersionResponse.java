/*
 * Outer wrapper of the Version reply: "message" becomes a VersionDataResponse, so the full shape
 * is {"message":{"success":{...}}}. The Version sits at getVersionDataResponse().getVersion().
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionResponse {

    @JsonProperty(value = "message")
    VersionDataResponse versionDataResponse;

    public VersionDataResponse getVersionDataResponse() {
        return versionDataResponse;
    }

    public void setVersionDataResponse(VersionDataResponse versionDataResponse) {
        this.versionDataResponse = versionDataResponse;
    }

}
