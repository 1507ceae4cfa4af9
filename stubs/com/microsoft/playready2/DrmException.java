/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

public class DrmException extends Exception {

    public enum XDRM_ERROR { XDRM_E_NOTIMPL }

    private final int errorCode;

    public DrmException(XDRM_ERROR error) {
        super(error.name());
        errorCode = error.ordinal();
    }

    DrmException(DrmException cause, String message) {
        super(message, cause);
        errorCode = cause.errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
