/*
 * Collects license result callbacks and forwards each result to all of them, and it stores the DRM
 * session passed in by acquisition. The listener list is guarded by the object's own monitor,
 * which addListener and onResult share.
 */
package unnamed;

import java.util.ArrayList;

abstract class LicenseManager implements LicenseResultCallback {

    private final ArrayList<LicenseResultCallback> listeners = new ArrayList<LicenseResultCallback>();

    DrmSession plugin = null;

    public final synchronized void addListener(final LicenseResultCallback listener) {
        listeners.add(listener);
    }

    @Override
    public final void onResult(final LicenseFuture future) {
        // Listeners are called while the monitor is held, so a concurrent addListener waits until
        // every listener has returned.
        synchronized (this) {
            for (LicenseResultCallback listener : this.listeners) {
                listener.onResult(future);
            }
        }
    }

    public final void onAcquired(final DrmSession DrmSession) {
        // A null session throws NullPointerException and leaves the stored plugin unchanged.
        if (DrmSession == null) {
            throw new NullPointerException(
                    "Invalid argument to setLicenseAcquisitionPlugin," + "laPlugin must not be null");
        }
        this.plugin = DrmSession;
    }
}
