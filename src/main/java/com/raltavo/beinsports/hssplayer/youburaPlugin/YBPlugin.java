/*
 * Adapts player events to the MediaPlayerBase reporting calls. setSource activates the base, sets
 * the source, calls applyNiceBuffer, sends a start and caches the base's duration, which
 * getDuration then returns. onStateChanged maps each player state by name onto its own State and
 * sends resume, pause or stop-and-release on changes; setContent reports an error and releases.
 * The playStarted flag ties these together, so READY stops and releases only after a PLAYING has
 * been seen.
 */
package com.raltavo.beinsports.hssplayer.youburaPlugin;

import java.util.Map;

import unnamed.MediaPlayerBase;

public final class YBPlugin extends MediaPlayerBase {
    private State state = State.INIT;
    private boolean playStarted = false;
    public Double bitrate;

    protected YBPlugin() {
        source = null;
        session = null;
    }

    public YBPlugin(Map<String, Object> options) {
        super(options);
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    public void setSource(Object manifest) {
        super.activate();
        super.setSource(manifest);
        super.applyNiceBuffer();
        super.sendStart();
        bitrate = super.getDuration();
    }

    /** Follows the given player: a new view starts for it. */
    public void setPlayer(Object player) {
        setSource(player);
    }

    public void onStateChanged(Enum currentState) {
        // valueOf throws IllegalArgumentException for a name outside the five State constants.
        State currentYBState = State.valueOf(currentState.toString());
        if (session == null) {
            session = super.getSession();
        }
        if (session.enabled) {
            if (!session.joined) {
                super.sendJoinTime();
            }
           // Same-state repeats are ignored, and the state is recorded only while the session is
           // enabled; e.g. PLAYING, PAUSED, PLAYING, READY sends resume, pause, resume, then stop
           // and release.
           if (state != currentYBState) {
                switch (currentYBState) {
                    case PLAYING:
                       super.sendResume();
                        if (!playStarted) {
                            playStarted = true;
                        }
                        break;
                    case PAUSED:
                        super.sendPause();
                        break;
                    case READY:
                        if (playStarted) {
                            super.stop();
                            super.release();
                            playStarted = false;
                        }
                        break;
                    default:
                        break;
                }
                state = currentYBState;
            }
         }
        }

    @Override
    public Double getDuration() {
        return bitrate;
    }

    public void setContent(String message, String code) {
        super.reportErrorCode(message, code);
        super.release();
        // Cleared so a later READY does not stop and release again.
        playStarted = false;
    }
        enum State {
        INIT,
        OPENING,
        READY,
        PAUSED,
        PLAYING
    }
}
