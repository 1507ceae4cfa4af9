/*
 * Wraps a DrmMediaPlayer created by a DrmSubsystemImpl and exposes simple playback calls on it.
 * The constructor sets up license acquisition, registers the five caller listeners on the player's
 * event hub, attaches the surface, sets the data source and prepares, then stores the player in
 * m_Player. Every other method reads m_Player, so they can only be used on an instance whose
 * constructor returned. play and pause take player.lock and act only once the proxy player exists.
 * Video width and height come from the first supported track of a VIDEO track group.
 */
package com.renlelio;

import android.app.Activity;
import android.view.SurfaceHolder;

import java.net.URL;
import java.util.Timer;

import unnamed.DrmMediaPlayer;
import unnamed.DrmSubsystem;
import unnamed.DrmSubsystemImpl;
import unnamed.HlsProxyPlayer;
import unnamed.LicenseAcquirer;
import unnamed.PlaybackInfo;
import unnamed.PlayerEventHub;
import unnamed.SessionProxy;
import unnamed.Track;
import unnamed.TrackGroup;

public class MediaPlayerViewModel {

    private DrmMediaPlayer m_Player = null;

    /**
     * Any exception from URL parsing, the subsystem or the native handle aborts construction, and
     * since m_Player is assigned last no half-built instance is kept.
     */
    public MediaPlayerViewModel(Activity activity, String dataSource, String customUrl, String drmToday, SurfaceHolder surfaceHolder,
                                DrmMediaPlayer.PreparedListener onPreparedListener, DrmMediaPlayer.PlayerErrorListener onErrorListener,
                                DrmMediaPlayer.CompleteListener onCompletionListener, DrmMediaPlayer.InfoListener onInfoListener, DrmMediaPlayer.StartListener onStartedListener) throws Exception {
        DrmSubsystem drmSubsystem = new DrmSubsystemImpl(activity);

        LicenseAcquirer acquirer = new LicenseAcquirer();
        // A non-null customUrl is parsed by java.net.URL, so a malformed value throws
        // MalformedURLException out of the constructor, while null leaves urlOverride null.
        acquirer.urlOverride = customUrl != null ? new URL(customUrl).toString() : null;
        acquirer.url = drmToday;
        DrmMediaPlayer player = drmSubsystem.createPlayer();
        player.onAcquired(acquirer);

        PlayerEventHub eventHub = player.eventDispatcher;
        // Each listener list has its own lock object on the hub, and adding under it keeps the add
        // from interleaving with other code that synchronizes on the same lock.
        synchronized (eventHub.errorLock) {
            eventHub.errorListeners.add(onErrorListener);
        }
        synchronized (eventHub.preparedLock) {
            eventHub.preparedListeners.add(onPreparedListener);
        }
        synchronized (eventHub.infoLock) {
            eventHub.infoListeners.add(onInfoListener);
        }
        synchronized (eventHub.completionLock) {
            eventHub.completionListeners.add(onCompletionListener);
        }
        synchronized (eventHub.startLock) {
            eventHub.startListeners.add(onStartedListener);
        }

        player.setDisplay(surfaceHolder);

        // set the data source
        synchronized (player.lock) {
            player.session.nativeHandle.method_4(dataSource);
            player.dataSource = dataSource;
        }

        // prepare playback
        synchronized (player.lock) {
            // dataSource was assigned just above, so this check fails only for a null or empty
            // dataSource argument, which is then rejected before method_14 runs.
            if (player.dataSource == null || player.dataSource.isEmpty()) {
                throw new IllegalStateException("setDataSource(string) must be called successfully before calls to prepare()");
            }
            player.session.nativeHandle.method_14();
            // The proxy player is built from this session proxy, so the order matters; play and
            // pause test player.player for null and do nothing until this line has run.
            player.source = new SessionProxy(player.session);
            player.player = new HlsProxyPlayer(player.source, player.eventDispatcher, player.surfaceState);
        }

        m_Player = player;
    }

    public void play() {
        DrmMediaPlayer player = m_Player;
        synchronized (player.lock) {
            if (player.player != null) {
                player.player.play();
                player.clock.startTime = player.session.getStatus().getDuration() / 1000L;
                player.clock.endTime = player.source.timeBase.toMillis();
                // progress is polled every 500 ms
                if (player.positionTimer == null) {
                    // The null check means a second play() keeps the running timer, and
                    // java.util.Timer rejects scheduling one TimerTask twice; the first run fires
                    // at once because the delay is 0.
                    player.positionTimer = new Timer();
                    player.positionTimer.schedule(player.positionTask, 0L, 500L);
                }
            }
        }
    }

    public void pause() {
        DrmMediaPlayer player = m_Player;
        synchronized (player.lock) {
            if (player.player != null) {
                HlsProxyPlayer proxyPlayer = player.player;
                // Updates are cancelled before the inner player pauses; pause leaves positionTimer
                // running.
                proxyPlayer.cancelUpdates();
                proxyPlayer.player.pause();
            }
        }
    }

    /**
     * The position is passed straight to the player's start method, the same call seek makes.
     */
    public void seekTo(int position) throws Exception {
        m_Player.start(position);
    }

    public long getDuration() {
        return m_Player.getDuration();
    }

    public void release() {
        // stop runs before release.
        m_Player.stop();
        m_Player.release();
    }

    public void seek(int position) throws Exception {
        m_Player.start(position);
    }

    public long getCurrentPosition() {
        return m_Player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return m_Player.isPlaying();
    }

    public void clearSurface() {
        // Passing null to setDisplay detaches the surface that was attached in the constructor.
        m_Player.setDisplay(null);
    }

    public long getVideoHeight() {
        // Scans groups in order and returns from the first VIDEO group that holds a supported
        // track; unsupported tracks are skipped and other group types ignored.
        PlaybackInfo playbackInfo = m_Player.session.getStatus();

        for (int i = 0; i < playbackInfo.trackGroups.size(); i++) {
            TrackGroup trackGroup = playbackInfo.getTrackGroup(i);

            switch (trackGroup.getMediaInfo().a()) {
                case VIDEO:
                    for (int j = 0; j < trackGroup.tracks.size(); j++) {
                        Track track = trackGroup.getTrack(j);
                        String.valueOf(track.getMediaInfo().b().getEnd());
                        if (track.isSupported()) {
                            String.valueOf(track.getMediaInfo().b().getEnd());
                            return track.getMediaInfo().b().getEnd();
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        // -1 means no supported video track was found, including the case of no track groups at
        // all.
        return -1L;
    }

    public long getVideoWidth() {
        // Same scan as getVideoHeight, but returns getStart() of the supported track's b() value
        // instead of getEnd().
        PlaybackInfo playbackInfo = m_Player.session.getStatus();

        for (int i = 0; i < playbackInfo.trackGroups.size(); i++) {
            TrackGroup trackGroup = playbackInfo.getTrackGroup(i);

            switch (trackGroup.getMediaInfo().a()) {
                case VIDEO:
                    for (int j = 0; j < trackGroup.tracks.size(); j++) {
                        Track track = trackGroup.getTrack(j);
                        String.valueOf(track.getMediaInfo().b().getStart());
                        if (track.isSupported()) {
                            String.valueOf(track.getMediaInfo().b().getStart());
                            return track.getMediaInfo().b().getStart();
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        return -1L;
    }

}
