/*
 * Declares the player operations a concrete backend supplies: opening and adding sources,
 * transport control, seeking, track selection, surface and subtitle output, listener registration
 * and DRM or license setup. SdrmPlayerAdapter in the same package fills it in by delegating to a
 * wrapped player object. Integer results are status codes whose meaning is left to the
 * implementation; in SdrmPlayerAdapter -1 means no player.
 */
package unnamed;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.hss.LgyDRMHandler;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerPlayreadyHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

public abstract class PlayerBackend {
    /**
     * The package-private constructor limits subclasses to the unnamed package.
     */
    PlayerBackend() {
    }

    public abstract int pause();

    public abstract int getSelectedTrackIndex(LgyTrack.TrackType type);

    public abstract int open(String source);

    public abstract void setIOCallback(int key);

    public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    public abstract void setSurface(Surface surface);

    /**
     * Takes the target size and buffer format along with the holder; SdrmPlayerAdapter passes all
     * four through unchanged.
     */
    public abstract void setDisplay(SurfaceHolder holder, int width, int height, int bufferFormat);

    public abstract void setSubtitlesContainer(FrameLayout subtitlesContainer);

    public abstract void setCustomDRMCredentialsHandler(LgyDRMHandler drmHandler);

    public abstract void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener);

    public abstract void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener);

    public abstract void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener);

    public abstract void setModuleHandler(SPlayerModuleInitHandler handler);

    public abstract void setPlayreadyHandler(SPlayerPlayreadyHandler handler);

    public abstract void setVerimatrixHandler(SPlayerVerimatrixHandler handler);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract void setCustomDataAndURLForLicenses(byte[] customData, String customURL);

    /**
     * Seeks and reports success as a boolean rather than an int status code.
     */
    public abstract boolean setPosition(long position);

    public abstract boolean selectTrack(LgyTrack.TrackType type, int index);

    public abstract int addSource(String source);

    public abstract long getPosition();

    public abstract boolean isPlaying();

    public abstract void release();

    public abstract long getDuration();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract double getSampleAspectRatio();

    public abstract LgyTrack[] getTracks();

    public abstract int stop();

    public abstract int start();

    /**
     * Returns the underlying player untyped; SdrmPlayerAdapter returns its LgySDRMPlayer, or null
     * after release.
     */
    public abstract Object getPlayer();

    public abstract long getLicenseEndDate();

    public abstract long getLivePosition();
}
