/*
 * Builds a bottom bar with a play/pause button and a seek bar, attaches itself over an anchor
 * FrameLayout and drives a MediaControl. show has a visible effect only once both setAnchorView
 * and setMediaPlayer have been called. show refreshes the controls and arms a delayed hide, and
 * each show or button press re-arms it. hide cancels it, makes the view gone and tells the
 * listener. update reads the player again each time and decides whether the seek bar appears.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.raltavo.beinsports.R;

/**
 * The player's controls over its anchor: play/pause and, where the media can seek, a seek bar.
 * Shown for a timeout, then hidden, telling its listener.
 */
public class VideoControllerView extends FrameLayout {

    public static final int DEFAULT_TIMEOUT = 3000;

    /** Which controls show. */
    public static final class Config {
        final boolean seekBar;

        Config(boolean seekBar) {
            this.seekBar = seekBar;
        }
    }

    public static final Config defaultConfig = new Config(true);

    public interface ControllerListener {
        void onControllerHidden();
    }

    public interface MediaControl {
        boolean canSeek();
        boolean isLiveStream();
        void start();
        int getDuration();
        int getCurrentPosition();
        boolean isPlaying();
        void seekTo(int position);
        void pause();
    }

    /**
     * Public, and kept in step by show and hide; hide returns early while it is false, so the
     * listener hears one hide per showing.
     */
    public boolean showing;

    private final ControllerListener listener;
    private final Button playButton;
    private final SeekBar seekBar;
    private Config config = defaultConfig;
    private MediaControl player;
    private FrameLayout anchor;
    private int defaultTimeout = DEFAULT_TIMEOUT;

    /**
     * One instance is reused so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public VideoControllerView(Context context, ControllerListener listener) {
        super(context);
        this.listener = listener;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        playButton = new Button(context);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback, refreshes the button text and restarts the hide countdown, so
                // the controls stay up while they are used.
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                update();
                show(defaultTimeout);
            }
        });
        bar.addView(playButton);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls in update report fromUser false and
                // so never move playback.
                if (fromUser)
                    player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        playButton.setTextColor(Color.WHITE);
    }

    public void setDefaultTimeout(int timeout) {
        defaultTimeout = timeout;
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void setMediaPlayer(MediaControl player) {
        this.player = player;
    }

    public void setAnchorView(FrameLayout anchor) {
        this.anchor = anchor;
        // Adds itself only when it has no parent yet, so a second call does not add it twice; it
        // starts hidden either way.
        if (getParent() == null)
            anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    /** Shows the controls; they hide again after timeout milliseconds, or stay when it is 0. */
    public void show(int timeout) {
        if (anchor != null && player != null) {
            update();
            setVisibility(VISIBLE);
            showing = true;
        }
        // The old countdown is cancelled even when anchor or player is missing, so a stale hide
        // never fires early.
        removeCallbacks(hider);
        if (timeout != 0)
            postDelayed(hider, timeout);
    }

    public void hide() {
        removeCallbacks(hider);
        if (!showing)
            return;
        setVisibility(GONE);
        showing = false;
        listener.onControllerHidden();
    }

    private void update() {
        playButton.setText(player.isPlaying() ? R.string.player_pause : R.string.player_play);
        // The seek bar shows only when the config allows it, the player can seek and the stream is
        // not live; otherwise it is INVISIBLE and keeps its space in the bar.
        boolean seekable = config.seekBar && player.canSeek() && !player.isLiveStream();
        seekBar.setVisibility(seekable ? VISIBLE : INVISIBLE);
        if (seekable) {
            // The bar's range is the duration as the player reports it, so the progress later
            // handed to seekTo is in the same unit.
            seekBar.setMax(player.getDuration());
            seekBar.setProgress(player.getCurrentPosition());
        }
    }
}
