/*
 * Immutable holder that carries a SubscribePushResponse, as given and possibly null, to whoever
 * receives the event.
 */
package com.raltavo.beinsports.apirest.response;

public class SubscribePushEvent {

    private SubscribePushResponse response;

    public SubscribePushEvent(SubscribePushResponse response) {
        this.response = response;
    }

    public SubscribePushResponse getSubscribePushResponse() {
        return response;
    }
}
