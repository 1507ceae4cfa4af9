/*
 * Builds its whole player UI in code in the constructor and drives one HSSPlayer through a small
 * State machine. Callers set their listeners, call initPlayer to make or reclaim the player,
 * select an item in the playlist and then call startPlayback; stopPlayback ends playback, and a
 * new selection while playing restarts it. State changes come both from this view and from the
 * player's playing callback, and each one reaches the state listener. A Runnable reposted every
 * second refreshes the seek bar and times while playing.
 */
package com.raltavo.beinsports.hssplayer.views;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.raltavo.beinsports.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.Callbacks;
import unnamed.PlaylistItem;
import unnamed.SelectionManager;

/**
 * The SDK's player view: the video surface, the watermark and status text, the seek controls
 * (elapsed time, seek bar, duration) and an overlay that lists the audio and subtitle tracks. It
 * plays the selected item of its playlist through an HSSPlayer, and re-creates its surface in place
 * when the surface is lost while playing.
 */
public class HSSPlayerView extends RelativeLayout implements SelectionManager.SelectionListener {

    /** The player's states, by the names the Youbora plugin reads. */
    public enum State { INIT, OPENING, READY, PAUSED, PLAYING }

    /**
     * Null until initPlayer runs; setOption uses it unchecked, so it needs initPlayer first.
     */
    public HSSPlayer player;
    public SurfaceView surfaceView;
    public TextView statusText;
    /**
     * Dimmed full-size layer, GONE until openOverlay shows it.
     */
    public View overlayView;
    /**
     * The current track-list panel; openOverlay swaps in a fresh one on each open.
     */
    public View controlsView;
    public View seekControls;
    public SeekBar seekBar;
    public TextView elapsedTimeView;
    public TextView durationView;
    /**
     * When false, taps no longer toggle the seek controls.
     */
    public boolean showControls = true;

    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A surface created before initPlayer is not bound here; startPlayback binds the
            // holder later.
            if (player != null)
                player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // A rebuild is posted, with the old surface's layout params, only while playing and
            // still attached to a window; at other times the lost surface is left alone.
            if (state == State.PLAYING && getWindowToken() != null)
                post(new SurfaceRecreateTask(HSSPlayerView.this, (LayoutParams) surfaceView.getLayoutParams()));
        }
    };

    /**
     * Its selected item is what startPlayback opens.
     */
    private final SelectionManager playlist = new SelectionManager();
    /**
     * INIT until initPlayer moves it to READY.
     */
    private State state = State.INIT;
    private Callbacks.EnumListener stateListener;
    private Callbacks.Callback closeListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private LgyPlayer.AdaptiveStreamingListener adaptiveListener;
    /**
     * Object handed back across a configuration change; initPlayer reuses it only when it is an
     * HSSPlayer.
     */
    private Object retained;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so the loop keeps running while paused or stopped but leaves
            // the controls as they were.
            if (player != null && state == State.PLAYING) {
                long duration = player.getDuration();
                long position = player.getPosition();
                // The maximum follows the duration on every tick, so a duration the player reports
                // late still takes effect.
                seekBar.setMax((int) duration);
                seekBar.setProgress((int) position);
                elapsedTimeView.setText(formatTime(position));
                durationView.setText(formatTime(duration));
            }
            // Reposts itself one second later on this view's message queue, whatever the state.
            postDelayed(this, 1000);
        }
    };

    public HSSPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        // Registers this view with its own playlist as a listener, keyed by itself.
        playlist.listeners.put(this, this);

        surfaceView = new SurfaceView(context);
        surfaceView.setId(R.id.surfaceView);
        // Added before the surface exists, so surfaceCreated can bind an existing player to it.
        surfaceView.getHolder().addCallback(surfaceCallback);
        LayoutParams surfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceParams.addRule(CENTER_IN_PARENT);
        addView(surfaceView, surfaceParams);

        statusText = new TextView(context);
        // Semi-transparent white (alpha 0xCC), placed top right.
        statusText.setTextColor(0xCCFFFFFF);
        LayoutParams statusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusParams.addRule(ALIGN_PARENT_TOP);
        statusParams.addRule(ALIGN_PARENT_RIGHT);
        addView(statusText, statusParams);

        LinearLayout seekBarLayout = new LinearLayout(context);
        seekBarLayout.setGravity(Gravity.CENTER_VERTICAL);
        seekBarLayout.setBackgroundColor(0x99000000);
        elapsedTimeView = new TextView(context);
        elapsedTimeView.setTextColor(Color.WHITE);
        seekBarLayout.addView(elapsedTimeView);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the updater's setProgress calls arrive with fromUser false
                // and so never seek.
                if (fromUser && player != null)
                    player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Zero width with weight 1 makes the seek bar fill the space left by the two time labels
        // and the tracks button.
        seekBarLayout.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        durationView = new TextView(context);
        durationView.setTextColor(Color.WHITE);
        seekBarLayout.addView(durationView);
        TextView tracksButton = new TextView(context);
        tracksButton.setText(R.string.player_tracks);
        tracksButton.setTextColor(Color.WHITE);
        tracksButton.setPadding(16, 16, 16, 16);
        tracksButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openOverlay();
            }
        });
        seekBarLayout.addView(tracksButton);
        seekControls = seekBarLayout;
        LayoutParams controlsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(seekControls, controlsParams);

        overlayView = new FrameLayout(context);
        overlayView.setBackgroundColor(0xAA000000);
        overlayView.setOnClickListener(new OverlayDismissClickListener(this));
        overlayView.setVisibility(GONE);
        // Added after seekControls, so when visible it draws over them.
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Starts the once-a-second refresh loop as soon as the view is built, before any player
        // exists.
        post(progressUpdater);
    }

    /** Shows the audio and subtitle tracks of what plays; choosing one selects it. */
    void openOverlay() {
        // Without a player there are no tracks to list, so nothing opens.
        if (player == null)
            return;
        Context context = getContext();
        LinearLayout lists = new LinearLayout(context);
        lists.setOrientation(LinearLayout.VERTICAL);
        lists.setBackgroundColor(0xEE1E2A3A);
        lists.addView(trackList(LgyTrack.TrackType.TYPE_AUDIO, new AudioTrackClickListener(this)));
        lists.addView(trackList(LgyTrack.TrackType.TYPE_SUBTITLE, new SubtitleTrackClickListener(this)));
        TextView close = new TextView(context);
        close.setText(R.string.player_close);
        close.setTextColor(Color.WHITE);
        close.setPadding(16, 16, 16, 16);
        close.setOnClickListener(new OverlayCloseClickListener(this));
        lists.addView(close);
        // Removes the previous panel so repeated opens don't stack panels.
        if (controlsView != null)
            removeView(controlsView);
        controlsView = lists;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        // Added after overlayView, so the panel sits above the dimmed layer.
        addView(controlsView, params);
        overlayView.setVisibility(VISIBLE);
    }

    /**
     * Builds a single-choice list of the tracks of one type. Rows show the language metadata,
     * falling back to the track's toString, and each row's id is the track's own index, so a click
     * listener can take the index from the id instead of the row position. Example: tracks with
     * indexes 0 (video), 2 and 3 (audio) give an audio list of two rows whose ids are 2 and 3.
     */
    private ListView trackList(LgyTrack.TrackType type, android.widget.AdapterView.OnItemClickListener listener) {
        List<String> names = new ArrayList<String>();
        final List<Integer> indexes = new ArrayList<Integer>();
        LgyTrack[] tracks = player.getTracks();
        // getTracks may give null, which leaves the list empty.
        if (tracks != null) {
            for (LgyTrack track : tracks) {
                if (track.getType() == type) {
                    names.add(track.getMetadata("language") != null ? track.getMetadata("language") : track.toString());
                    indexes.add(track.getIndex());
                }
            }
        }
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, names) {
            @Override
            public long getItemId(int position) {
                return indexes.get(position);
            }
        });
        // indexOf gives -1 when the selected track is not among these rows, and then no row is
        // checked.
        int selected = indexes.indexOf(player.getSelectedTrack(type));
        if (selected >= 0)
            list.setItemChecked(selected, true);
        list.setOnItemClickListener(listener);
        return list;
    }

    public static void closeOverlay(HSSPlayerView view) {
        view.overlayView.setVisibility(GONE);
    }

    public void setViewVisibility(View view, int visibility) {
        if (view != null)
            view.setVisibility(visibility);
    }

    /**
     * Kept until initPlayer, which takes it back as the player.
     */
    public void setRetainedNonInstanceStateObject(Object object) {
        retained = object;
    }

    /**
     * Returns the live player, for the host to keep and pass back through
     * setRetainedNonInstanceStateObject.
     */
    public Object getRetainNonInstanceStateObject() {
        return player;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // Stored so initPlayer can attach it to a player made later, and attached at once to a
        // current one.
        completionListener = listener;
        if (player != null)
            player.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        // Kept also because startPlayback calls it directly, with a null MediaPlayer and
        // MEDIA_ERROR_UNKNOWN, when opening or starting fails.
        errorListener = listener;
        if (player != null)
            player.setOnErrorListener(listener);
    }

    public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
        adaptiveListener = listener;
        if (player != null)
            player.setAdaptiveStreamingListener(listener);
    }

    public void setOnCloseEventListener(Callbacks.Callback listener) {
        closeListener = listener;
    }

    public void setOnStateChangedListener(Callbacks.EnumListener listener) {
        // Called on every setState, including changes the player's playing callback makes.
        stateListener = listener;
    }

    /** Makes the player, or takes back the one kept across a configuration change. */
    public void initPlayer() {
        // Anything that is not an HSSPlayer, null included, leads to a new player.
        player = retained instanceof HSSPlayer ? (HSSPlayer) retained : new HSSPlayer(getContext());
        // Listeners set earlier, possibly null, are passed on here, which is why the setters keep
        // them in fields.
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setAdaptiveStreamingListener(adaptiveListener);
        // The state follows the player's starts and pauses, whoever asks for them.
        player.setOnPlayingListener(new HSSPlayer.OnPlayingListener() {
            @Override
            public void onPlaying(boolean playing) {
                setState(playing ? State.PLAYING : State.PAUSED);
            }
        });
        // READY means a player exists and nothing is open.
        setState(State.READY);
    }

    public void setOption(String name, String value) {
        player.setOption(name, value);
    }

    public HSSPlayer getPlayer() {
        return player;
    }

    public SelectionManager getPlaylist() {
        return playlist;
    }

    public void setState(State newState) {
        // No transition is checked; any state may follow any other.
        state = newState;
        if (stateListener != null)
            stateListener.onEnumChanged(newState);
    }

    /** Shows the text over the video, such as the session watermark. */
    public void setHashText(String text) {
        // Posted so it can be called from any thread; the text changes on the UI thread.
        post(new StatusTextUpdater(this, text));
    }

    /** Opens the selected item and starts it. */
    public void startPlayback() {
        PlaylistItem item = playlist.selected;
        // Does nothing without a player or a selected item.
        if (player == null || item == null)
            return;
        setState(State.OPENING);
        // Binds the current holder on every start, which also covers a surface rebuilt since the
        // last play.
        player.setDisplay(surfaceView.getHolder());
        // start runs only when open returns 0; a non-zero result from either sends the state back
        // to READY and reports MEDIA_ERROR_UNKNOWN. On success the state stays OPENING until the
        // player's playing callback sets PLAYING.
        if (player.open(item) != 0 || player.start() != 0) {
            setState(State.READY);
            if (errorListener != null)
                errorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayback() {
        // Stops only from OPENING, PLAYING or PAUSED; in INIT or READY nothing is open, so the
        // call does nothing.
        if (player != null && state != State.READY && state != State.INIT) {
            player.stop();
            setState(State.READY);
        }
    }

    /** A tap toggles the seek controls, when controls may show. */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // Only ACTION_UP toggles, so one tap flips visibility once; returning true for every event
        // keeps the gesture coming so ACTION_UP arrives.
        if (showControls && event.getAction() == android.view.MotionEvent.ACTION_UP)
            seekControls.setVisibility(seekControls.getVisibility() == VISIBLE ? GONE : VISIBLE);
        return true;
    }

    @Override
    public void onCleared() {
    }

    /** A newly selected item plays at once when something already plays. */
    @Override
    public void onSelected(PlaylistItem item) {
        // A selection while paused or stopped only changes what the next startPlayback opens.
        if (item != null && state == State.PLAYING) {
            player.stop();
            startPlayback();
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3723500 gives 3723 seconds, shown as
     * 1:02:03. Hours do not wrap, so 100 hours shows as 100:00:00.
     */
    private static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
