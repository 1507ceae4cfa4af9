/*
 * Receives playback updates from a native session host and moves their handling onto a Handler's
 * thread. There, the entry registered under the group's index is looked up and its pending objects
 * are copied. The map of entries is guarded by lock, and each entry's pending list by that entry's
 * own pendingLock.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

class EventDispatcher implements NativeSessionHost.PlaybackListener {

    private Handler handler = null;
    private SparseArray<PendingEntry> entries = new SparseArray<PendingEntry>();
    private Object lock = new Object();

    public EventDispatcher() {
        // The calling thread's Looper is used when it has one, otherwise the main Looper. Posted
        // runnables therefore run on the constructing thread or on the main thread.
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }
        this.handler = new Handler(myLooper);
    }

    @Override
    public final void onPlaybackUpdate(final TrackGroup group) {
        synchronized (this.lock) {
            // The map is cloned under lock because the runnable runs later on the handler thread.
            // It then sees the entries as they were when the update arrived.
            final SparseArray<PendingEntry> snapshot = this.entries.clone();
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    int reqId = group.index;
                    // SparseArray.get returns null for an unregistered index, and in that case the
                    // update is dropped.
                    PendingEntry entry = snapshot.get(reqId);
                    if (entry != null) {
                        assert group.index == entry.requestId;
                        ArrayList<Object> pending = new ArrayList<Object>();
                        synchronized (entry.pendingLock) {
                            pending.addAll(entry.pending);
                        }
                        for (Object holder : pending) {
                        }
                    }
                }
            });
        }
    }

    final class PendingEntry {
        int requestId;
        /**
         * The objects pending for this request ID; read while holding pendingLock.
         */
        List<Object> pending;
        /**
         * The lock guarding {@link #pending}.
         */
        Object pendingLock;
    }
}
