/*
 * Relays an Android MediaPlayer completion event to the completion listeners of a shared
 * PlayerEventHub. It copies the hub's listener list and its single listener under completionLock,
 * then calls onComplete on each copy outside the lock.
 */
package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.CompleteListener;

final class CompletionRelay implements MediaPlayer.OnCompletionListener {
    private PlayerEventHub hub;

    /**
     * @param hub the {@link PlayerEventHub} instance containing all delegates to invoke when
     *                     this event occurs.
     */
    CompletionRelay(final PlayerEventHub hub) {
        super();
        this.hub = hub;
    }

    @Override
    public final void onCompletion(final MediaPlayer playerEngine) {
        ArrayList<CompleteListener> list = new ArrayList<CompleteListener>();
        // Listeners run after the lock is released, so a listener that registers or removes
        // listeners neither blocks nor changes the copy being walked.
        synchronized (hub.completionLock) {
            list.addAll(hub.completionListeners);
            if (hub.completionListener != null) {
                list.add(hub.completionListener);
            }
        }
        for (CompleteListener listener : list) {
            // An exception from one listener is swallowed so the remaining listeners are still
            // called.
            try {
                listener.onComplete();
            } catch (Exception ignore) {
            }
        }
    }
}
