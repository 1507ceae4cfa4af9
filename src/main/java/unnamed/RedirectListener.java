package unnamed;

/**
 * If any listener returns false, the manager refuses the redirect without asking the rest.
 */
public interface RedirectListener {

    /**
     * Called when the request gets redirected to a new url.
     * @param requestId The request id
     * @param responseCode The response code received.
     * @param redirectedUrl The redirected URL.
     * @return If this request should be continued or aborted.
     */
    boolean onRedirect(int requestId, int responseCode, String redirectedUrl);
}
