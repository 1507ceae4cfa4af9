/*
 * Outer wrapper of the PlayerHls reply: the "message" object becomes a PlayerHlsDataResponse. A
 * caller reaches the player through getPlayerHlsDataResponse().getPlayer(), and either level can
 * be null when its key is missing.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerHlsResponse {

    @JsonProperty(value = "message")
    PlayerHlsDataResponse playerHlsDataResponse;

    public PlayerHlsDataResponse getPlayerHlsDataResponse() {
        return playerHlsDataResponse;
    }

    public void setPlayerHlsDataResponse(PlayerHlsDataResponse playerHlsDataResponse) {
        this.playerHlsDataResponse = playerHlsDataResponse;
    }

}
