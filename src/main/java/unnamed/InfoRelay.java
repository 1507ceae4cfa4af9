package unnamed;

import android.media.MediaPlayer;

final class InfoRelay implements MediaPlayer.OnInfoListener {
    private PlayerEventHub hub;

    /**
     * @param hub the {@link PlayerEventHub} instance containing all delegates to invoke when
     *                     this event occurs.
     */
    InfoRelay(final PlayerEventHub hub) {
        super();
        this.hub = hub;
    }

    @Override
    public final boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        // Only what is passed on and extra is dropped. The result is always false.
        return this.hub.dispatchInfo(what);
    }
}
