package unnamed;

/**
 * The manager keeps the last non-negative result of its listeners and returns -1 when none
 * answers.
 */
public interface ProgressListener {

    /**
     * Called when a new piece of data is received during the request.
     *
     * @param id      the id of the request
     * @param receivedBytes the total number of bytes received
     * @param totalBytes    the total number of bytes expected
     * @return a non-negative result, or a negative value if none.
     */
    int onProgress(int id, long receivedBytes, long totalBytes);
}
