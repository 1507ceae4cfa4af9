package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.PreparedListener;

/**
 * Relays MediaPlayer's prepared event by calling onPrepared on every prepared listener of the hub.
 */
final class PreparedRelay implements MediaPlayer.OnPreparedListener {
    private PlayerEventHub hub;

    /**
     * @param hub the {@link PlayerEventHub} instance containing all delegates to invoke when
     *                     this event occurs.
     */
    PreparedRelay(final PlayerEventHub hub) {
        this.hub = hub;
    }

    @Override
    public final void onPrepared(final MediaPlayer playerEngine) {
        ArrayList<PreparedListener> list = new ArrayList<PreparedListener>();
        // The listeners are copied under the lock, so others can add or remove listeners during
        // dispatch without the lock being held.
        synchronized (hub.preparedLock) {
            list.addAll(hub.preparedListeners);
            if (hub.preparedListener != null) {
                list.add(hub.preparedListener);
            }
        }
        // Each listener's exception is swallowed so the remaining listeners still run.
        for (PreparedListener listener : list) {
            try {
                listener.onPrepared();
            } catch (Exception ignore) {
            }
        }
    }
}
