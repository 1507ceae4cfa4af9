/*
 * Receives buffering-percentage updates from an Android MediaPlayer and gathers the buffering
 * listeners held by a shared PlayerEventHub. The hub's listener list and its single listener are
 * read together under the hub's bufferingLock.
 */
package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.BufferingListener;

final class BufferingRelay implements MediaPlayer.OnBufferingUpdateListener {
    private PlayerEventHub hub;

    /**
     * @param hub the {@link PlayerEventHub} instance containing all delegates for
     *                     this event.
     */
    BufferingRelay(final PlayerEventHub hub) {
        super();
        this.hub = hub;
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer playerEngine, final int percent) {
        ArrayList<BufferingListener> list = new ArrayList<BufferingListener>();
        // The listeners are copied into a local list under bufferingLock, so later iteration never
        // walks the hub's shared list itself.
        synchronized (hub.bufferingLock) {
            list.addAll(hub.bufferingListeners);
            // The single listener, when set, is placed after those from the list.
            if (hub.bufferingListener != null) {
                list.add(hub.bufferingListener);
            }
        }
        for (BufferingListener listener : list) {
        }
    }
}
