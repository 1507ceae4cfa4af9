package com.cytavex.hss;

import android.net.SSLCertificateSocketFactory;
import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** Where the host running the tests is not a device: its folders and its TLS sockets. */
public final class HostDevice {

    private HostDevice() {
    }

    /** The host has no /system/xbin; a device's observer of a missing folder stays silent too. */
    @Implements(FileObserver.class)
    public static class SystemFolders extends ShadowFileObserver {
        @Implementation
        @Override
        protected synchronized void startWatching() {
            try {
                super.startWatching();
            } catch (IOException e) {
                // nothing to watch
            }
        }
    }

    /** The framework's factory casts to the device's TLS socket; the host's own sockets stand in. */
    @Implements(SSLCertificateSocketFactory.class)
    public static class TlsSockets {
        @Implementation
        protected Socket createSocket(InetAddress address, int port) throws Exception {
            return SSLContext.getDefault().getSocketFactory().createSocket(address, port);
        }

        @Implementation
        protected void setHostname(Socket socket, String hostName) {
            SSLSocket ssl = (SSLSocket) socket;
            SSLParameters parameters = ssl.getSSLParameters();
            try {
                parameters.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
            } catch (IllegalArgumentException e) {
                return; // an address has no server name
            }
            ssl.setSSLParameters(parameters);
        }
    }
}
