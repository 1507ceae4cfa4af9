/*
 * Immutable holder that carries a RegisterPushResponse, as given and possibly null, to whoever
 * receives the event.
 */
package com.raltavo.beinsports.apirest.response;

public class RegisterPushEvent {

    private RegisterPushResponse response;

    public RegisterPushEvent(RegisterPushResponse response) {
        this.response = response;
    }

    public RegisterPushResponse getRegisterPushResponse() {
        return response;
    }
}
