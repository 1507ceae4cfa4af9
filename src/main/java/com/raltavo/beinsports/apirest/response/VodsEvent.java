/*
 * Carries one VodsResponse; the getter returns the instance the constructor was given.
 */
package com.raltavo.beinsports.apirest.response;

public class VodsEvent {

    private VodsResponse response;

    public VodsEvent(VodsResponse response) {
        this.response = response;
    }

    public VodsResponse getVodsResponse() {
        return response;
    }
}
