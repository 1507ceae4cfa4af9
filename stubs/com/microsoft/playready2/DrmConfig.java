/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

public final class DrmConfig {

    public enum HLSPlaylistFormattingOption { NONE, STRICT, DEFAULT, VARIANT1 }

    private static int port;

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }

    /** The local proxy's port: a free loopback port, the same on every call. */
    public static synchronized int a() {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return port;
    }

    public static HLSPlaylistFormattingOption b() {
        return HLSPlaylistFormattingOption.NONE;
    }
}
