/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

public class DrmExceptionWithCustomData extends DrmException {

    public DrmExceptionWithCustomData(DrmException cause, String customData) {
        super(cause, customData);
    }
}
