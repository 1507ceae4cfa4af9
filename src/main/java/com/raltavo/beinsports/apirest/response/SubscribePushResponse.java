/*
 * Holds the status string, which is null when the reply has no status key.
 */
package com.raltavo.beinsports.apirest.response;

/**
 * The push subscription reply, {"status": "ok"}.
 */
public class SubscribePushResponse {

    private String status;

    public String getStatus() {
        return status;
    }
}
