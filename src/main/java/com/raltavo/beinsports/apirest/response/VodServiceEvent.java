/*
 * Immutable holder that passes a VodServiceResponse, unchanged and possibly null, to the event's
 * receiver.
 */
package com.raltavo.beinsports.apirest.response;

public class VodServiceEvent {

    private VodServiceResponse response;

    public VodServiceEvent(VodServiceResponse response) {
        this.response = response;
    }

    public VodServiceResponse getVodServiceResponse() {
        return response;
    }
}
