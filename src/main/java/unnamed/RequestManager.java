package unnamed;

import android.content.Context;
import android.os.Handler;

import com.cytavex.tools.requests.handlers.RequestErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main manager of the library that provides all the methods needed to execute an external request (it internally manages a HTTP/HTTPS connection).
 * <p>
 * <p>
 * To use it, first initialize it from your Application class :
 * <p>
 * RequestManager.init(this);
 * <p>
 * Then, from anywhere in your application :
 * <p>
 * int requestId = RequestManager.getInstance().startSimpleRequest(...);
 * </p>
 *
 * @see {@link RequestPool} to learn more about request pools
 */
public final class RequestManager implements
        RequestEventListener,
        ProgressListener,
        RedirectListener {

    /**
     * Set once by init and never replaced afterwards; getInstance returns null until init has run.
     */
    private static RequestManager instance = null;

    /**
     * the pool provider used by this library, it describes how Requests are grouped into pools.
     */
    private PoolProvider poolProvider = null;
    /**
     * the global configuration for this library.
     */
    private RequestConfig config = null;
    /**
     * the thread executors used by this library.
     */
    private ExecutorManager executors = null;
    /**
     * whether listener callbacks are posted to {@link #handler} instead of being called on the request thread.
     */
    private boolean postToHandler = false;
    /**
     * the handler used to post callbacks when {@link #postToHandler} is set.
     */
    private Handler handler = new Handler();

    /**
     * callbacks are here called whenever an event occurs on one of the current requests.
     */
    private HashMap<RequestCallback, RequestCallback> listeners = new HashMap<RequestCallback, RequestCallback>();
    /**
     * progress listeners are here called when the request has progressed of a chunk of data (this is called in the request thread always).
     */
    public HashMap<ProgressListener, ProgressListener> progressListeners = new HashMap<ProgressListener, ProgressListener>();
    /**
    * redirect listeners are here called when the request is redirected by an external server, and returns whether or not the redirection is allowed to happen (this is called in the request thread always).
    */
    public HashMap<RedirectListener, RedirectListener> redirectListeners = new HashMap<RedirectListener, RedirectListener>();

    /**
     * the current active requests.
     */
    private HashMap<Integer, RequestTask> requests = new HashMap<Integer, RequestTask>();
    /**
     * the current active requests with <key,value> = <target file + url,requestId>. Used to check if a request is already running.
     */
    private HashMap<String, Integer> requestIds = new HashMap<String, Integer>();

    /**
     * RequestManager is a singleton, use {@link #init(Context)} then {@link #getInstance()}.
     *
     * @param context the application context
     */
    private RequestManager(Context context) {
        // Order matters: the executor manager reads the pools from the provider when it is built,
        // so the provider must exist first.
        this.poolProvider = new DefaultPoolProvider();
        this.executors = new ExecutorManager(poolProvider);
        this.config = new DefaultRequestConfig(context);
    }

    /**
     * Returns null if init(Context) has not been called yet.
     */
    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance, and later calls with another context are ignored.
     * The application context is kept, so the singleton never holds on to an activity.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new RequestManager(context.getApplicationContext());
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Changes the pool provider used.
     * <p>
     * /!\ Make sure all your requests have finished before calling this method, the previous executors are shut down.
     *
     * @param newProvider your custom provider instance.
     * @see {@link RequestPool}
     */
    public final synchronized void setPoolProvider(PoolProvider newProvider) {

        // The old executors are only shut down, so their queued and running tasks still finish.
        // Their futures are not carried over, so those ids can no longer be cancelled through the
        // new executors.
        if (poolProvider != null && executors != null) {
            executors.shutdownAll();
        }
        this.poolProvider = newProvider;
        // The new executors are built from the new provider's pools. A pool id that provider does
        // not define gets null from getPool, and startRequest then returns -1.
        executors = new ExecutorManager(poolProvider);
    }

    /**
     * Adds a listener to notify the request state to it as it goes.
     *
     * @param listener a new listener.
     */
    public final void addListener(RequestCallback listener) {
        synchronized (listeners) {
            listeners.put(listener, listener);
        }
    }

    /**
     * Removes a listener, and thus will not receive any more callback from a future request.
     *
     * @param listener the listener to remove.
     */
    public final void removeListener(RequestCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * starts a request to the given url with the given request pool, using the given request configuration.
     *
     * @param urlString  the url to call
     * @param targetFile the target file where data will be stored.
     * @param method     the request method
     * @param data       the body of the request
     * @param poolId     the id of the pool used for this request.
     * @param config     the configuration used during the request. It includes how the request behaves.
     * @param overwrite  if <b>false</b> and the request is already running, will not call it again and will return the id of the running request.
     * @param headers    the request headers
     * @return the id of the request created, to keep track of it, or -1 if the pool or the configuration is missing. It can be used in {@link #cancelRequest(int)}.
     */
    public final int startRequest(final String urlString, final String targetFile, final int method, final byte[] data,
                                  final int poolId, final RequestConfig config, final boolean overwrite, final HashMap<String, String> headers) {

        synchronized (this) {

            // Checked before anything is recorded, so a refused request leaves both maps
            // untouched.
            RequestPool pool = poolProvider.getPool(poolId);
            if (pool == null || config == null) {
                return -1;
            }

            RequestTask request = null;
            synchronized (this) {

                // if a request is already running with this URL and target file, just don't re-execute it and return current ID
                if (requestIds.containsKey(targetFile + urlString) && !overwrite) {
                    // With overwrite set, a new task is started and requestIds points to the new
                    // id, while the earlier task stays in requests and keeps running.
                    return requestIds.get(targetFile + urlString);
                }

                // The manager is passed as the event listener, and as the progress or redirect
                // listener only when the config asks for it; otherwise null is passed.
                request = new RequestTask(urlString,
                        targetFile,
                        method,
                        data,
                        pool,
                        config,
                        this,
                        (config.handlesProgress() ? this : null),
                        (config.handlesRedirects() ? this : null),
                        headers);
                // A config auth cache replaces the task's own, and a null one leaves the task
                // unchanged.
                if (config.getAuthCache() != null) {
                    request.interceptor = config.getAuthCache();
                }
                // Both maps are filled under the manager lock, so cancelRequest and the completion
                // events always see them in step.
                requests.put(request.taskId, request);
                requestIds.put(targetFile + urlString, request.taskId);
            }

            // Submitted while still holding the lock, so by the time cancelRequest can remove this
            // id, its future is already registered with the executors.
            executors.submitRequest(request);
            return request.taskId;
        }
    }

    /**
     * starts a new request on the default pool with the default configuration.
     *
     * @param urlString  the url to call
     * @param targetFile the target file where data will be stored.
     * @param method     the request method
     * @param data       the body of the request
     * @param headers    the request headers
     * @return the id of the request created, to keep track of it.
     */
    public final int startRequestWithData(String urlString, String targetFile, int method, byte[] data, HashMap<String
            , String> headers) {
        // Uses pool 0, the manager's default config and no overwrite, so a duplicate of a running
        // target file + url returns the running id.
        return startRequest(urlString, targetFile, method, data, 0, config, false, headers);
    }

    /**
     * starts a new request on the default pool with the default configuration.
     *
     * @param urlString  the url to call
     * @param targetFile the target file where data will be stored.
     * @param method     the request method
     * @return the id of the request created, to keep track of it.
     */
    public final int startSimpleRequest(String urlString, String targetFile, int method) {
        // Same as startRequestWithData but with no body and no headers.
        return startRequest(urlString, targetFile, method, null, 0, config, false, null);
    }

    /** Forgets a finished request's key, unless a restarted request owns it by now. */
    private void forgetRequestKey(RequestTask request) {
        if (Integer.valueOf(request.taskId).equals(requestIds.get(request.url + request.fileName)))
            requestIds.remove(request.url + request.fileName);
    }

    /**
    * cancels an executing request.
    *
    * @param id the id of the request to cancel, as returned by {@link #startRequest(String, String, int, byte[], int, RequestConfig, boolean, HashMap)} for example
    * @return true when the request was known and is cancelled, false otherwise
    */
    public final boolean cancelRequest(int id) {

        RequestTask request = null;
        // we must synchronize on both this and request, in order to manage requests and executors
        // without races happening (see startRequest methods)
        synchronized (this) {

            // Unknown or already finished ids return false here. Removing from both maps first
            // stops a concurrent startRequest from handing out this id as a running duplicate.
            request = requests.remove(id);
            if (request == null) {
                return false;
            } else {
                requestIds.remove(request.url + request.fileName);
            }
        }
        // Holding the task's monitor keeps the state change and the abort together for any code
        // that also locks on the task.
        synchronized (request) {
            // cancel(false) drops a task that has not started yet but does not interrupt a running
            // one, so the abort below is what stops it.
            executors.cancelRequest(id);
            // State 0 only gets the new state. Any other state also aborts the HTTP request and
            // closes its stream.
            if (request.getState() == 0) {
                request.setState(4);
            } else {
                try {
                    request.setState(4);
                    if (request.request != null) {
                        request.request.abort();
                        // The stream is closed only when there is an HTTP request to abort. If
                        // close throws, the error is logged and the field keeps its value.
                        if(request.outputStream != null) {
                            try {
                                request.outputStream.close();
                                request.outputStream = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Dispatches events 1 started, 2 success, 3 failure and 4 cancelled; any other value is
     * ignored. Events 2 to 4 remove the request from both maps before notifying, so a listener
     * that restarts the same target file + url gets a new request instead of the finished id.
     */
    @Override
    public final void onRequestEvent(final RequestTask request, final int event) {
        switch (event) {
            case 1://started
                // This unlocked isEmpty is only a quick check, and the locked one decides.
                // Listeners are copied under their lock so callbacks may add or remove listeners
                // while being notified. A listener that throws is logged and does not stop the
                // others.
                if (!listeners.isEmpty()) {
                    // With postToHandler, callbacks run later on the Looper thread that created
                    // the manager, that is, the thread that called init.
                    if (postToHandler) {
                        handler.post(new Runnable() {
                            @Override
                            public synchronized void run() {
                                List<RequestCallback> cats = null;
                                synchronized (listeners) {
                                    if (listeners.isEmpty()) return;
                                    cats = new ArrayList<RequestCallback>(listeners.values());
                                }
                                for (RequestCallback listener : cats) {
                                    try {
                                        listener.onStarted(request.taskId, request.getTargetPath());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        List<RequestCallback> cats = null;
                        synchronized (listeners) {
                            if (listeners.isEmpty()) return;
                            cats = new ArrayList<RequestCallback>(listeners.values());
                        }
                        for (RequestCallback listener : cats) {
                            try {
                                listener.onStarted(request.taskId, request.getTargetPath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case 2://success
                synchronized (this) {
                    requests.remove(request.taskId);
                    forgetRequestKey(request);
                }
                if (!listeners.isEmpty()) {
                    if (postToHandler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<RequestCallback> cats = null;
                                synchronized (listeners) {
                                    if (listeners.isEmpty()) return;
                                    cats = new ArrayList<RequestCallback>(listeners.values());
                                }
                                for (RequestCallback listener : cats) {
                                    try {
                                        listener.onSuccess(request.taskId, request.result, request.getTargetPath(), request.getResponseHeaders());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        List<RequestCallback> cats = null;
                        synchronized (listeners) {
                            if (listeners.isEmpty()) return;
                            cats = new ArrayList<RequestCallback>(listeners.values());
                        }
                        for (RequestCallback listener : cats) {
                            if (null != listener)
                                try {
                                    listener.onSuccess(request.taskId, request.result, request.getTargetPath(), request.getResponseHeaders());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                }
                break;
            case 3://failure
                synchronized (this) {
                    requests.remove(request.taskId);
                    forgetRequestKey(request);
                }
                if (!listeners.isEmpty()) {
                    if (postToHandler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<RequestCallback> cats = null;
                                synchronized (listeners) {
                                    if (listeners.isEmpty()) return;
                                    cats = new ArrayList<RequestCallback>(listeners.values());
                                }
                                for (RequestCallback listener : cats) {
                                    try {
                                        listener.onFailure(request.taskId, request.error, request.errorMessage, request.result, request.getResponseHeaders());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        List<RequestCallback> cats = null;
                        synchronized (listeners) {
                            if (listeners.isEmpty()) return;
                            cats = new ArrayList<RequestCallback>(listeners.values());
                        }
                        for (RequestCallback listener : cats) {
                            try {
                                listener.onFailure(request.taskId, request.error, request.errorMessage, request.result, request.getResponseHeaders());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case 4://cancelled
                synchronized (this) {
                    requests.remove(request.taskId);
                    forgetRequestKey(request);
                }
                if (!listeners.isEmpty()) {
                    if (postToHandler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<RequestCallback> cats = null;
                                synchronized (listeners) {
                                    if (listeners.isEmpty()) return;
                                    cats = new ArrayList<RequestCallback>(listeners.values());
                                }
                                for (RequestCallback listener : cats) {
                                    try {
                                        // Cancellation is reported through onFailure with
                                        // RequestErrors.CANCELLED and a fixed message; there is no
                                        // separate cancel callback.
                                        listener.onFailure(request.taskId, RequestErrors.CANCELLED, "cancelled by user", request.result, request.getResponseHeaders());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        List<RequestCallback> cats = null;
                        synchronized (listeners) {
                            if (listeners.isEmpty()) return;
                            cats = new ArrayList<RequestCallback>(listeners.values());
                        }
                        for (RequestCallback listener : cats) {
                            try {
                                listener.onFailure(request.taskId, RequestErrors.CANCELLED, "cancelled by user", request.result, request.getResponseHeaders());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final int onProgress(int id, long done, long total) {
        // Code that changes this public map should lock on the map, as the copy here does. Returns
        // -1 when no listener is registered.
        List<ProgressListener> cats = null;
        synchronized (progressListeners) {
            if (progressListeners.isEmpty()) return -1;
            cats = new ArrayList<ProgressListener>(progressListeners.values());
        }
        // the last non-negative listener result wins
        int result = -1;
        int r;
        // Example: listener results 5, -1, 7 give 7; 5, -1 give 5; all negative give -1.
        for (ProgressListener listener : cats) {
            r = listener.onProgress(id, done, total);
            if (r < 0) r = result;
            result = r;
        }
        return result;
    }

    /**
     * Redirects are allowed when no listener is registered. The first listener that refuses ends
     * the loop, and the remaining listeners are not asked.
     */
    @Override
    public final boolean onRedirect(int id, int responseCode, String redirectedUrl) {
        List<RedirectListener> cats = null;
        synchronized (redirectListeners) {
            if (redirectListeners.isEmpty()) return true;
            cats = new ArrayList<RedirectListener>(redirectListeners.values());
        }
        boolean allow = true;
        for (RedirectListener listener : cats) {
            if (!listener.onRedirect(id, responseCode, redirectedUrl)) {
                allow = false;
                break;
            }
        }
        return allow;
    }

}
