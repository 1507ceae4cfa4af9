/*
 * Callbacks the native player calls for its logging switch, the handshake, a device ID for a nonce
 * and its settings, each as long arrays.
 */
package com.cytavex.splayer;

/**
 * Gives the native player what Verimatrix asks for.
 */
public interface SPlayerVerimatrixHandler {

    boolean isLoggingEnabled();

    long[] getHandshake();

    long[] getDeviceID(long nonce);

    long[] getVCASSettings();
}
