/*
 * Runs one HTTP request on a worker thread. It retries failed attempts, follows redirects itself,
 * and stores the response body either in a byte buffer (result) or in a file under the configured
 * cache directory. run builds a fresh request on each pass from requestType, url or redirectUrl
 * and the extra headers, and for file targets it may add a Range header to continue an existing
 * file. It then dispatches on the status code, and writeResponse streams the entity while
 * reporting progress and applying the shared throttle. The int state is read and written through
 * synchronized methods, every change is passed to the state listener, and once state is 4 it never
 * changes again.
 */
package unnamed;

import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.AuthCache;
import org.apache.http.HttpVersion;
import org.apache.http.HttpResponse;
import org.apache.http.Header;
import android.net.Uri;
import android.os.StatFs;

import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;

import com.cytavex.tools.requests.exceptions.FileIOException;
import com.cytavex.tools.requests.exceptions.NotEnoughSpaceException;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public final class RequestTask implements Runnable {
    /**
     * Class-wide counter for task ids: the first task created gets 100, the next 101, and so on.
     */
    private static int nextTaskId = 100;
    /**
     * Shared by every task and read on each chunk in writeResponse, so a change applies to
     * transfers already running; 0 turns throttling off.
     */
    private static int throttleRate = 0;

    /**
     * Fixed at construction and passed to the progress and redirect listeners so they can tell
     * tasks apart.
     */
    public int taskId = nextTaskId++;

    /**
     * Obtained from config on the first run only and reused by every later pass of the loop.
     */
    private DefaultHttpClient client;
    HttpRequestBase request;
    /**
     * When set, run stores it in the context as the AUTH_CACHE attribute at the moment the client
     * is created.
     */
    AuthCache interceptor;
    /**
     * A single context is passed to every execute call of this task, so attributes placed in it
     * last across retries and redirects.
     */
    private final HttpContext context = new BasicHttpContext();
    /**
     * Not cleared between passes; it keeps the last error recorded, and any value other than
     * NO_ERROR makes a non-redirect pass count as a failure.
     */
    RequestErrors error = RequestErrors.NO_ERROR;
    String errorMessage = "";
    /**
     * Selects the method in run: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD.
     */
    private int requestType = 0;
    // 0 pending, 1 running, 2 finished, 3 failed, 4 cancelled
    private int state = 0;
    /**
     * Counts passes that ended with an error and were not redirects; the loop stops when it
     * reaches 3.
     */
    private int retryCount = 0;
    private int redirectCount = 0;
    private static final int MAX_REDIRECTS = 20;
    /**
     * The original target; once a redirect is accepted, later passes use redirectUrl instead, but
     * getTargetPath still names the file from this value.
     */
    String url = null;
    /**
     * Set by a redirect response so the bottom of the loop skips the retry count for that pass.
     */
    private boolean redirecting = false;
    private String redirectUrl = null;
    String fileName = null;
    private byte[] body = null;
    byte[] result = null;
    /**
     * Number of bytes already held by the target file, or -1 when there are none. It is set before
     * each request and grows as chunks arrive, so it is also the "done" value reported to the
     * progress listener.
     */
    private long resumeOffset = 0;
    /**
     * Kept as fields so that the finally block in run can close both streams when writeResponse
     * exits through an exception.
     */
    private InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * writeResponse sets this to null, and chunks go to outputStream only while it is null.
     */
    private OutputStream writer = null;
    private RequestEventListener stateListener = null;
    private ProgressListener progressListener = null;
    private RedirectListener redirectListener = null;
    private RequestConfig config = null;

    public RequestPool pool = null;
    /**
     * Added to the new request on every pass, including passes that follow a redirect.
     */
    private HashMap<String, String> headers = null;
    /**
     * The finally block in run closes and clears this after each pass, so getResponseHeaders
     * returns headers only while an attempt is in progress.
     */
    private CloseableHttpResponse response = null;
    /**
     * Compressed bytes pulled from the network for the current response; writeResponse resets it
     * to 0 each time.
     */
    private long gzipBytesRead = 0;
    private boolean finished = false;

    /**
     * Only stores the arguments; no network or file work happens until run is called.
     */
    public RequestTask(String p_fileName, String p_url, int p_requestType,
            byte[] body, RequestPool p_pool, RequestConfig p_config,
            RequestEventListener p_stateListener,
            RedirectListener p_redirectListener,
            ProgressListener p_progressListener,
            HashMap<String, String> p_headers) {
        fileName = p_fileName;
        url = p_url;
        requestType = p_requestType;
        this.body = body;
        pool = p_pool;
        config = p_config;
        stateListener = p_stateListener;
        redirectListener = p_redirectListener;
        progressListener = p_progressListener;
        headers = p_headers;
    }

    /**
     * Synchronized so that threads polling a running task see the value most recently set by
     * setState.
     */
    public final synchronized int getState() {
        return state;
    }

    public final String getTargetPath() {
        String path = null;
        if (!config.isResumeEnabled()) {
            path = config.getCacheDirectory();
            if (!path.endsWith("/"))
                path += "/";
            if (fileName != null && fileName.length() > 0)
                path += fileName;
            else if (url.endsWith("/")) {
                String s1 = url.substring(0, url.length() - 1);
                path += s1.substring(s1.lastIndexOf("/") + 1);
            } else {
                path += url.substring(url.lastIndexOf("/") + 1);
            }
        }
        return path;
    }

    @Override
    public final void run() {
        // The check runs under the lock, so only a pending task starts; a second call, or a call
        // on a task already cancelled, returns at once.
        synchronized (this) {
            if (state != 0)
                return;
        }

        try {
            // A failure to lower the thread priority is ignored, and the request still runs.
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception e) {
        }

        setState(1);

        // The cookie store is attached only in debug mode; the HTTP/1.1 version is set on the
        // client each time a task first obtains it.
        if (client == null) {
            client = config.getHttpClient();
            HttpProtocolParams.setVersion(client.getParams(), HttpVersion.HTTP_1_1);

            if (config.isDebugEnabled()) {
                client.setCookieStore(config.getCookieStore());
                config.getCookieStore().getCookies();
            }
            if (interceptor != null)
                context.setAttribute(ClientContext.AUTH_CACHE, interceptor);
        }

        // Each pass is one attempt. The loop ends when the state leaves running or after three
        // counted failures. Redirect passes are not counted, but past MAX_REDIRECTS the task fails.
        while (state == 1 && retryCount < 3) {
            // A new request object is built on every pass, so a request aborted in an earlier pass
            // is never reused.
            try {
                switch (requestType) {
                case 0:
                    request = new HttpGet();
                    break;
                case 1:
                    request = new HttpPost();
                    break;
                case 2:
                    request = new HttpPut();
                    break;
                case 3:
                    request = new HttpDelete();
                    break;
                case 4:
                    request = new HttpHead();
                    break;
                }
                request.setURI(URI.create(redirectUrl == null ? url : redirectUrl));

                // The map is walked with raw types, so each key and value is cast to String before
                // it is added as a header.
                if (headers != null) {
                    Iterator it = headers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        request.addHeader((String) pairs.getKey(), (String) pairs.getValue());
                    }
                }

                if (!config.isResumeEnabled()) {
                    // make sure the destination folder exists
                    File f = new File(getTargetPath().substring(0, getTargetPath().lastIndexOf("/")));
                    if (!f.exists()) {
                        if (!f.mkdirs()) {
                            throw new FileIOException("Could not create directory receiving the file");
                        }
                    }
                    // Under the OVERRIDE policy an existing file is deleted and the download
                    // starts from nothing. Otherwise an existing file's length becomes the offset;
                    // for example, a 1000-byte file leads to "Range: bytes=1000-".
                    File fich = new File(getTargetPath());
                    if (fich.exists()
                            && config.getFilePolicy() == RequestFilePolicies.OVERRIDE) {
                        try {
                            fich.delete();
                        } catch (Exception e) {
                        }
                        resumeOffset = -1;
                    } else if (fich.exists())
                        resumeOffset = fich.length();
                    else
                        resumeOffset = -1;

                    // A Range header supplied by the caller takes precedence, and an empty
                    // existing file (offset 0) gets no Range at all.
                    if (resumeOffset > 0 && request.getFirstHeader("Range") == null) {
                        request.addHeader("Range", "bytes=" + resumeOffset + "-");
                    }
                }

                // Only POST (type 1) gets the body as an entity; the other request types send no
                // entity.
                if (requestType == 1 && body != null) {
                    ((HttpPost) request).setEntity(new ByteArrayEntity(body));
                }

                response = client.execute(request, context);
                int respCode = response.getStatusLine().getStatusCode();

                // In debug mode config.reset() is called after every response, and any exception
                // it throws is ignored.
                if (response != null && config != null && config.isDebugEnabled()) {
                    try {
                        config.reset();
                    } catch (Exception e) {
                    }
                }

                switch (respCode) {
                case HttpURLConnection.HTTP_PARTIAL:
                case HttpURLConnection.HTTP_OK:
                    // When a whole (200) body's announced length equals the bytes already stored,
                    // the body is not read. Progress is reported as complete and the connection is
                    // aborted.
                    if (response.getEntity() != null && respCode == HttpURLConnection.HTTP_OK
                            && resumeOffset >= 0
                            && response.getEntity().getContentLength() == resumeOffset) {
                        // the local file already holds the whole content
                        if (progressListener != null)
                            progressListener.onProgress(taskId, resumeOffset,
                                    resumeOffset);
                        setState(2);
                        request.abort();
                        response = null;
                    } else {
                        // If the task is cancelled while streaming, state is already 4 and stays
                        // 4; setState would ignore the change anyway.
                        writeResponse(response);
                        if (state != 4) {
                            setState(2);
                        }
                    }
                    break;

                // For redirects the task does not finish; it records the new target and lets the
                // loop run another, uncounted pass.
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    redirecting = true;

                    HttpResponse resp = response;
                    if (resp == null) {
                        throw new IllegalArgumentException(
                                "HTTP response may not be null");
                    }
                    // The header name is looked up without regard to case, so "Location" matches
                    // as well.
                    Header locationHeader = resp.getFirstHeader("location");
                    if (locationHeader == null) {
                        throw new ProtocolException("Received redirect response "
                                + resp.getStatusLine() + " but no location header");
                    }
                    redirectUrl = locationHeader.getValue();
                    // The listener sees the count of redirects already followed and can refuse a
                    // redirect by returning false. With the limit of 20, the twentieth redirect is
                    // still followed and the twenty-first fails the task.
                    if (redirectListener != null
                            && !redirectListener.onRedirect(taskId,
                                    redirectCount, redirectUrl)) {
                        error = RequestErrors.REDIRECTION_CANCELLED;
                        errorMessage = "Redirection cancelled by listener";
                        setState(3);
                    } else if (redirectCount >= MAX_REDIRECTS) {
                        error = RequestErrors.REDIRECTION_CANCELLED;
                        errorMessage = "Too many redirections";
                        setState(3);
                    } else {
                        redirectCount++;
                    }
                    break;

                case 416:
                    if (resumeOffset > 0) {
                        // requested range start is beyond the end of the file
                        setState(2);
                        break;
                    }
                    // otherwise handled as an HTTP error
                default:
                    // The error body is still written to the buffer, or to a file it does not
                    // append to, before the task is marked failed.
                    if (config.isResumeEnabled() || !config.getFilePolicy().equals(RequestFilePolicies.RESUME))
                        writeResponse(response);
                    error = RequestErrors.HTTP_ERROR_CODE;
                    // For example, a not-found reply gives "404:Not Found". Setting state 3 ends
                    // the loop, so HTTP error codes are never retried, unlike the exceptions
                    // below.
                    errorMessage = respCode + ":" + response.getStatusLine().getReasonPhrase();
                    if (state != 4) {
                        setState(3);
                    }
                }
            } catch (SocketTimeoutException e) {
                if (request != null) {
                    request.abort();
                }
                response = null;
                error = RequestErrors.IO_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (SocketException e) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (request != null) {
                    request.abort();
                }
                response = null;
                error = RequestErrors.IO_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (UnknownHostException e) {
                if (request != null) {
                    request.abort();
                }
                response = null;
                // The lookup of the original url's host is repeated; its result is unused and a
                // failure there is only printed.
                try {
                    InetAddress.getByName(Uri.parse(url).getHost());
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                error = RequestErrors.IO_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                if (request != null) {
                    request.abort();
                }
                response = null;
                error = RequestErrors.CLIENT_PROTOCOL_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (ProtocolException e) {
                if (request != null) {
                    request.abort();
                }
                response = null;
                error = RequestErrors.SERVER_PROTOCOL_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                if (request != null) {
                    request.abort();
                }
                response = null;
                error = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                if (request != null) {
                    request.abort();
                }
                response = null;
                e.printStackTrace();
                error = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
                errorMessage = e.getMessage();
            } catch (FileIOException e) {
                error = RequestErrors.FILE_IO_ERROR;
                errorMessage = e.getMessage();
                e.printStackTrace();
                if (request != null) {
                    request.abort();
                }
                response = null;
                setState(3);
            } catch (NotEnoughSpaceException e) {
                error = RequestErrors.NOT_ENOUGH_SPACE_ERROR;
                errorMessage = e.getMessage();
                if (request != null) {
                    request.abort();
                }
                response = null;
                setState(3);
                e.printStackTrace();
            } catch (IOException e) {
                error = RequestErrors.IO_ERROR;
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("time")) {
                    error = RequestErrors.TIMEOUT_ERROR;
                } else if (e instanceof FileNotFoundException) {
                    error = RequestErrors.FILE_IO_ERROR;
                }
                errorMessage = e.getMessage();
                if (request != null) {
                    request.abort();
                }
                response = null;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                if (request != null) {
                    request.abort();
                }
                response = null;
                error = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
                errorMessage = e.getMessage();
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                }
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (Exception e) {
                }
                if (response != null) {
                    try {
                        response.close();
                        response = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (redirecting) {
                redirecting = false;
            } else if (error != RequestErrors.NO_ERROR) {
                retryCount++;
            }
            // After the third counted failure the task is marked failed, unless it has already
            // finished or been cancelled.
            if (retryCount == 3 && state != 2 && state != 4) {
                setState(3);
            }
        }
    }

    public final Header[] getResponseHeaders() {
        if (response != null)
            return response.getAllHeaders();
        return null;
    }

    /**
     * Setting the current state again does nothing and does not call the listener. Once cancelled
     * (4) no change is accepted. The listener is called while this lock is held, and stateListener
     * must not be null.
     */
    public final synchronized void setState(int newState) {
        if (this.state == newState)
            return;

        if (this.state == 4) {
            return;
        }

        this.state = newState;

        stateListener.onRequestEvent(this, this.state);
    }

    /**
     * Streams the entity into the buffer or the target file, counts wire bytes for progress, and
     * applies the throttle. In buffer mode it leaves the bytes in result.
     */
    private void writeResponse(HttpResponse response)
            throws NotEnoughSpaceException, IOException, FileIOException {
        this.writer = null;

        // This is -1 when the entity reports an unknown length and 0 when there is no entity, so
        // in both cases the space check below passes.
        long writableBytes = (response.getEntity() != null) ? response
                .getEntity().getContentLength() : 0;

        if (!config.isResumeEnabled()) {
            // Check if there is enough space left to store this request's
            // content
            long availableBytes = 0;
            try {
                availableBytes = getAvailableSpace();
            } catch (Exception e) {
                throw new FileIOException("could not get available space");
            }

            // For example, a 5,000,000-byte body with 2,000,000 bytes free aborts the request and
            // fails with NotEnoughSpaceException before any file is opened.
            if (writableBytes > availableBytes) {
                request.abort();
                throw new NotEnoughSpaceException();
            }

            File file = new File(getTargetPath());
            // Create directories where file will be stored
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        }

        InputStream httpInputStream = null;
        boolean gzipped = false;
        Header encoding = response
                .getFirstHeader("Content-Encoding");
        // The stream wrapper below feeds this counter, so it must start at 0 for each response.
        gzipBytesRead = 0;
        if (encoding != null
                && encoding.getValue().equalsIgnoreCase("gzip")) {
            gzipped = true;
            // count the compressed bytes so progress reflects what came over the network
            httpInputStream = new GZIPInputStream(new FilterInputStream(response.getEntity().getContent()) {
                @Override
                public final synchronized int read() throws IOException {
                    gzipBytesRead++;
                    return super.read();
                }

                @Override
                public final synchronized int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = super.read(buffer, offset, length);
                    gzipBytesRead += read;
                    return read;
                }
            });
        } else if (response.getEntity() != null) {
            httpInputStream = response.getEntity().getContent();
        }

        // Published to the field before reading starts, so run can close it if reading throws.
        inputStream = httpInputStream;

        if (config.isResumeEnabled()) { // writing to buffer
            // The buffer is sized from the content length, or 100 bytes when the length is unknown
            // or 0; it grows as needed.
            outputStream = new ByteArrayOutputStream(writableBytes > 0 ? (int) writableBytes : 100);
        } else // writing to file
        {
            // The file is appended to only under the RESUME policy; under any other policy an
            // existing file is truncated.
            outputStream = new FileOutputStream(getTargetPath(),
                    config.getFilePolicy().equals(RequestFilePolicies.RESUME));
        }

        if (inputStream != null) {
            byte[] buffer = new byte[4096];
            long begin = System.currentTimeMillis();
            int read;
            long gzipBytesCounted = 0;
            int bytesNotified = 0;
            int bytesToNotify = 0;
            // The state is checked after each read returns, so a cancellation stops the transfer
            // at the next chunk boundary.
            while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0
                    && state != 4) {
                try {
                    long timeDiff = System.currentTimeMillis() - begin;
                    // A rough rate in bytes per millisecond since the previous chunk, based on the
                    // full buffer size rather than the bytes actually read.
                    float debit = buffer.length / (float) timeDiff;
                    if (writer == null) {
                        outputStream.write(buffer, 0, read);
                    }
                    // For gzip responses the count is switched to compressed bytes, so offsets
                    // match the compressed Content-Length. For example, 4096 inflated bytes that
                    // came from 1200 compressed bytes count as 1200.
                    if (gzipped) {
                        read = (int) (gzipBytesRead - gzipBytesCounted);
                        gzipBytesCounted = gzipBytesRead;
                    }
                    resumeOffset += read;
                    writableBytes -= read;
                    bytesToNotify += read;
                    // The listener's return value sets the threshold for the next report. At first
                    // the threshold is 0, so the first chunk is reported; if the listener returns
                    // 8192, the next report comes once more than 8192 bytes have accumulated, or
                    // when the remaining count reaches 0.
                    if (progressListener != null
                            && (bytesToNotify > bytesNotified || writableBytes == 0)) {
                        bytesNotified = progressListener.onProgress(taskId,
                                resumeOffset, resumeOffset + writableBytes);
                        bytesToNotify = 0;
                        // Check task state to know if user didn't ask to stop
                        // download
                        if (getState() != 1) {
                            request.abort();
                        }
                    }
                    // The cast applies before the division. For example, a rate of 700 against a
                    // limit of 100 gives 600/300 = 2, so the thread sleeps 2 × timeDiff ms; an
                    // excess below 300 gives no sleep.
                    if (throttleRate > 0 && debit > throttleRate) {
                        try {
                            Thread.sleep((long) (debit - throttleRate) / 300L
                                    * timeDiff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Restarts the timer so the next rate measures a single chunk.
                    begin = System.currentTimeMillis();
                } catch (IOException e) {
                    request.abort();
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    if (config.isResumeEnabled())
                        throw e;
                    else if (getAvailableSpace() < 4096) {
                        throw new NotEnoughSpaceException(
                                "There is not enough space left to finish the download");
                    } else
                        throw new FileIOException(
                                "An error occured while writting data on file");
                }
            }
            inputStream.close();
        }

        inputStream = null;

        // In buffer mode the bytes are copied into result before the stream is closed and cleared.
        if (outputStream != null) {
            if (outputStream instanceof ByteArrayOutputStream) {
                result = ((ByteArrayOutputStream) outputStream).toByteArray();
            }
            outputStream.close();
            outputStream = null;
        }
    }

    /**
     * Free space on the cache directory's filesystem, computed in long: for example, 1000
     * available blocks × 4096 bytes give 4,096,000 bytes.
     */
    private long getAvailableSpace() {
        StatFs stat = new StatFs(config.getCacheDirectory());
        long availBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return availBlocks * blockSize;
    }

    /**
     * Applies to every task at once, including those already transferring, from their next chunk
     * on.
     */
    public static void setThrottleRate(int bytesRate) {
        throttleRate = bytesRate;
    }
}
