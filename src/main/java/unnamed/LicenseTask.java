package unnamed;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/**
 * A task computing a String result that notifies its listeners when it is done.
 */
public final class LicenseTask extends FutureTask<String> implements LicenseFuture {

    /**
     * The listeners notified when the task is done.
     */
    ArrayList<LicenseResultCallback> listeners = null;
    /**
     * Set once the listeners have been notified.
     */
    boolean done = false;

    /**
     * @param callable the computation run by this task.
     */
    public LicenseTask(final LicenseCallable callable) {
        super(callable);
        this.listeners = new ArrayList<LicenseResultCallback>();
    }

    /**
     * FutureTask calls done() once the task completes, fails or is cancelled.
     */
    @Override
    /**
     * Notifies every listener of this task, then marks it as done.
     */
    protected final void done() {
        // Listeners run on the thread that finished the task. The done flag is set only after all
        // of them have been called.
        synchronized (this) {
            for (LicenseResultCallback listener : this.listeners) {
                listener.onResult(this);
            }
            this.done = true;
        }
    }
}
