/*
 * Immutable pair of a numeric code and a message, built once and read through getErrorMsg.
 */
package com.raltavo.beinsports.apirest.response;

/**
 * Posted when a call gets no HTTP answer at all (code -2).
 */
public class ErrorEvent {

    private int code;
    private String errorMsg;

    public ErrorEvent(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
