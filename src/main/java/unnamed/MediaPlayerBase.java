package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class reporting playback events (start, join time, pause, resume, stop and errors)
 * through a {@link PlayerSession}.
 */
public class MediaPlayerBase {

    protected String version;
    protected String platform;
    protected PlayerOptions config;
    protected PlayerSession session = null;
    protected Object source = null;
    protected PlayerMediaInfo mediaInfo = null;
    protected boolean active = true;

    /**
     * Creates the player options and sets the version and platform strings.
     */
    protected MediaPlayerBase() {
        // initialize() is overridable and runs from the constructor, before any subclass field
        // initializers.
        this.initialize();
    }

    /**
     * A constructor that can set options construction.
     *
     * @param options the options passed on to the {@link PlayerOptions}.
     */
    public MediaPlayerBase(final Map<String, Object> options) {
        this();
        // The options are applied after initialize(), because config does not exist before it
        // runs.
        this.config.settings.setOptions(options);
    }

    /**
     * Creates the options and sets the version and platform.
     */
    protected void initialize() {
        this.config = new PlayerOptions(this);
        this.version = "5.3.0-GENERIC";
        this.platform = "GENERIC";
    }

    /**
     * Sets the source and starts a new {@link PlayerSession} for it.
     *
     * @param src is the new source.
     */
    public void setSource(final Object src) {
        // Release from old source
        if (this.source != null) {
            // The old session is stopped before a new one is created from the same config.
            this.release();
        }
        this.source = src;
        this.session = new PlayerSession(this.config);
    }

    /**
     * Stops the current {@link PlayerSession}, if any, and drops the source.
     */
    public final void release() {
        if (this.session != null) {
            this.session.stop();
        }
        this.source = null;
    }

    /**
     * Turns on the nice buffer of the session when the "enableNiceBuffer" option is set.
     */
    public final void applyNiceBuffer() {
        // The option must be present: a missing value throws NullPointerException on unboxing, and
        // it is not caught here.
        if ((Boolean) this.config.settings.get("enableNiceBuffer")) {
            this.session.niceBuffer = true;
        }
    }

    /**
     * Sends the /start request.
     */
    public final void sendStart() {
        try {
            HashMap<String, Object> extraParams = new HashMap<String, Object>();
            try {
                // Sends at most once per session, because started is set below. A disabled session
                // never sends.
                if (!session.isDisabled() && !session.started) {
                    Map<String, Object> params = session.options.getStartParams(extraParams);

                    // Default pingTime to the configured ping time unless it is already set.
                    params.put("pingTime", params.containsKey("pingTime") ? params.get("pingTime") : session.nqsConfig.pingTime);

                    // also set additional information for CDN server node
                    // hostname and type, if CDN node parsing is enabled.

                    Boolean parseCDN = (Boolean) session.options.settings.get("parseCDNNodeHost");
                    Boolean parseHLS = (Boolean) session.options.settings.get("parseHLS");

                    // parseCDNNodeHost and parseHLS must be present to unbox. Values already in
                    // params take precedence over the parser's values.
                    if (parseCDN) {
                        params.put("nodeHost", params.containsKey("nodeHost") ? params.get("nodeHost") : session.cdnParser.nodeHost);
                        params.put("nodeType", params.containsKey("nodeType") ? params.get("nodeType") : session.cdnParser.nodeType);
                    }

                    if (parseCDN || parseHLS) {
                        // Runs after nodeHost and nodeType have been copied, so those carry the
                        // values from before this parse.
                        session.cdnParser.parse();
                    }

                    // start media tracking session
                    session.started = true;
                    // The join timer starts here, so the join time is measured from /start.
                    session.joinTimer.start();
                    session.playTimer.start();

                    // 'L' for live media, 'V' otherwise
                    boolean live = (Boolean) params.get("live");
                    // sequence starts at -1, so the first /start uses 0. For example, a live item
                    // with code "abc" gives "Labc_0".
                    session.nqsConfig.sequence++;
                    session.nqsConfig.mediaType = live ? 'L' : 'V';
                    session.nqsConfig.currentCode();
                    session.sendRequest("/start", params);

                    // Kept so that /joinTime can drop a mediaDuration equal to this value.
                    session.duration = (Number) params.get("duration");
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Sends the /joinTime request.
     */
    public final void sendJoinTime() {
        try {
            // extra parameters for the request
            HashMap<String, Object> extraParams = new HashMap<String, Object>();
            try {
                // Runs once per session, only after /start and before the session is stopped.
                if (session.started && !session.joined && !session.stopped) {
                    session.joined = true;
                    // reset buffering time
                    if (session.niceBuffer || session.resetBufferOnJoin) {
                        // Resets the buffering total so that buffering before the join is not
                        // counted.
                        session.bufferTime = 0.0;
                        session.bufferTimer.start();
                    }

                    Map<String, Object> joinParams = session.options.getJoinParams(extraParams);
                    // ensure there's a time parameter
                    joinParams.put("time", joinParams.containsKey("time") ? joinParams.get("time") : session.joinTimer.stop(true));

                    // Drop mediaDuration when it equals the duration sent with /start.
                    if (session.duration != null) {
                        Number mediaDuration = (Number) joinParams.get("mediaDuration");
                        // Compared as doubles, so an Integer 120 equals a Double 120.0.
                        if ((mediaDuration != null) && (session.duration.doubleValue() == mediaDuration.doubleValue())) {
                            joinParams.remove("mediaDuration");
                        }
                    }

                    // sanity check, there shouldn't be a joinTime <= 0
                    Long joinTime = (Long) joinParams.get("time");
                    // A zero or negative join time is sent as 1 ms.
                    if (joinTime <= 0) {
                        joinParams.put("time", 1L);
                    }
                    session.sendRequest("/joinTime", joinParams);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Sends the /pause request and starts timing the pause.
     */
    public final void sendPause() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            try {
                // Pauses only after the join, and not while already paused or stopped.
                if (!session.isDisabled() && session.joined && !session.paused && !session.stopped) {
                    session.paused = true;
                    session.pauseTimer.start();
                    session.sendRequest("/pause", params);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Sends the /resume request with the pause duration.
     */
    public final void sendResume() {
        try {
            // extra parameters for the request
            Map<String, Object> params = new HashMap<String, Object>();
            try {
                if (!session.isDisabled() && session.joined && session.paused) {
                    session.paused = false;
                    // params is created fresh, so pauseDuration always comes from pauseTimer.
                    session.resumeTimer.start();
                    // ensure there's a pauseDuration parameter
                    params.put("pauseDuration", params.containsKey("pauseDuration") ? params.get("pauseDuration")
                            : session.pauseTimer.stop(true));
                    session.sendRequest("/resume", params);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Stops the session unless it is already stopped.
     */
    public final void stop() {
        try {
            // A null session throws here; the exception is reported, not rethrown.
            if (!session.stopped) {
                session.stop();
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Reports an error, using the given text as both error code and message.
     *
     * @param errorCode the error text; "Unknown error" is used when it is null or empty.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void reportError(final String errorCode) {
        try {
            // A null or empty code becomes "Unknown error", which is used for both fields.
            String errorString = ((errorCode == null) || errorCode.isEmpty()) ? "Unknown error" : errorCode;
            final Map<String, Object> params = new HashMap<String, Object>(2);
            params.put("errorCode", errorString);
            params.put("msg", errorString);
            this.session.sendError(params);
        } catch (final Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Reports an error code to the server.
     *
     * @param msg       detailed description of the error that occurred.
     * @param errorCode the code of the error.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void reportErrorCode(final String msg, final String errorCode) {
        try {
            // When one text is missing, the other fills both fields; when both are missing,
            // "Unknown error" is used.
            if ((msg == null) || msg.isEmpty()) {
                this.reportError(errorCode);
            } else if ((errorCode == null) || errorCode.isEmpty()) {
                this.reportError(msg);
            } else {
                final Map<String, Object> params = new HashMap<String, Object>(2);
                params.put("errorCode", errorCode);
                params.put("msg", msg);
                this.session.sendError(params);
            }
        } catch (final Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Sets the active flag.
     */
    public final void activate() {
        this.active = true;
    }

    /**
     * @return the media info, if any.
     */
    public final PlayerMediaInfo getMediaInfo() {
        return this.mediaInfo;
    }

    /**
     * @return the current {@link PlayerSession}.
     */
    public final PlayerSession getSession() {
        return this.session;
    }

    /**
     * Retrieves the duration of the data loaded in the player.
     *
     * @return the duration; null in this base class.
     */
    public Double getDuration() {
        // Subclasses return the real duration.
        return null;
    }

    /**
     * @return the version string.
     */
    public final String getVersion() {
        return this.version;
    }

    /**
     * @return the platform string.
     */
    public final String getPlatform() {
        return this.platform;
    }
}
