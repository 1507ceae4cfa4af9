/*
 * Plays HLS content through an Android MediaPlayer by pointing it at a playlist URL served by a
 * shared local HTTP proxy, under a random UUID path for each player. The constructor wires the
 * relay listeners, registers a PlaylistHandler for that path, attaches the output and prepares
 * synchronously. While preparing, errors sent to errorDispatcher are buffered, and afterwards they
 * are either rethrown or replayed to the PlayerEventHub. play() starts playback and starts a
 * poller that records the first non-zero position. release() detaches listeners, resets the
 * player, schedules its final release ten seconds later and unregisters the path.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.microsoft.playready2.AggregateException;
import com.microsoft.playready2.DrmConfig;
import com.microsoft.playready2.DrmException;
import com.microsoft.playready2.MediaException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class HlsProxyPlayer {

    /**
     * One shared thread runs both the deferred MediaPlayer releases and the start-position polling
     * for every instance.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Assigned only at the end of the constructor, so it stays null if construction threw.
     */
    private Runnable positionPoller = null;

    /**
     * Where video is drawn: the constructor uses surface if it is set, otherwise holder, otherwise
     * neither.
     */
    public static final class Output {
        SurfaceHolder holder = null;
        Surface surface = null;
        private Output parent = null;
    }

    public MediaPlayer player = null;
    private SessionProxy proxy = null;
    private String rootUrl = null;
    private String playlistUrl = null;
    private PlaylistHandler playlistHandler = null;
    private LocalProxy server = null;
    private PlayerEventHub listener = null;
    /**
     * Passed to the PlaylistHandler once and kept for the player's lifetime. Only its delegate is
     * swapped: first to the buffering chain during prepare, then to an ErrorReporter.
     */
    private ErrorDelegate errorDispatcher = new ErrorDelegate();
    /**
     * Written by positionPoller on the scheduler thread; 0 means not yet known.
     */
    long startPosition = 0;
    /**
     * Volatile because cancelUpdates() can run on a different thread than the scheduler that reads
     * it.
     */
    private volatile boolean updatesCancelled = false;

    @Override
    public final void finalize() {
        this.release();
    }

    /**
     * Called by play, isPlaying, getCurrentPosition and setDisplay. player becomes null after
     * release() or after a failed prepare.
     */
    public final void checkNotReleased() {
        if (this.player == null) {
            throw new IllegalStateException("Attempted to use a HLSProxiedMediaPlayer after it has been released!");
        }
    }

    /**
     * The release() method frees any resources used by the MediaPlayer object, such as Codecs.
     * It is good practice to call this method as soon as you are done with the MediaPlayer.
     * You may for example call it in onStop() callback of an Activity to release the player when an Activity is stopped.
     * Once the MediaPlayer is released, it can no longer be used.
     */
    public final void release() throws IllegalStateException {

        //region Dereference any callbacks, and release any unmanaged resources.
        if (this.player != null) {
            // Kept in a final local so the delayed task can still release it after this.player has
            // been cleared.
            final MediaPlayer releasing = this.player;
            {
                // Listeners are cleared first so no callbacks reach the event hub while the player
                // is being torn down.
                releasing.setOnPreparedListener(null);
                releasing.setOnCompletionListener(null);
                releasing.setOnBufferingUpdateListener(null);
                releasing.setOnSeekCompleteListener(null);
                releasing.setOnVideoSizeChangedListener(null);
                releasing.setOnInfoListener(null);
                releasing.setOnErrorListener(null);
            }
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.reset();
            this.player.setSurface(null);
            this.player.setDisplay(null);
            // The final native release runs ten seconds later on the shared scheduler rather than
            // inline.
            scheduler.schedule(new Runnable() {
                @Override
                public final void run() {
                    releasing.release();
                }
            }, 10, TimeUnit.SECONDS);
            // Clearing the field makes later calls fail checkNotReleased and makes positionPoller
            // stop at its next run.
            this.player = null;
        }
        //endregion

        //region Clean up the Reference list
        this.server.server.handlerRegistry.unregister(this.playlistHandler.rootUri.getPath() + "/*");
        //endregion
    }

    public final void play() {
        this.checkNotReleased();
        this.player.start();
        // Starts polling for the initial position. The poller reschedules itself every 100 ms
        // until the position is non-zero, the player is released or updates are cancelled.
        this.positionPoller.run();
    }

    public final boolean isPlaying() {
        this.checkNotReleased();
        return this.player.isPlaying();
    }

    public final long getCurrentPosition() {
        this.checkNotReleased();
        return this.player.getCurrentPosition();
    }

    /** The position the player reported first after it started; 0 until then. */
    public final long getInitialPosition() {
        return this.startPosition;
    }

    public final void setDisplay(SurfaceHolder holder) {
        this.checkNotReleased();
        this.player.setDisplay(holder);
    }

    /** Stops polling for the start position. */
    public final void cancelUpdates() {
        this.updatesCancelled = true;
    }

    /**
     * Maps an exception to a (category, code) pair for the hub. MediaException and DrmException
     * keep category 10000 with their own code; anything else becomes category 1 with
     * Integer.MIN_VALUE. For example, an IOException yields (1, Integer.MIN_VALUE).
     */
    final class ErrorReporter implements DrmMediaPlayer.ErrorListener {
        private PlayerEventHub listener = null;

        public ErrorReporter(PlayerEventHub listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(Exception input) {
            int category = 10000;
            int errorCode = Integer.MIN_VALUE;

            if (input instanceof MediaException) {
                errorCode = ((MediaException) input).getErrorCode();

            } else if (input instanceof DrmException) {
                errorCode = ((DrmException) input).getErrorCode();
            } else {
                category = 1;
            }

            // With a null hub the error is dropped.
            if (this.listener != null) {
                this.listener.dispatchError(category, errorCode);
            }
        }
    }

    /**
     * This Implementation Allows us to set it once, even during playback and swap out the delegates.
     */
    final class ErrorDelegate implements DrmMediaPlayer.ErrorListener {
        private final Object lock = new Object();
        /**
         * Null means errors are dropped. The lock is held while forwarding, so setDelegate waits
         * until an error in flight has been delivered.
         */
        private DrmMediaPlayer.ErrorListener delegate = null;

        @Override
        public final void onError(Exception reason) {
            synchronized (this.lock) {
                if (this.delegate != null) {
                    this.delegate.onError(reason);
                }
            }
        }

        public final void setDelegate(DrmMediaPlayer.ErrorListener delegate) {
            synchronized (this.lock) {
                this.delegate = delegate;
            }
        }
    }

    /**
     * Buffers errors raised during prepare() so the constructor can decide afterwards whether to
     * throw them or replay them.
     */
    final class ErrorCollector implements DrmMediaPlayer.ErrorListener {
        private ArrayList<Exception> errors = new ArrayList<>();
        private final Object lock = new Object();

        @Override
        public final void onError(Exception input) {
            synchronized (this.lock) {
                this.errors.add(input);
            }
        }

        public final List<Exception> getErrors() {
            synchronized (this.lock) {
                return Collections.unmodifiableList(this.errors);
            }
        }
    }

    /**
     * Forwards each error to its delegate first. Then, only on devices that match the manufacturer
     * and model check below, it also stops the owning player if the player still exists.
     */
    final class SamsungErrorWorkaround implements DrmMediaPlayer.ErrorListener {
        private HlsProxyPlayer owner = HlsProxyPlayer.this;

        final Object lock = new Object();

        DrmMediaPlayer.ErrorListener delegate = null;

        @Override
        public final void onError(Exception input) {
            synchronized (this.lock) {
                if (this.delegate != null)
                    this.delegate.onError(input);
            }
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Both values are upper-cased, so the comparison ignores case; the model test is a
            // prefix match.
            if (manufacturer.toUpperCase().equals("SAMSUNG") && model.toUpperCase().startsWith("SM-G900")) {
                if (owner.player != null)
                    owner.player.stop();
            }
        }
    }

    /**
     * The order of steps matters: the handler must be registered and the resolver set before
     * prepare(), because prepare() reads the playlist URL and the local proxy can only answer it
     * for a registered path.
     */
    public HlsProxyPlayer(final SessionProxy proxy, PlayerEventHub listener, final Output output) throws Exception {
        this.proxy = proxy;
        this.listener = listener;
        this.player = new MediaPlayer();

        player.setOnPreparedListener(new PreparedRelay(listener));
        player.setOnCompletionListener(new CompletionRelay(listener));
        player.setOnBufferingUpdateListener(new BufferingRelay(listener));
        player.setOnVideoSizeChangedListener(new VideoSizeRelay(listener));
        player.setOnInfoListener(new InfoRelay(listener));
        player.setOnErrorListener(new ErrorRelay(listener));

        // The same port is used in the playlist URL and to look up the LocalProxy instance, so
        // both refer to the same server.
        final int port = DrmConfig.a();
        {
            // A random UUID path segment gives each player its own namespace on the shared proxy.
            // rootUrl is localhost, the port and this UUID, and playlistUrl appends playlist.m3u8
            // to it.
            final String body = UUID.randomUUID().toString();

            try {
                this.rootUrl = new URI("http://localhost:" + port + "/" + body).toString();
            } catch (URISyntaxException e) {
                throw new IOException("Unhandled Exception when generating Root URL", e);
            }
        }
        this.playlistUrl = rootUrl + "/playlist.m3u8";

        this.player.setDataSource(this.playlistUrl);
        this.server = LocalProxy.getInstance(port);

        ErrorCollector errorCollector = new ErrorCollector();

        // Until prepare() finishes, errors travel from errorDispatcher to this wrapper and on to
        // the collector, so they are buffered instead of reaching the hub mid-construction.
        SamsungErrorWorkaround samsungWorkAround = new SamsungErrorWorkaround();
        synchronized (samsungWorkAround.lock) {
            samsungWorkAround.delegate = errorCollector;
        }
        // Set the workaround into the position of the ErrorDelegate, so messages will be passed to it.
        this.errorDispatcher.setDelegate(samsungWorkAround);

        this.playlistHandler = new PlaylistHandler(this.rootUrl, this.playlistUrl, proxy, this.errorDispatcher);
        // Registers the path part of rootUri plus a wildcard, which is the same pattern release()
        // later unregisters.
        this.server.server.handlerRegistry.register(this.playlistHandler.rootUri.getPath() + "/*", this.playlistHandler);
        this.server.server.service.setHandlerResolver(this.server.server.handlerRegistry);

        try {
            if (output.surface != null) {
                player.setSurface(output.surface);
            } else if (output.holder != null) {
                player.setDisplay(output.holder);
            }
            this.player.prepare();
            List<Exception> errors;

            ErrorReporter newDelegate = new ErrorReporter(this.listener);

            // The reporter is swapped in before the buffer is read, so errors after this point go
            // straight to the hub, while those buffered during prepare are replayed below.
            this.errorDispatcher.setDelegate(newDelegate);

            errors = errorCollector.getErrors();

            // At the end of this, the delegate should be the user's delegate. We need to
            // fire any error that was generated during the prepare().
            for (Exception error : errors) {
                newDelegate.onError(error);
            }
        } catch (Exception error) {
            // On failure the player is released immediately rather than deferred, and nulled. The
            // dispatcher is pointed at a reporter so later handler errors still reach the hub.
            this.player.reset();
            this.player.release();

            this.player = null;
            this.errorDispatcher.setDelegate(new ErrorReporter(this.listener));
            List<Exception> errors = errorCollector.getErrors();

            // Choosing what to throw: with no buffered errors the caught exception is rethrown,
            // and two or more become one AggregateException. Exactly one is rethrown as a
            // DrmException or MediaException, or else wrapped in an IOException.
            if (errors.isEmpty()) {
                throw error;
            }
            if (errors.size() != 1) {
                throw new AggregateException(errors);
            }
            error = errors.get(0);
            if (error instanceof DrmException)
                throw (DrmException) error;
            if (error instanceof MediaException)
                throw (MediaException) error;
            throw new IOException("An unexpected exception occured during Prepare ", error);
        }

        // Runs first from play() and then on the scheduler. It reads the player field on every
        // run, so it stops once release() nulls it.
        positionPoller = new Runnable() {
            @Override
            public final void run() {
                MediaPlayer player = HlsProxyPlayer.this.player;
                if (player != null && startPosition == 0 && !updatesCancelled) {
                    // A reading of 0 leaves startPosition at 0, which triggers the next poll 100
                    // ms later.
                    startPosition = player.getCurrentPosition();
                    // Keep polling until playback reports a non-zero position.
                    if (startPosition == 0) {
                        HlsProxyPlayer.scheduler.schedule(this, 100, TimeUnit.MILLISECONDS);
                    }
                }
            }
        };
    }
}
