package unnamed;

import android.media.MediaPlayer;

final class ErrorRelay implements MediaPlayer.OnErrorListener {
    private PlayerEventHub hub;

    /**
     * @param hub the {@link PlayerEventHub} instance containing all delegates to invoke when
     *                     this event occurs.
     */
    ErrorRelay(final PlayerEventHub hub) {
        super();
        this.hub = hub;
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // true means a listener handled the error, so MediaPlayer does not go on to call
        // onCompletion.
        return this.hub.dispatchError(what, extra);
    }
}
