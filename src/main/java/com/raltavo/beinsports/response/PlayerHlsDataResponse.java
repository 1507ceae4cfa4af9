/*
 * Inner layer of the PlayerHls reply: Jackson reads the "success" object into a PlayerHls and
 * ignores other keys. player stays null when that key is absent.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.model.PlayerHls;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerHlsDataResponse {

    public PlayerHls getPlayer() {
        return player;
    }

    public void setPlayer(PlayerHls player) {
        this.player = player;
    }

    @JsonProperty(value = "success")
    PlayerHls player;


}
