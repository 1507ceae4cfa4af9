/*
 * Opens plain TCP connections for the http scheme. It reuses the given socket or creates one, and
 * binds it locally when a local address or port is given. It then connects with the connection
 * timeout from the params and applies their read timeout.
 */
package unnamed;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Default plain socket factory.
 */
public final class PlainSocketFactory implements SocketFactory {

    @Override
    public final Socket connectSocket(
            final Socket sock,
            final String host,
            final int port,
            final InetAddress localAddress,
            final int localPort,
            final HttpParams params
    ) throws IOException, UnknownHostException, ConnectTimeoutException {

        int timeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        Socket socket = sock;
        if (socket == null) {
            socket = new Socket();
        }
        // Either part may be absent: a null address binds the wildcard address, and a non-positive
        // port becomes 0 so the system picks one.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            int port2 = (localPort > 0) ? (localPort) : 0;

            InetSocketAddress isa = new InetSocketAddress(
                    localAddress,
                    port2);
            socket.bind(isa);
        }

        try {
            // A timeout of zero waits without limit.
            socket.connect(remoteAddress, timeout);
        }
        catch (UnknownHostException e) {
            // a host starting with a dotted IPv4 address is retried with that address alone
            if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+\\..*"))
            {
                socket.connect(
                        new InetSocketAddress(host.replaceAll(
                                "(\\d+\\.\\d+\\.\\d+\\.\\d+)\\..*",
                                "$1"), port), timeout);
            }
            else
            {
                throw e;
            }
        }

        // Set only after connecting, so the connect wait is governed by timeout and later reads by
        // soTimeout.
        socket.setSoTimeout(soTimeout);

        return socket;

    }

    @Override
    public final Socket createSocket() throws IOException {

        return new Socket();
    }

    /**
     * Plain sockets are never reported here.
     *
     * @param sock the connected socket
     *
     * @return <code>false</code>
     *
     * @throws IllegalArgumentException if the argument is invalid
     */
    @Override
    public final boolean isSecure(final Socket sock)
            throws IllegalArgumentException {

        return false;
    }

}
