package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.VideoSizeListener;

/**
 * Receives MediaPlayer video size changes and collects the hub's video size listeners.
 */
final class VideoSizeRelay implements MediaPlayer.OnVideoSizeChangedListener {
    private PlayerEventHub hub;

    /**
     * @param hub the {@link PlayerEventHub} instance containing all delegates for
     *                     this event.
     */
    VideoSizeRelay(final PlayerEventHub hub) {
        super();
        this.hub = hub;
    }

    @Override
    public final void onVideoSizeChanged(final MediaPlayer playerEngine, final int width, final int height) {
        PlayerEventHub notifier = this.hub;
        ArrayList<VideoSizeListener> list = new ArrayList<VideoSizeListener>();
        // The list and the single listener are copied under the lock, so dispatch does not hold
        // it.
        synchronized (notifier.videoSizeLock) {
            list.addAll(notifier.videoSizeListeners);
            if (notifier.videoSizeListener != null) {
                list.add(notifier.videoSizeListener);
            }
        }
        for (VideoSizeListener listener : list) {
        }
    }
}
