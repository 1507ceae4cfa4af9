package unnamed;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.CookieStore;
import org.apache.http.client.AuthCache;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

/**
 * The global configuration for this library. It is used to set some entry points and HTTP/HTTPS
 * connection parameters.
 *
 * @see {@link #getHttpClient()}
 * @see {@link #getCookieStore()}
 * @see {@link #getAuthCache()}
 * @see {@link #reset()}
 */
public abstract class RequestConfig {

    /**
     * resets this configuration.
     */
    public abstract void reset();

    /**
     * returns whether or not the debug is enabled for this request
     *
     * @return true if debug is enabled
     */
    public abstract boolean isDebugEnabled();

    /**
     * returns the name of the directory path on disk that is used for caching temporary data, like large chunks of bytes
     *
     * @return the cache directory path
     */
    public abstract String getCacheDirectory();

    /**
     * returns the policy used when downloading files.
     *
     * @return the file policy.
     */
    public abstract RequestFilePolicies getFilePolicy();

    /**
     * returns whether or not the resume was enabled, in the case where the file policy is
     * {@link RequestFilePolicies#RESUME}
     *
     * @return true if resume is enabled, false otherwise.
     */
    public abstract boolean isResumeEnabled();

    /**
     * whether a request should report redirects from a HTTP server to the redirect listeners.
     *
     * @return true if you want to handle it, false otherwise.
     */
    public abstract boolean handlesRedirects();

    /**
     * whether a {@link RequestTask} should send events for every piece of data received.
     *
     * @return true if you want to receive progress events, false otherwise
     */
    public abstract boolean handlesProgress();

    /**
     * gets the instance of the HTTP client used to perform the network calls.
     *
     * @return the HTTP client instance.
     */
    public abstract DefaultHttpClient getHttpClient();

    /**
     * Returns the cookie store used for every connection done with the HTTP client.
     *
     * @return the cookie store
     */
    public abstract CookieStore getCookieStore();

    /**
     * returns the cache used for authentication purposes.
     *
     * @return the auth cache
     */
    public abstract AuthCache getAuthCache();


}
