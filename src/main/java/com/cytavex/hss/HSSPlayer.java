/*
 * Wraps one PlayerBackend, an SdrmPlayerAdapter built from the context and its package name, and
 * passes most calls straight to it. open feeds licence data and native parameters to the backend
 * before opening the URL, then seeks to the item's start time. start and pause also notify an
 * optional OnPlayingListener, but only when the backend returns 0. The listeners for completion,
 * errors and adaptive streaming are handed on to the backend, not kept here.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;

import java.util.Map;
import java.util.UUID;

import unnamed.PlayerBackend;
import unnamed.PlaylistItem;
import unnamed.SdrmPlayerAdapter;

/**
 * The SDK's player: opens a playlist item on the secure player, with its licence URL and custom
 * data, and plays, pauses, stops, seeks and selects its tracks.
 */
public class HSSPlayer {

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** Told when the player starts (true) or pauses (false). */
    public interface OnPlayingListener {
        void onPlaying(boolean playing);
    }

    private final PlayerBackend backend;
    /**
     * May stay null; played checks for that before calling it.
     */
    private OnPlayingListener playingListener;

    public HSSPlayer(Context context) {
        backend = new SdrmPlayerAdapter(context, context.getPackageName(), null);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        backend.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        backend.setOnErrorListener(listener);
    }

    public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
        backend.setAdaptiveStreamingListener(listener);
    }

    public void setOnPlayingListener(OnPlayingListener listener) {
        playingListener = listener;
    }

    /** Sets a parameter of the native player, by its name. */
    public void setOption(String name, String value) {
        ((LgySDRMPlayer) backend.getPlayer()).setParam(name, value);
    }

    public void setDisplay(SurfaceHolder holder) {
        backend.setDisplay(holder, 0, 0, 0);
    }

    /** Opens the item, its licence and parameters given first; 0 on success. */
    public int open(PlaylistItem item) {
        // Licence data is set only when the item has a licence URL or custom data; customData goes
        // as the bytes of String.getBytes, or null when absent.
        if (item.license != null || item.customData != null)
            backend.setCustomDataAndURLForLicenses(item.customData == null ? null : item.customData.getBytes(), item.license);
        // Parameters reach the native player before open, so they are in force when the URL opens;
        // item.params must not be null, since it is iterated without a check.
        for (Map.Entry<String, String> param : item.params.entrySet())
            setOption(param.getKey(), param.getValue());
        int result = backend.open(item.url);
        // The seek happens only after a successful open and only for a start time above 0, so 0
        // plays from the beginning.
        if (result == 0 && item.startTime > 0)
            backend.setPosition(item.startTime);
        return result;
    }

    public int start() {
        return played(backend.start(), true);
    }

    public int pause() {
        return played(backend.pause(), false);
    }

    /** Tells the listener of a start or pause that succeeded; gives the result on. */
    private int played(int result, boolean playing) {
        // For example, start returning 0 calls onPlaying(true); a nonzero result such as -1 goes
        // back to the caller and the listener hears nothing.
        if (result == 0 && playingListener != null)
            playingListener.onPlaying(playing);
        return result;
    }

    public int stop() {
        return backend.stop();
    }

    public boolean isPlaying() {
        return backend.isPlaying();
    }

    public long getPosition() {
        return backend.getPosition();
    }

    public long getDuration() {
        return backend.getDuration();
    }

    public boolean seekTo(long position) {
        // Returns the backend's own success flag; a failed seek is not reported in any other way.
        return backend.setPosition(position);
    }

    public LgyTrack[] getTracks() {
        return backend.getTracks();
    }

    public boolean selectTrack(LgyTrack.TrackType type, int index) {
        return backend.selectTrack(type, index);
    }

    /** The index of the track of this type that plays; -1 for none. */
    public int getSelectedTrack(LgyTrack.TrackType type) {
        return backend.getSelectedTrackIndex(type);
    }

    public void release() {
        backend.release();
    }
}
