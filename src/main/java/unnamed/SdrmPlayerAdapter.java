/*
 * Implements PlayerBackend by forwarding every call to a wrapped LgySDRMPlayer built in the
 * constructor. Each method first checks that the player is non-null, so once release() has cleared
 * it the adapter still accepts calls but does nothing: status calls return -1, positions,
 * durations, sizes and the license end date return 0, boolean calls return false, the aspect ratio
 * returns 1.0, getTracks returns null and setters are dropped. Nothing in this class recreates the
 * player, so a released adapter must be replaced.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.hss.LgyDRMHandler;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerPlayreadyHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

public final class SdrmPlayerAdapter extends PlayerBackend {
    /**
     * Non-null from construction until release(); every method tests it before delegating.
     */
    private LgySDRMPlayer player;

    /**
     * context, name and privateData go straight to the LgySDRMPlayer constructor; if that throws,
     * no adapter is created.
     */
    public SdrmPlayerAdapter(Context context, String name, byte[] privateData) {
        this.player = null;
        this.player = new LgySDRMPlayer(context, name, privateData);
    }

    @Override // unnamed.PlayerBackend
    public final int pause() {
        // -1 when released; otherwise the wrapped player's own status code.
        return this.player != null ? this.player.pause() : -1;
    }

    @Override // unnamed.PlayerBackend
    public final long getPosition() {
        return this.player != null ? this.player.getPosition() : 0L;
    }

    @Override // unnamed.PlayerBackend
    public final boolean setPosition(long position) {
        // Returns false without seeking when released.
        return this.player != null ? this.player.setPosition(position) : false;
    }

    @Override // unnamed.PlayerBackend
    public final boolean isPlaying() {
        return this.player != null ? this.player.isPlaying() : false;
    }

    @Override // unnamed.PlayerBackend
    public final void release() {
        // The wrapped player is released before the field is nulled, and a second release() only
        // repeats the assignment.
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
    }

    @Override // unnamed.PlayerBackend
    public final long getDuration() {
        return this.player != null ? this.player.getDuration() : 0L;
    }

    @Override // unnamed.PlayerBackend
    public final int getVideoWidth() {
        return this.player != null ? this.player.getVideoWidth() : 0;
    }

    @Override // unnamed.PlayerBackend
    public final int getVideoHeight() {
        return this.player != null ? this.player.getVideoHeight() : 0;
    }

    @Override // unnamed.PlayerBackend
    public final double getSampleAspectRatio() {
        // 1.0, a ratio of square samples, is the fallback when released.
        return this.player != null ? this.player.getSampleAspectRatio() : 1.0d;
    }

    @Override // unnamed.PlayerBackend
    public final LgyTrack[] getTracks() {
        // Callers must handle null here, which comes back once the player is released.
        return this.player != null ? this.player.getTracks() : null;
    }

    @Override // unnamed.PlayerBackend
    public final boolean selectTrack(LgyTrack.TrackType type, int index) {
        return this.player != null ? this.player.selectTrack(type, index) : false;
    }

    @Override // unnamed.PlayerBackend
    public final int getSelectedTrackIndex(LgyTrack.TrackType type) {
        // -1 is returned when released, as no track can be reported as selected.
        return this.player != null ? this.player.getSelectedTrackIndex(type) : -1;
    }

    @Override // unnamed.PlayerBackend
    public final void setDisplay(SurfaceHolder holder, int width, int height, int bufferFormat) {
        // Holder, size and buffer format pass through unchanged; after release the call is
        // dropped.
        if (this.player != null) {
            this.player.setDisplay(holder, width, height, bufferFormat);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setSurface(Surface surface) {
        if (this.player != null) {
            this.player.setSurface(surface);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        // Like every listener setter here, this registers directly on the wrapped player and keeps
        // no copy, so a registration made after release() is lost.
        if (this.player != null) {
            this.player.setOnBufferingUpdateListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (this.player != null) {
            this.player.setOnPreparedListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (this.player != null) {
            this.player.setOnCompletionListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (this.player != null) {
            this.player.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        if (this.player != null) {
            this.player.setOnInfoListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) {
        if (this.player != null) {
            this.player.setExtraInfoListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if (this.player != null) {
            this.player.setOnErrorListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
        if (this.player != null) {
            this.player.setOnSubtitleEventListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setCustomDRMCredentialsHandler(LgyDRMHandler drmHandler) {
        // The credentials handler is handed to the wrapped player only; a new adapter needs it set
        // again.
        if (this.player != null) {
            this.player.setCustomDRMCredentialsHandler(drmHandler);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setIOCallback(int key) {
        // The int key is forwarded as given.
        if (this.player != null) {
            this.player.setIOCallback(key);
        }
    }

    @Override // unnamed.PlayerBackend
    public final int open(String source) {
        // Calls the wrapped two-argument open with false as its second argument; -1 when released.
        return this.player != null ? this.player.open(source, false) : -1;
    }

    @Override // unnamed.PlayerBackend
    public final int addSource(String source) {
        // Adds a further source through the wrapped player; -1 when released.
        if (this.player != null) {
            return this.player.addSource(source);
        }
        return -1;
    }

    @Override // unnamed.PlayerBackend
    public final int stop() {
        return this.player != null ? this.player.stop() : -1;
    }

    @Override // unnamed.PlayerBackend
    public final void setCustomDataAndURLForLicenses(byte[] customData, String customURL) {
        // Custom data bytes and the license URL are forwarded together in one call.
        if (this.player != null) {
            this.player.setCustomDataAndURLForLicenses(customData, customURL);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
        if (this.player != null) {
            this.player.setAdaptiveStreamingListener(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final int start() {
        return this.player != null ? this.player.start() : -1;
    }

    @Override // unnamed.PlayerBackend
    public final Object getPlayer() {
        // Returns the raw field with no fallback, so this is null after release().
        return this.player;
    }

    @Override // unnamed.PlayerBackend
    public final long getLicenseEndDate() {
        if (this.player != null) {
            // When released, 0 comes back, which callers cannot tell apart from a zero end date
            // reported by the player.
            return this.player.getLicenseEndDate();
        }
        return 0L;
    }

    @Override // unnamed.PlayerBackend
    public final void setScreenOnWhilePlaying(boolean screenOn) {
        if (this.player != null) {
            this.player.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setModuleHandler(SPlayerModuleInitHandler listener) {
        // The module-init handler and the two DRM handlers below each go through their own setter;
        // the adapter keeps none of them.
        if (this.player != null) {
            this.player.setModuleHandler(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setVerimatrixHandler(SPlayerVerimatrixHandler listener) {
        if (this.player != null) {
            this.player.setVerimatrixHandler(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setPlayreadyHandler(SPlayerPlayreadyHandler listener) {
        if (this.player != null) {
            this.player.setPlayreadyHandler(listener);
        }
    }

    @Override // unnamed.PlayerBackend
    public final void setSubtitlesContainer(FrameLayout subtitlesContainer) {
        if (this.player != null) {
            this.player.setSubtitlesContainer(subtitlesContainer);
        }
    }

    @Override // unnamed.PlayerBackend
    public final long getLivePosition() {
        // Live position falls back to 0 when released, matching getPosition.
        if (this.player != null) {
            return this.player.getLivePosition();
        }
        return 0L;
    }
}
