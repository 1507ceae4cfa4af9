/*
 * Error reply read by Jackson: a numeric code and a nested ErrorMsg, taken from the "code" and
 * "message" keys. Jackson finds them through the public getters and setters because the fields are
 * private, and it ignores any other keys.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.raltavo.beinsports.model.ErrorMsg;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    private int             code;
    private ErrorMsg        message;

    public ErrorResponse(){

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ErrorMsg getMessage() {
        return message;
    }

    public void setMessage(ErrorMsg message) {
        this.message = message;
    }

}
