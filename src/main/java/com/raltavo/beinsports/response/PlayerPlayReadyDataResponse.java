/*
 * Inner layer of the PlayerPlayReady reply: the "success" object is read into playerPlayReady
 * through the annotated package-private field. Any keys Jackson does not know are skipped instead
 * of failing the parse.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raltavo.beinsports.model.PlayerPlayReady;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerPlayReadyDataResponse {

    @JsonProperty(value = "success")
    PlayerPlayReady playerPlayReady;

    public PlayerPlayReady getPlayerPlayReady() {
        return playerPlayReady;
    }

    public void setPlayerPlayReady(PlayerPlayReady playerPlayReady) {
        this.playerPlayReady = playerPlayReady;
    }

}
