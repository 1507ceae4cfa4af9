/*
 * Immutable holder that passes a TeamsResponse, unchanged, to whoever receives the event.
 */
package com.raltavo.beinsports.apirest.response;

public class TeamsEvent {

    private TeamsResponse response;

    public TeamsEvent(TeamsResponse response) {
        this.response = response;
    }

    public TeamsResponse getTeamsResponse() {
        return response;
    }
}
