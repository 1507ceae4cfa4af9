/*
 * An IOException subtype for lack of storage space, built with or without a message.
 */
package com.cytavex.tools.requests.exceptions;

import java.io.IOException;

public class NotEnoughSpaceException extends IOException {

    public NotEnoughSpaceException() {
    }

    public NotEnoughSpaceException(String message) {
        super(message);
    }
}
