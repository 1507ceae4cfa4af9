/*
 * Outer wrapper of the PlayerPlayReady reply, matching {"message":{"success":{...}}}. The
 * "message" object becomes a PlayerPlayReadyDataResponse, and
 * getPlayerPlayReadyDataResponse().getPlayerPlayReady() yields null when either key is absent.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerPlayReadyResponse {

    @JsonProperty(value = "message")
    PlayerPlayReadyDataResponse playerPlayReadyDataResponse;

    public PlayerPlayReadyDataResponse getPlayerPlayReadyDataResponse() {
        return playerPlayReadyDataResponse;
    }

    public void setPlayerPlayReadyDataResponse(PlayerPlayReadyDataResponse playerPlayReadyDataResponse) {
        this.playerPlayReadyDataResponse = playerPlayReadyDataResponse;
    }

}
