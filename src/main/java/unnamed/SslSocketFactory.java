package unnamed;

import org.apache.http.params.HttpParams;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Socket factory for TLS/SSL connections.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class SslSocketFactory
        implements LayeredSocketFactory {

    /**
     * The hostname verifier to be used for this factory.
     */
    static final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

    @Override
    public final Socket connectSocket(
            final Socket sock,
            final String host,
            final int port,
            final InetAddress localAddress,
            final int localPort,
            final HttpParams params
    ) throws IOException {

        // The local address, local port and params are ignored; connectSocket always opens a fresh
        // socket.
        return createSocket(sock, host, port, true);
    }

    @Override
    public final Socket createSocket()
            throws IOException {

        return SSLSocketFactory.getSocketFactory().createSocket();
    }

    /**
     * Checks whether a socket is a connected TLS/SSL socket.
     *
     * @param sock the socket
     * @return <code>true</code> if it is a connected SSL socket
     * @throws IllegalArgumentException if the argument is invalid
     */
    @Override
    public final boolean isSecure(final Socket sock)
            throws IllegalArgumentException {

        // Any socket that is not an SSLSocket reports false.
        if (sock instanceof SSLSocket) {
            return ((SSLSocket) sock).isConnected();
        }
        return false;
    }

    @Override
    public final Socket createSocket(
            final Socket sock,
            final String host,
            final int port,
            final boolean autoClose
    )
            throws IOException, UnknownHostException {

        // A socket passed in is closed and not reused, because a new TLS socket is created to the
        // resolved address.
        if (sock != null) {
            sock.close();
        }
        // 4000 is the handshake timeout in milliseconds. The socket is created from an
        // InetAddress, so the factory does no hostname check itself; the check below does it.
        SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(4000);
        SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port);
        // enable the protocols the socket supports from TLS 1.2 on
        ArrayList<String> protocols = new ArrayList<String>();
        for (String protocol : ssl.getSupportedProtocols()) {
            if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3"))
                protocols.add(protocol);
        }
        ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        // set up SNI before the handshake
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // SNI must be set before the handshake, which starts in getSession below.
            sslSocketFactory.setHostname(ssl, host);
        }
        else {
            // else try to use reflection
            try {
                ssl.getClass().getMethod("setHostname", String.class).invoke(ssl, host);
            }
            catch (Exception e) {
                // ignore - SNI is not available then
            }
        }
        // now, we can verify the hostname against the certificate
        SSLSession session = ssl.getSession();

        // getSession runs the handshake if needed. A failed handshake yields an invalid session,
        // which this check rejects.
        if (!hostnameVerifier.verify(host, session)) {
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
        }
        return ssl;
    }
}
