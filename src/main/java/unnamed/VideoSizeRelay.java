/*
 * Receives video size changes from an Android MediaPlayer and gathers the size listeners held by a
 * shared PlayerEventHub. The hub's list and its single listener are read together under
 * videoSizeLock.
 */
package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.VideoSizeListener;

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
        ArrayList<VideoSizeListener> list = new ArrayList<VideoSizeListener>();
        // Copying under the lock means later work uses a local list rather than the hub's shared
        // list.
        synchronized (hub.videoSizeLock) {
            list.addAll(hub.videoSizeListeners);
            if (hub.videoSizeListener != null) {
                // The single listener, when set, comes after the listed ones.
                list.add(hub.videoSizeListener);
            }
        }
        for (VideoSizeListener listener : list) {
        }
    }
}
