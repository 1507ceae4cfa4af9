package unnamed;

/**
 * Events 2 to 4 end a request: the manager drops it from its maps on each one.
 */
public interface RequestEventListener {

    /**
     * Called when the event occurs about the given request.
     *
     * @param request the Request running
     * @param event   1 started, 2 succeeded, 3 failed, 4 cancelled.
     */
    void onRequestEvent(RequestTask request, int event);
}
