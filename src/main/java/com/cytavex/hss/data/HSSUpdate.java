/*
 * Carries only the status code of an announced update, read through its getter.
 */
package com.cytavex.hss.data;

/**
 * An update the server announces; status 1 holds the queued requests back.
 */
public class HSSUpdate {

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
