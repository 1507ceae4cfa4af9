/*
 * A checked exception, so callers such as getHashedDeviceId must catch or declare it.
 */
package com.cytavex.hss.exceptions;

public class DeviceIdUnavailableException extends Exception {

    public DeviceIdUnavailableException(String message) {
        super(message);
    }
}
