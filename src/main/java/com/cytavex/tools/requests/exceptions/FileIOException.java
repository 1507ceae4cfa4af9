/*
 * An IOException subtype that carries only a message and marks a failure on a file.
 */
package com.cytavex.tools.requests.exceptions;

import java.io.IOException;

public class FileIOException extends IOException {

    public FileIOException(String message) {
        super(message);
    }
}
