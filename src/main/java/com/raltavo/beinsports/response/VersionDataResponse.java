/*
 * Inner layer of the Version reply: Jackson maps "success" to a Version and skips any other keys,
 * so version is null when that key is missing.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.model.Version;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionDataResponse {

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    @JsonProperty(value = "success")
    Version version;

}
