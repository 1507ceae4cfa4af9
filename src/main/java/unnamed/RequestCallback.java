package unnamed;

import org.apache.http.Header;
import com.cytavex.tools.requests.handlers.RequestErrors;

/**
 * Callbacks run on the request thread, or on the manager's handler thread when posting is enabled.
 * An exception thrown here is logged and does not keep other listeners from being called. A
 * cancellation arrives as onFailure with RequestErrors.CANCELLED.
 */
public interface RequestCallback {

    /**
     * Called when the current request fails or is cancelled. The error code can help you understand what went
     * wrong, see {@link RequestErrors}
     *
     * @param id       the id of the request
     * @param errCode  the error code sent
     * @param errMsg   the error message
     * @param body     the whole body of the Response (if any, might be null)
     * @param headers  the headers of the Response
     */
    void onFailure(int id,
                   RequestErrors errCode,
                   String errMsg,
                   byte[] body,
                   Header[] headers);

    /**
     * Called when the current request started.
     *
     * @param id            the id of the request
     * @param callbackParam the request extra parameter.
     */
    void onStarted(int id, String callbackParam);

    /**
     * Called when the current request is over, and succeeded at delivering the content.
     *
     * @param id            the id of the request
     * @param body          the whole body of the Response
     * @param callbackParam the request extra parameter.
     * @param headers       the headers of the Response
     */
    void onSuccess(int id,
                   byte[] body,
                   String callbackParam,
                   Header[] headers);
}
