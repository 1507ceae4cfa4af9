/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

public class Native_Class8 {

    /** A licence challenge and the URL to post it to. */
    public static class internal_class_1 {
        public byte[] mField1 = new byte[0];
        public String mField2;
    }
}
