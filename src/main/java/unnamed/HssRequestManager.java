/*
 * Queues named HSS requests, sends them one at a time through the shared RequestManager, and
 * reports response data or errors to the registered DownloadCallbacks. A queued request is sent
 * only once the auth manager reports itself connected and a hostname is known. Otherwise a step
 * request with action code 0 fetches the hostname, and its response is parsed and saved encrypted
 * along with the stored parameters and the initial flag; the constructor reads this record back.
 * Control moves through Handler messages: enqueue posts a check, checkState tests network, auth
 * and status conditions, then calls sendQueued or, through canSend, dispatchNext, and each network
 * callback clears activeRequestId and posts the next check. activeRequestId keeps the network id
 * in its low 32 bits plus flag bits that tell the callbacks what kind of request finished and
 * whether its body was ciphered.
 */
package unnamed;

import org.apache.http.Header;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSAuthentManager;
import com.cytavex.hss.HSSClockManager;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.HSSUpdate;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.security.CryptoManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;


/**
 * Simple manager class for HSS request
 */
public final class HssRequestManager implements RequestCallback {

    /** Singleton instance */
    protected static HssRequestManager instance = null;

    /** Counter of created requests */
    private int requestCounter = 0;
    /** Id of active request or -1 */
    private long activeRequestId = -1;

    /**
     * Requests waiting to be sent. sendQueued only peeks at the head, and onSuccess polls it after
     * delivering data, so a request stays queued while it is retried; notifyListeners empties the
     * whole queue.
     */
    private LinkedBlockingQueue<Request> requestQueue = null;

    /** Active listeners */
    private HashMap<DownloadCallback, DownloadCallback> listeners = new HashMap<DownloadCallback, DownloadCallback>();
    /** Auth manager */
    protected HSSAuthentManager authManager = null;
    /** Request manager */
    private RequestManager networkManager = null;
    /** Request builder */
    private XmlRequestBuilder session = null;
    /** HSS Agent instance */
    private HSSAgent agent = null;

    /** Current count of request retries */
    private int retryCount = 0;
    /** Maximum requests retries */
    private final static int MAX_REQUEST_RETRIES = 3;

    /** Last error, reported once the retries are exhausted */
    private RequestError pendingError = null;

    /**
     * Set by flagResend when bit 30 of a status header is 1. While statusUpdate is null, the next
     * successful queued response is then dropped and the head request is sent again 500 ms later.
     */
    private boolean resendPending = false;
    /**
     * Set to true whenever bit 29 of an X-Lgy-Hss-Status header is 1.
     */
    private boolean serverRefused = false;
    private boolean activationRequired = false;

    /**
     * Sent as X-Lgy-Hss-Initial in the step 0 body. It becomes false once a step response yields a
     * hostname, and it is saved, so later launches that load the record send false.
     */
    private boolean initialFlag = true;
    private int reserved = 0;

    private String pendingLabel = null;
    private List<Object> pendingParams = null;

    /** Persistent parameters */
    protected HashMap<String, String> storedParams = null;

    /** Hostname */
    protected String hostname = null;

    /**
     * When not null and its status code is 1, checkState holds back sending and reports a type 1
     * error for queued requests. onSuccess honours resendPending only while this is null.
     */
    private HSSUpdate statusUpdate = null;

    /**
     * A new value is made by addCommonHeaders for every request that is sent. The callbacks use
     * the current value to decipher responses, which matches the active request because only one
     * request is in flight at a time.
     */
    private String salt = null;

    private FingerprintManager logger = null;

    /**
     * Receives the value of every Date response header.
     */
    private HSSClockManager clockManager = HSSClockManager.getInstance();

    /**
     * One config object is shared by all sends; its persistent flag is overwritten before each
     * startRequest call.
     */
    private PersistentCookieConfig requestConfig = null;

    /**
     * Counts the 500 ms rechecks made while NetworkMonitor is still checking. With MAX_WAIT_COUNT
     * 10, the checks that see values 0 to 9 reschedule, about five seconds in total, and the
     * eleventh reports a type 2 error.
     */
    private int waitCount = 0;
    private static final int MAX_WAIT_COUNT = 10;

    private boolean enabled = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so
     * checkState and dispatchNext run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by scheduleProcess and scheduleRetry.
                case 228400:
                    checkState();
                    break;
                // Posted only by onFailure after a step request fails.
                case 229401:
                    dispatchNext();
                    break;
            }
        };
    };

    /**
     * Private constructor of the class
     *
     * @param agent HSS agent
     */
    private HssRequestManager(HSSAgent agent) {
        authManager = HSSAuthentManager.getInstance();
        logger = FingerprintManager.getInstance();
        networkManager = RequestManager.getInstance();
        // Registering here makes every network result reach onSuccess and onFailure, which ignore
        // results whose id differs from the active one.
        networkManager.addListener(this);
        session = new XmlRequestBuilder();
        this.requestQueue = new LinkedBlockingQueue<Request>();
        Context context = agent.context;
        agent.getParams();
        this.requestConfig = new PersistentCookieConfig(context);

        this.agent = agent;
        final CryptoManager crypto = CryptoManager.getInstance();
        // Restores the saved state if the crypto manager has it. If reading with false gives null,
        // the read is tried again with true; if that also gives null, a level 3 security event is
        // logged and every field keeps its default.
        if (crypto != null) {
            try {
                // If hasFile reports no stored data, nothing is loaded and all fields keep their
                // defaults.
                if (!crypto.hasFile("hssReqManData")) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                byte[] encrypted = null;
                // if preference file exists
                int version;
                encrypted = crypto.readFile("hssReqManData", false);
                if (encrypted == null) {
                    encrypted = crypto.readFile("hssReqManData", true);
                    if (encrypted == null) {
                        if (FingerprintManager.getInstance() != null) {
                            FingerprintManager.getInstance().logSecurityEvent(3, "HSSRequestManager could not load its preferences");
                        }
                        return;
                    }
                }
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encrypted);
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                // The record holds an int version; from version 4 on, then the hostname, the
                // storedParams map and initialFlag; from version 5 on, also the HSS URL current
                // when it was written. storeState writes version 5 in this same order.
                version = objectInputStream.readInt();

                if (version >= 4) {
                    hostname = (String) objectInputStream.readObject();

                    // A failing read of the map or the flag is swallowed, so the hostname already
                    // read is kept.
                    try {
                        storedParams = (HashMap<String, String>) objectInputStream.readObject();
                    } catch (Exception e) {
                    }
                    try {
                        initialFlag = objectInputStream.readBoolean();
                    } catch (Exception e) {
                    }
                }

                if (version >= 5) {
                    String savedUrl;
                    try {
                        savedUrl = (String) objectInputStream.readObject();
                    } catch (Exception e) {
                        savedUrl = null;
                    }
                    // The hostname is kept only when the saved URL equals the current HSS URL,
                    // ignoring case. A missing or different URL, or a record older than version 5,
                    // drops the hostname and resets authentication, so the next dispatch sends
                    // step 0 first.
                    if (savedUrl == null || !savedUrl.equalsIgnoreCase(HSSAgent.getHssUrl())) {
                        hostname = null;
                        authManager.reset();
                    }
                } else {
                    hostname = null;
                    authManager.reset();
                }

                // Any failure while reading lands in the empty catch; fields read before the
                // failure keep their values.
                objectInputStream.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Instantiate an HssRequestManager
     * 
     * The instance can be retrieved with getInstance().
     */
    public static void init(HSSAgent agent) {
        // The method is not synchronized. Only the first call creates the instance, and the agents
        // passed in later calls are ignored.
        if (instance == null) {
            instance = new HssRequestManager(agent);
        }
    }

    /**
     * get the instance of the class. init(HSSAgent) MUST have been called
     * before!
     */
    public static HssRequestManager getInstance() {
        // Returns null until init has run.
        return instance;
    }

    /**
     * Add a listener to start listening
     * 
     * @param listener
     */
    public final void addListener(DownloadCallback listener) {
        // Each key maps to itself, so the map works as a set: adding the same listener twice keeps
        // one entry. The order in which listeners are notified is HashMap order.
        listeners.put(listener, listener);
    }

    /**
     * Remove a listener to stop listening
     * 
     * @param listener
     */
    public final void removeListener(DownloadCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing while a request is in flight; the callbacks post a new check when it ends. The
     * tests run in order: a network check still running waits, no connection reports type 2, an
     * unusable auth manager is reset and reports type 7, and status code 1 reports type 1 if
     * requests are queued. Only after all these does canSend decide between sendQueued and a step.
     */
    protected final synchronized void checkState() {
        if (!isBusy()) {
            // Resetting whenever the monitor is idle gives each new checking phase the full ten
            // rechecks.
            if (!NetworkMonitor.getInstance().isChecking())
                waitCount = 0;
            if (NetworkMonitor.getInstance().isChecking()) {
                if (waitCount++ < MAX_WAIT_COUNT) {
                    scheduleRetry();
                } else {
                    notifyListeners(new RequestError(2, 0, null));
                }
            } else if (!NetworkMonitor.getInstance().isConnected()) {
                notifyListeners(new RequestError(2, 0, null));
            } else if (!authManager.isUsable()) {
                HSSAuthentManager.getInstance().reset();
                notifyListeners(new RequestError(7, 0, null));
            } else if (statusUpdate != null && statusUpdate.getStatusCode() == 1) {
                if (requestQueue.size() > 0) {
                    notifyListeners(new RequestError(1, 0, null));
                }
            } else if (canSend()) {
                sendQueued();
            }
        }
    }

    /**
     * Post a message towards the handler
     */
    private void scheduleProcess() {
        // The check runs later on the handler's thread, so enqueue returns before anything is
        // sent.
        handler.sendEmptyMessage(228400);
    }

    private void scheduleRetry() {
        // Removes every pending check, including immediate ones, then leaves a single check due in
        // 500 ms.
        handler.removeMessages(228400);
        handler.sendEmptyMessageDelayed(228400, 500L);
    }

    /**
     * Returns true if a request is actually running
     */
    private synchronized boolean isBusy() {
        // -1 means idle; any other value is the packed id of the request in flight.
        return activeRequestId != -1;
    }

    /**
     * Returns true if a new request is queued
     */
    private synchronized boolean hasQueued() {
        return !requestQueue.isEmpty();
    }

    /**
     * Increment retry count
     */
    private void incrementRetry() {
        // Not synchronized, and called from the network callbacks. The limit is checked in
        // dispatchNext and sendQueued.
        ++retryCount;
    }

    /**
     * Add an HSS request to the queue of requests to be sent
     * 
     * @param name Name of the request
     * @param url URL or null for standard
     * @param body Body data or null
     * @param params URL parameters or null
     * @param headers Additional headers or null
     */
    public final synchronized int enqueue(String name, String url, byte[] body, HashMap<String, String> params,
            HashMap<String, String> headers) {
        // The new request gets the current counter as its id, and the method returns that same
        // number, so callers can match it against the ids passed to onData and onError; for
        // example, the first call returns 0 and the next returns 1. The Request constructor takes
        // headers before params, the reverse of this method's parameter order.
        Request request = new Request(requestCounter, name, url, body, headers, params);
        try {
            // put on an unbounded LinkedBlockingQueue does not block, so the catch is reached only
            // on interruption, and then the request is not queued.
            requestQueue.put(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clears the retries only while idle, so the in-flight request keeps its count and a new
        // request does not inherit the failures of an earlier one.
        if (!isBusy()) {
            retryCount = 0;
        }
        scheduleProcess();

        return requestCounter++;
    }

    /**
     * Enqueue request with custom headers
     */
    public final synchronized int enqueueWithHeaders(String name, String url, byte[] body,
            HashMap<String, String> params, HashMap<String, String> headers) {
        // Passes every argument through to enqueue; the lock is reentrant, so the nested
        // synchronized calls do not deadlock.
        return enqueue(name, url, body, params, headers);
    }

    /**
     * Enqueue simple request.
     */
    public final synchronized int enqueueSimple(String name, String url, byte[] body, HashMap<String, String> params) {
        // The same as enqueueWithHeaders with no extra headers.
        return enqueueWithHeaders(name, url, body, params, null);
    }

    /**
     * Returns true if a new request can be sent
     */
    private synchronized boolean canSend() {
        // When isConnected() is false and requests are waiting, this calls dispatchNext, which sends step 0
        // instead of the queued request.
        if (authManager.isConnected()) {
            // While the auth manager is connected, checkState goes on to sendQueued, which sends
            // nothing if no hostname is known.
            return true;
        }
        if (hasQueued()) {
            dispatchNext();
        }
        return false;
    }

    /**
     * Dispatches the next request
     */
    protected final synchronized void dispatchNext() {
        // Does nothing while busy or while the auth manager is unusable. At the retry limit,
        // authentication is reset and the last error goes to every listener for every queued
        // request. A null pendingError is reported as HSSError type 8.
        if (!isBusy() && authManager.isUsable()) {
            if (retryCount >= MAX_REQUEST_RETRIES) {
                authManager.reset();
                notifyListeners(pendingError);
                retryCount = 0;
            } else {
                ActionType action = null;
                // Step 0 is sent when isConnected() is false or there is no hostname. Otherwise this goes
                // back to checkState to send the queued request.
                if (!authManager.isConnected() || TextUtils.isEmpty(hostname)) {
                    action = new ActionType(0);
                }
                if (action != null) {
                    sendStep(action);
                } else {
                    checkState();
                }
            }
        }
    }

    /**
     * Flags that the current request has to be sent again.
     */
    private void flagResend() {
        // Not synchronized; it only sets the flag and posts a check, and onSuccess reads the flag.
        resendPending = true;
        scheduleProcess();
    }

    /**
     * Sends the given step
     */
    private synchronized void sendStep(ActionType action) {
        // Keeps a second request from starting while one is in flight.
        if (isBusy()) {
            return;
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        try {
            // addStepHeaders must run before the body is ciphered, because addCommonHeaders
            // creates the salt used by cipher and sign below.
            headers = addStepHeaders(action, headers);
        } catch (DeviceIdUnavailableException e) {
            notifyListeners(new RequestError(7, 0, null));
            return;
        }
        try {
            // The body is ciphered with the salt and hex encoded, and the signature is computed
            // over those hex bytes, so the server signs what it receives.
            byte[] body = buildBody(action);
            String requestUrl = buildUrl(action);
            body = HSSAuthentManager.cipher(body, salt);
            body = StorageUtils.toHex(body).getBytes();
            headers.put("X-Lgy-Hss-Signature", HSSAuthentManager.sign(salt, body));
            requestConfig.persistent = true;

            // bit 61 marks a step request, the step code is kept from bit 32 on
            activeRequestId = networkManager.startRequest(action.getActionName(), requestUrl, (body != null ? 1 : 0),
                    body, 0, requestConfig, true, headers) | 0x2000000000000000L | (long) action.code << 32;
        } catch (DeviceIdUnavailableException e) {
            // Thrown by buildBody when the device id is unavailable; every queued request then
            // gets a type 7 error and activeRequestId stays idle.
            e.printStackTrace();
            notifyListeners(new RequestError(7, 0, null));
        }
    }

    /**
     * Nothing is sent while busy or when the queue is empty. The head is peeked and not removed,
     * so failures and resends reuse it.
     */
    private synchronized void sendQueued() {
        if (isBusy() || requestQueue.isEmpty()) {
            return;
        }

        Request request = requestQueue.peek();

        String requestUrl = request.url;
        // With no hostname the URL becomes empty. A null, empty or relative URL becomes https plus
        // the hostname and the path, with exactly one slash between them whether or not the
        // hostname ends in one; a null or empty URL uses the path "device". URLs starting with
        // "http" are kept as they are.
        if (hostname == null) {
            requestUrl = null;
        } else if (requestUrl == null || !requestUrl.startsWith("http")) {
            boolean endsWith = hostname.endsWith("/");

            if (endsWith) {
                requestUrl = String.format("https://%s%s", hostname,
                        TextUtils.isEmpty(requestUrl) ? "device" : requestUrl);
            } else {
                requestUrl = String.format("https://%s/%s", hostname,
                        TextUtils.isEmpty(requestUrl) ? "device" : requestUrl);
            }
        }
        if (requestUrl == null) {
            requestUrl = "";
        }
        // At the retry limit the stored error is reported and the queue is cleared. Unlike
        // dispatchNext, authentication is not reset here.
        if (this.retryCount >= MAX_REQUEST_RETRIES) {

            notifyListeners(pendingError);
            retryCount = 0;
            return;
        }

        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            // addCommonHeaders makes the new salt before getPassword, the parameter cipher and the
            // signature below use it.
            addCommonHeaders(hashMap);
            hashMap.put("X-Lgy-Hss-Password", authManager.getPassword(salt));
        } catch (DeviceIdUnavailableException e) {
            notifyListeners(new RequestError(7, 0, null));
            return;
        }
        if (request.headers != null) {
            // Per-request headers are applied last, so they override common headers with the same
            // name.
            hashMap.putAll(request.headers);
        }

        // A request with a message is labelled by that message and sent with persistent false;
        // otherwise the name is the label and persistent is true.
        String label = request.message == null ? request.name : request.message;
        if (request.message == null) {
            requestConfig.persistent = true;
        } else {
            requestConfig.persistent = false;
        }
        byte[] res;
        String getParams = "";
        // Parameters are URL-encoded as key=value pairs and joined with '&' in HashMap order;
        // entries with null values are skipped.
        if (request.params != null) {
            StringBuilder sb = new StringBuilder();
            for (String key : request.params.keySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = request.params.get(key);
                if (value != null) {
                    sb.append(String.format("%s=%s", URLEncoder.encode(key), URLEncoder.encode(value)));
                }
            }
            // attempts equal to 2 marks a plain request: the query and body go out in clear with
            // no signature, and bit 59 below tells onSuccess not to decipher the answer. Otherwise
            // the query is ciphered and hex encoded, so with the single parameter a=1 the URL ends
            // with "?" followed by the hex of the ciphered "a=1".
            if (request.attempts != 2) {
                res = HSSAuthentManager.cipher(sb.toString().getBytes(), salt);
                getParams = StorageUtils.toHex(res);
                requestUrl += "?" + getParams;
            } else {
                requestUrl += "?" + sb.toString();
            }
        }

        byte[] newOutput = null;
        // The signature covers the hex query followed by the hex body. With no parameters,
        // getParams is empty and only the body is signed; with neither parameters nor a body, an
        // empty byte array is signed.
        if (request.attempts != 2 && request.body != null) {
            byte[] encrypted = HSSAuthentManager.cipher(request.body, salt);
            encrypted = StorageUtils.toHex(encrypted).getBytes();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(getParams.length() + encrypted.length);
            try {
                bos.write(getParams.getBytes());
                bos.write(encrypted);
            } catch (IOException e) {
                e.printStackTrace();
            }
            hashMap.put("X-Lgy-Hss-Signature", HSSAuthentManager.sign(salt, bos.toByteArray()));
            newOutput = encrypted;
        } else if (request.attempts != 2) {
            hashMap.put("X-Lgy-Hss-Signature", HSSAuthentManager.sign(salt, getParams.getBytes()));
        }

        // bit 60 marks a queued request, bit 59 a request sent and answered unencrypted
        activeRequestId = networkManager.startRequest(label, requestUrl, request.body == null ? 0 : 1,
                request.attempts == 2 ? request.body : newOutput, 0, requestConfig, true, hashMap)
                | 0x1000000000000000L | (request.attempts == 2 ? 0x800000000000000L : 0L);
    }

    /**
     * Notifies connected listeners about an error
     */
    private void notifyListeners(RequestError error) {
        // The listeners are copied first, so a callback can add or remove listeners during the
        // loop. Every queued request, including the one in flight, is reported to every listener
        // before the queue is cleared; an empty queue produces no callbacks.
        ArrayList<DownloadCallback> callbacks = new ArrayList<DownloadCallback>(listeners.values());

        for (Request request : this.requestQueue) {
            for (DownloadCallback callback : callbacks) {
                HSSError hssError;
                int requestId = request.id;
                // A null error becomes HSSError type 8. Types 0 to 3 map to 6, 1, 2 and 3 and keep
                // their code and message, and type 4 and every other type map to 8. Type 5 drops
                // its message: code 1 gives 5, code 2 gives 4 and any other code gives 6, so
                // RequestError(5, 0, "activation required") arrives as HSSError(6, 0, null).
                if (error == null) {
                    hssError = new HSSError(8, 0, null);
                } else {
                    switch (error.type) {
                        case 0:
                            hssError = new HSSError(6, error.code, error.message);
                            break;
                        case 1:
                            hssError = new HSSError(1, error.code, error.message);
                            break;
                        case 2:
                            hssError = new HSSError(2, error.code, error.message);
                            break;
                        case 3:
                            hssError = new HSSError(3, error.code, error.message);
                            break;
                        case 4:
                            hssError = new HSSError(8, error.code, error.message);
                            break;
                        case 5:
                            switch (error.code) {
                                case 1:
                                    hssError = new HSSError(5, 0, null);
                                    break;
                                case 2:
                                    hssError = new HSSError(4, 0, null);
                                    break;
                                default:
                                    hssError = new HSSError(6, 0, null);
                                    break;
                            }
                            break;
                        default:
                            hssError = new HSSError(8, error.code, error.message);
                            break;
                    }
                }
                callback.onError(requestId, hssError);
            }
        }
        this.requestQueue.clear();
    }

    /**
     * Returns the URL according to the current request type
     */
    private synchronized String buildUrl(ActionType action) {
        // Only action code 0 has a URL, the HSS URL followed by "/device"; any other code returns
        // null.
        String url = null;
        switch (action.code) {
            case 0:
                url = HSSAgent.getHssUrl() + "/device";
                break;
        }
        return url;
    }

    /**
     * Returns the body data according to the current request type
     * 
     * @param action
     * @throws DeviceIdUnavailableException
     */
    private synchronized byte[] buildBody(ActionType action) throws DeviceIdUnavailableException {
        // Code 0 builds "Name: value" lines separated by newlines, with no newline after the last
        // one; sendStep ciphers the result. Any other code gives an empty body.
        byte[] body = null;
        switch (action.code) {
            case 0:
                StringBuffer buffer = new StringBuffer();
                buffer.append("X-Lgy-Hss-Device-Id: " + authManager.getDeviceId()).append('\n');
                buffer.append("X-Lgy-Hss-Initial: " + initialFlag).append('\n');
                buffer.append("X-Lgy-Hss-Rom-Id: " + authManager.getUserAgent()).append('\n');
                buffer.append("X-Lgy-Hss-Version: " + 4).append('\n');
                buffer.append("X-Lgy-Hss-Sdk-Version: " + "4.8.110(e9ed9c3)");
                body = buffer.toString().getBytes();
                break;
            default:
                body = "".getBytes();
        }
        return body;
    }

    /**
     * Adds the HTTP headers common to all requests
     * 
     * @param headers Headers to be added
     * @throws DeviceIdUnavailableException
     */
    private void addCommonHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException {
        // Joins language and country with an underscore, for example "en_US".
        headers.put("X-Lgy-Hss-Lang", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        headers.put("Accept-Encoding", "gzip;q=1.0, identity; q=0.5, *;q=0.2");
        headers.put("X-Lgy-Hss-A", authManager.getHashedDeviceId());
        headers.put("X-Lgy-Hss-Aid", HSSAuthentManager.getAppId());
        headers.put("X-Lgy-Hss-Service-Id", HSSAgent.getServiceId());
        headers.put("X-Lgy-Hss-Sdk-Version", "4.8.110(e9ed9c3)");
        // Every call replaces the salt field, so responses are deciphered with the salt of the
        // latest request sent.
        salt = HSSAuthentManager.newSalt();
        headers.put("X-Lgy-Hss-Salt", salt);
    }

    /**
     * Fills and returns the same map it was given; only code 0 adds X-Lgy-Hss-Request.
     */
    private synchronized HashMap<String, String> addStepHeaders(ActionType action, HashMap<String, String> headers)
            throws DeviceIdUnavailableException {
        addCommonHeaders(headers);
        switch (action.code) {
            case 0:
                headers.put("X-Lgy-Hss-Request", action.getActionName());
                break;
        }
        return headers;
    }

    /**
     * Parses the response headers
     * 
     * @param responseHeaders Response headers
     * @return RequestError if a known error status is found
     */
    private RequestError parseResponseHeaders(Header[] responseHeaders) {
        // Header names are compared without regard to case. The nonce, Date and X-Lgy-Hss-I
        // headers are passed on as they are; the status header decides the returned error and may
        // notify listeners, flag a resend or reset authentication.
        RequestError requestError = null;
        boolean statusReceived = false;
        try {
            if (responseHeaders != null) {
                for (Header header : responseHeaders) {
                    if (header.getName().equalsIgnoreCase("X-Lgy-Hss-Nonce")) {
                        authManager.setNonce(header.getValue());
                    } else if (header.getName().equalsIgnoreCase("X-Lgy-Hss-Status")) {
                        // The status is a decimal long. Bit 31 is the update bit, bit 30 the
                        // refresh bit, bit 29 the server error bit, bit 28 the activation bit, and
                        // the low 16 bits are an error code. A value that does not parse throws,
                        // so the remaining headers are skipped and the missing-status error below
                        // is returned.
                        long status = Long.valueOf(header.getValue());
                        int refresheNum = (int) (status >>> 30 & 1L);
                        int errorServer = (int) (status >>> 29 & 1L);
                        int updateBit = (int) (status >>> 31 & 1L);
                        int activationNeed = (int) (status >>> 28 & 1L);
                        // With bit 31 set, listeners are told at once and the queue is cleared.
                        // For example, 2147483653, which is bit 31 plus 5, gives RequestError(4,
                        // 5).
                        if (updateBit == 1) {
                            if (refresheNum == 1) {
                                requestError = new RequestError(1, 0, null);
                                notifyListeners(requestError);
                                flagResend();
                            } else if (errorServer == 1) {
                                requestError = new RequestError(2, 0, null);
                                notifyListeners(requestError);
                                serverRefused = true;
                            } else {
                                requestError = new RequestError(4, (int) (status & 0xFFFF), null);
                                notifyListeners(requestError);
                            }
                        } else {
                            RequestError statusError = null;
                            if (refresheNum == 1) {
                                flagResend();
                            }
                            if (errorServer == 1) {
                                serverRefused = true;
                            }

                            // For example, 268435456, which is only bit 28, gives a type 5 error;
                            // since its code is 0, that error is what is returned.
                            if (activationNeed == 1) {
                                activationRequired = true;
                                statusError = new RequestError(5, 0, "activation required");
                            }
                            int errorHss = (int) (status & 0xFFFF);
                            switch (errorHss) {
                                case 2: {
                                    authManager.reset();
                                    break;
                                }
                                case 3: {
                                    authManager.reset();
                                    break;
                                }
                                case 4: {
                                    statusError = new RequestError(12, 0, null);
                                    break;
                                }
                                case 5: {
                                    statusError = new RequestError(12, 1, null);
                                    break;
                                }
                                case 6: {
                                    statusError = new RequestError(3, 0, null);
                                    // Setting the count above MAX_REQUEST_RETRIES makes the next
                                    // dispatchNext or sendQueued report this error at once instead
                                    // of retrying.
                                    retryCount = MAX_REQUEST_RETRIES + 1;
                                    break;
                                }
                                case 7: {
                                    statusError = new RequestError(10, 0, null);
                                    break;
                                }
                                case 8: {
                                    statusError = new RequestError(11, 0, null);
                                    retryCount = MAX_REQUEST_RETRIES + 1;
                                    logger.logSecurityEvent(12, "Server refused the app");
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // A non-zero code with no mapped error, such as 2, 3 or 9, becomes
                            // type 4 carrying that code. Code 0 without the activation bit returns
                            // null, which counts as success. When several status headers arrive,
                            // the last one wins.
                            requestError = errorHss != 0 && statusError == null
                                    ? new RequestError(4, errorHss, null) : statusError;
                        }
                        statusReceived = true;
                    } else if (header.getName().equalsIgnoreCase("Date")) {
                        clockManager.setServerDate(header.getValue());
                    } else if (header.getName().equalsIgnoreCase("X-Lgy-Hss-I")) {
                        authManager.setIdentity(header.getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // always assumed that we have a status
        if (!statusReceived) {
            // A response with no parsed status yields type 8. onSuccess treats that as success for
            // queued requests, but for step requests it blocks storeState and counts a retry.
            requestError = new RequestError(8, -1, "No response status");
        }
        return requestError;
    }

    /**
     * Reads lines until the first empty line or the end of the body. Each key is the text before
     * ':' and its value starts two characters later, after ": ", so "Hostname: abc" gives key
     * "Hostname" and value "abc". The first non-empty Hostname is stored; a null body or any read
     * error returns false.
     */
    private boolean parseHostname(final byte[] body) {
        try {
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body)));
            String line;
            while (!TextUtils.isEmpty(line = reader.readLine())) {
                int idx = line.indexOf(':');
                if (idx >= 0 && idx + 2 < line.length()) {
                    String key = line.substring(0, idx);
                    String value = line.substring(idx + 2);

                    if (key.equalsIgnoreCase("Hostname")) {
                        if (value != null && value.length() > 0) {
                            hostname = value;
                            return true;
                        }
                    }

                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Update internal state
     */
    private RequestError storeState(ActionType action, byte[] body) {
        // Only action code 0 changes state: a parsed hostname clears initialFlag and saves the
        // record, and a missing hostname returns a type 4 error.
        RequestError requestError = null;
        try {
            switch (action.code) {
                case 0:

                    if (parseHostname(body)) {
                        if (initialFlag) {
                            initialFlag = false;
                        }
                    } else {
                        requestError = new RequestError(4, 0, "No Hostname received from proxy");
                        break;
                    }

                    ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                    try {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("empty", "empty");
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(bytesOutput);
                        // Writes the layout the constructor reads, version 5. When storedParams is
                        // null, a one-entry placeholder map is written in its place. A failed
                        // write is only printed; the new hostname stays in memory.
                        objectOutputStream.writeInt(5);
                        objectOutputStream.writeObject(hostname == null ? new String() : hostname);
                        objectOutputStream.writeObject(storedParams == null || map.size() == 0 ? map : storedParams);
                        objectOutputStream.writeBoolean(initialFlag);
                        objectOutputStream.writeObject(HSSAgent.getHssUrl() != null ? HSSAgent.getHssUrl() : "");
                        objectOutputStream.flush();
                        CryptoManager.getInstance().writeFile(bytesOutput.toByteArray(), "hssReqManData");
                        objectOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure yields a type 6 error and, for step 0, drops the hostname and
            // resets authentication, so the step is sent again.
            requestError = new RequestError(6, 0, e.getMessage());
            switch (action.code) {
                case 0:
                    hostname = null;
                    authManager.reset();
                    break;
            }
        }
        return requestError;
    }

    // Network callbacks
    @Override
    public final void onStarted(int id, String tag) {
    }

    /**
     * Only the response to the active request is handled; its low 32 bits must equal the network
     * id.
     */
    @Override
    public final void onSuccess(int id, byte[] body, String tag, Header[] responseHeader) {
        if ((activeRequestId & 0xFFFFFFFFL) != id) {
            return;
        }
        // responses to requests not flagged as unencrypted are hex encoded and encrypted
        if (body != null && (activeRequestId & 0x800000000000000L) == 0) {
            body = HSSAuthentManager.cipher(StorageUtils.fromHex(new String(body)), salt);
        }

        RequestError requestError = parseResponseHeaders(responseHeader);

        // Request type
        if ((activeRequestId & 0x2000000000000000L) == 0x2000000000000000L) {
            // Reads the action code back from bits 32 to 39. For example, a packed id of
            // 0x2000000000000000 plus 42 gives network id 42 and action 0.
            int actionCode = (int) ((activeRequestId & 0xFF00000000L) >>> 32);
            ActionType action = new ActionType(actionCode);

            if (requestError == null) {
                requestError = storeState(action, body);
            }

            if (requestError != null) {
                pendingError = requestError;
                incrementRetry();
            }
            activeRequestId = -1;
            scheduleProcess();
        } else {
            // On a resend, the response is dropped, retryCount is left alone, and the same head
            // request is sent again 500 ms later.
            if (resendPending && statusUpdate == null) {
                resendPending = false;
                activeRequestId = -1;
                scheduleRetry();
            } else {
                ArrayList<DownloadCallback> callbacks = new ArrayList<DownloadCallback>(listeners.values());

                // Any error but type 8 keeps the request queued and counts a retry. On success the
                // count is cleared, the head is removed and its data goes to each listener;
                // exceptions thrown by listeners are ignored.
                if (requestError != null && requestError.type != 8) {
                    pendingError = requestError;
                    incrementRetry();
                } else {
                    retryCount = 0;
                    Request request = requestQueue.poll();
                    if (request == null) {
                        return;
                    }
                    for (DownloadCallback callback : callbacks) {
                        try {
                            callback.onData(request.id, body, request.message);
                        } catch (Exception e) {
                            ;
                        }
                    }
                }
                activeRequestId = -1;
                scheduleProcess();
            }
        }
    }

    @Override
    public final void onFailure(int id, RequestErrors error, String tag, byte[] body, Header[] responseHeader) {
        // Failures of other requests are ignored here as well.
        if ((activeRequestId & 0xFFFFFFFFL) != id) {
            return;
        }
        byte[] decrypted = null;
        if (body != null) {
            // Unlike onSuccess, the failure body is always deciphered, whatever bit 59 says.
            decrypted = HSSAuthentManager.cipher(StorageUtils.fromHex(new String(body)), salt);
        }

        if (responseHeader != null) {
            // The returned error is unused, but the parsing still sets the nonce, resend flag,
            // server date and auth state.
            parseResponseHeaders(responseHeader);
        }

        // A failed step counts a retry, stores a type 0 error carrying the RequestErrors ordinal
        // and the tag, and goes straight to dispatchNext, which sends the step again or reports
        // the error at the limit.
        if ((activeRequestId & 0x2000000000000000L) == 0x2000000000000000L) {
            incrementRetry();
            pendingError = new RequestError(0, error.ordinal(), tag);
            activeRequestId = -1;
            handler.sendEmptyMessage(229401);
        } else {
            activeRequestId = -1;
            if (body != null) {
                // A failed queued request keeps going only if its body holds a new hostname.
                // Otherwise the hostname is dropped and authentication reset, so the next round
                // sends step 0 first. After three failures, the error reaches listeners as
                // HSSError type 6.
                if (!parseHostname(decrypted)) {
                    hostname = null;
                    authManager.reset();

                }
            } else {
                hostname = null;
                authManager.reset();
            }

            pendingError = new RequestError(0, error.ordinal(), tag);
            incrementRetry();
            scheduleProcess();
        }
    }
}
