package unnamed;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * A local HTTP 1.1 server.
 * <p/>
 * Each instance accepts connections on its own thread. If an instance already
 * exists for a port, {@link #getInstance(int)} returns it rather than creating
 * a new one.
 * <p/>
 * The listening socket is closed when the instance is finalized.
 */

final class LocalProxy {

    /**
     * The instances already created, keyed by port.
     */
    private static final SparseArray<LocalProxy> instances = new SparseArray<LocalProxy>();
    /**
     * The lock instance used to safely maintain new LocalProxy creation.
     */
    private static Object instanceLock = new Object();
    /**
     * The thread accepting client connections.
     */
    ProxyAcceptor server;

    /**
     * Opens a server socket on the specified port and starts accepting
     * connections.
     *
     * @param port is the HTTP port to open for data communication.
     * @throws IOException if the server socket cannot be opened.
     */
    private LocalProxy(final int port) throws IOException {
        // Opening the socket happens in this constructor, so a port already in use throws here and
        // no thread is started.
        this.server = new ProxyAcceptor(port);
        if (this.server != null) {
            // A non-daemon acceptor keeps the process alive until its loop ends.
            this.server.setDaemon(false);
            this.server.start();
        }
    }

    /**
     * Stops the accepting thread and closes its server socket.
     */
    @Override
    protected final void finalize() throws Throwable {
        if (this.server != null) {
            // Interrupting alone does not wake a thread blocked in accept(). Closing the socket
            // makes accept() throw, which ends the acceptor loop.
            this.server.interrupt();
            try {
                this.server.socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * This method returns an existing local proxy instance for the specified
     * port value or initiates a new one if one does not already exist.
     *
     * @return an existing or new LocalProxy bound to the specified port value.
     * @throws IOException if the new server socket cannot be opened.
     */
    public static LocalProxy getInstance(final int port) throws IOException {
        LocalProxy local = null;
        // Every read of the array is made under instanceLock, so none meets an insert half done,
        // and the check stops two callers from both creating one.
        synchronized (LocalProxy.instanceLock) {
            if (LocalProxy.instances.get(port) == null) {
                local = new LocalProxy(port);
                LocalProxy.instances.put(port, local);
            }
            // local is set only when this call created the instance; otherwise the stored one is
            // returned.
            return local == null ? LocalProxy.instances.get(port) : local;
        }
    }

    /**
     * This ConnectionHandler is a server thread used to process HTTP requests
     * for a particular connection.
     */
    static final class ConnectionHandler extends Thread {

        /**
         * The connection to maintain while servicing HTTP requests. It may be
         * used for multiple requests.
         */
        private final HttpServerConnection conn;
        /**
         * The HTTP request service handler used to process each individual HTTP
         * request in sequence as they are received.
         */
        private final HttpService httpservice;

        /**
         * @param httpservice is the proxy service's HTTP request handler.
         * @param serverConnection  is the input/output channel used to transfer
         *                    data to the client.
         */
        public ConnectionHandler(final HttpService httpservice, final HttpServerConnection serverConnection) {
            super();
            this.httpservice = httpservice;
            this.conn = serverConnection;
        }

        /**
         * Processes HTTP requests from the connected client until the thread is
         * interrupted, the connection closes or an error occurs, then shuts the
         * connection down.
         */
        @Override
        public final void run() {
            // One context serves every request on this connection.
            BasicHttpContext context = new BasicHttpContext(null);
            try {
                // Requests on a kept-alive connection are handled one after another until the
                // thread is interrupted or the connection is closed.
                while (!Thread.interrupted() && this.conn.isOpen()) {
                    this.httpservice.handleRequest(this.conn, context);
                }
            } catch (ConnectionClosedException ignored) {
            } catch (IOException e) {
                e.getMessage();
            } catch (HttpException e) {
                e.getMessage();
            } finally {
                try {
                    // Runs on every exit path, including a client closing the connection or a read
                    // timing out.
                    this.conn.shutdown();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * This acceptor accepts client connections and hands each one to a new
     * {@link ConnectionHandler} thread.
     */
    static final class ProxyAcceptor extends Thread {
        /**
         * The server socket accepting client connections.
         */
        final ServerSocket socket;
        /**
         * The HTTP parameters used for the service and for every connection.
         */
        private final HttpParams params;
        /**
         * The HTTP service shared by all connection handlers.
         */
        final HttpService service;
        /**
         * The request handler registry; no handler is registered on it.
         */
        final HttpRequestHandlerRegistry handlerRegistry;

        /**
         * Opens the server socket on the given port and sets up the HTTP
         * service with its parameters and response interceptors.
         */
        public ProxyAcceptor(final int port) throws IOException {
            super();
            this.socket = new ServerSocket(port);
            this.params = new BasicHttpParams();
            // With a 5000 ms read timeout, an idle kept-alive client makes handleRequest throw,
            // which ends its handler. Buffers are 8 KiB and Nagle's algorithm is off.
            this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000).setIntParameter(
                    CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024).setBooleanParameter(
                    CoreConnectionPNames.STALE_CONNECTION_CHECK, false).setBooleanParameter(
                    CoreConnectionPNames.TCP_NODELAY, true).setParameter(CoreProtocolPNames.ORIGIN_SERVER,
                    "HttpComponents/1.1");
            // These interceptors add the Date, Server, content-length or transfer-encoding, and
            // Connection headers to every response.
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());
            this.handlerRegistry = new HttpRequestHandlerRegistry();
            this.service = new HttpService(httpproc, new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            this.service.setParams(this.params);
        }

        /**
         * This is an incoming client request loop. It will take each incoming
         * request and assign it a new thread to handle the traffic.
         */
        @Override
        public final void run() {
            while (!Thread.interrupted()) {
                try {
                    // Set up HTTP connection
                    Socket localSocket = this.socket.accept();
                    DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                    serverConnection.bind(localSocket, this.params);
                    // Start worker thread with existing HTTP service
                    Thread connectionThread = new ConnectionHandler(this.service, serverConnection);
                    // Daemon handlers do not keep the process alive once the acceptor has stopped.
                    connectionThread.setDaemon(true);
                    connectionThread.start();
                } catch (InterruptedIOException ignored) {
                    // Any I/O failure, including accept() on a closed socket, ends the loop, and
                    // no further connections are accepted.
                    break;
                } catch (IOException e) {
                    e.getMessage();
                    break;
                }
            }
        }
    }
}
