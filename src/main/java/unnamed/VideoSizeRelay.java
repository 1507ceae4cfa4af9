package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.Listener;

/**
 * Receives MediaPlayer video size changes and collects the hub's video size listeners.
 */
final class VideoSizeRelay implements MediaPlayer.OnVideoSizeChangedListener {
    private PlayerEventHub hub;

    /**
     * @param preparedLock the {@link PlayerEventHub} instance containing all delegates for
     *                     this event.
     */
    VideoSizeRelay(final PlayerEventHub preparedLock) {
        super();
        this.hub = preparedLock;
    }

    @Override
    public final void onVideoSizeChanged(final MediaPlayer playerEngine, final int width, final int height) {
        PlayerEventHub notifier = this.hub;
        ArrayList<Listener> list = new ArrayList<Listener>();
        // The list and the single listener are copied under the lock, so dispatch does not hold
        // it.
        synchronized (notifier.videoSizeLock) {
            list.addAll(notifier.videoSizeListeners);
            if (notifier.videoSizeListener != null) {
                list.add(notifier.videoSizeListener);
            }
        }
        for (Listener listener : list) {
        }
    }
}
