package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.Marker;

/**
 * Receives MediaPlayer buffering updates and collects the hub's buffering listeners.
 */
final class BufferingRelay implements MediaPlayer.OnBufferingUpdateListener {
    private PlayerEventHub hub;

    /**
     * @param preparedLock the {@link PlayerEventHub} instance containing all delegates for
     *                     this event.
     */
    BufferingRelay(final PlayerEventHub preparedLock) {
        super();
        this.hub = preparedLock;
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer playerEngine, final int percent) {
        PlayerEventHub notifier = this.hub;
        ArrayList<Marker> list = new ArrayList<Marker>();
        // The list and the single listener are copied under the lock, so dispatch does not hold
        // it.
        synchronized (notifier.bufferingLock) {
            list.addAll(notifier.bufferingListeners);
            if (notifier.bufferingListener != null) {
                list.add(notifier.bufferingListener);
            }
        }
        for (Marker listener : list) {
        }
    }
}
