/*
 * JSON target with private fields and getters only; any missing level yields null, so check
 * getRegisterResponse before calling getToken.
 */
package com.raltavo.beinsports.apirest.response;

/**
 * The push registration reply, {"registerResponse": {"token": "..."}}.
 */
public class RegisterPushResponse {

    private RegisterResponse registerResponse;

    public RegisterResponse getRegisterResponse() {
        return registerResponse;
    }

    public static class RegisterResponse {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
