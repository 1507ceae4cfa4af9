/*
 * Robolectric tests drive HSSPlayerActivity against the local ApiServer and check what it plays,
 * what controls it shows, what it reports to the server and how it ends. Each test starts the
 * server in setUp. The player screen is reached the way the app reaches it: from the channel
 * list's started Intent, or from an Intent built with the VOD extras. Tests then wait for playback
 * before asserting. Timer-driven behaviour (session refresh, watermark, checkin retries) is run by
 * idling the main looper for the intervals SessionStore reports, so nothing waits in real time.
 * tearDown depends on the player field to release an activity the test left alive.
 */
package com.raltavo.beinsports.hssplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.player.CheckinManager;
import com.cytavex.player.LgyTrack;
import com.raltavo.beinsports.R;

import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.Start;
import com.raltavo.beinsports.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import standin.ApiServer;
import unnamed.AppUtils;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class HSSPlayerActivityTest {

    private ApiServer server;
    /**
     * Controller of the activity under test, set by playLive, playVod and anHlsChannelPlaysToo. It
     * stays null when a test builds its activity without storing it, which tearDown checks before
     * destroying.
     */
    private ActivityController<HSSPlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Set in setUp so that it is already in place before any test logs in or builds the player
        // activity.
        server.player = "cytavex";
    }

    @After
    public void tearDown() throws Exception {
        Host.finish();
        // The checkin test destroys the activity itself, so isDestroyed keeps tearDown from
        // driving an already destroyed controller through pause, stop and destroy again.
        if (player != null && !player.get().isDestroyed())
            player.pause().stop().destroy();
        Start.close();
        ApiServer.stop();
    }

    /** Plays a live channel from the channel list, as the user does. */
    private HSSPlayerActivity playLive() throws Exception {
        Activity main = User.loggedIn();
        User.playChannel(main);
        // Takes the Intent the main screen started rather than building one, so the extras are
        // exactly those the channel list puts in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        player = Robolectric.buildActivity(HSSPlayerActivity.class, intent).setup();
        HSSPlayerActivity activity = player.get();
        // Returns only once the player reports playing, so every caller starts from running
        // playback.
        Host.runUntil(() -> activity.playerView.getPlayer().isPlaying());
        return activity;
    }

    @Test
    public void aLiveChannelPlaysWithoutSeekControlsAndReportsToYoubora() throws Exception {
        HSSPlayerActivity activity = playLive();
        // The first live channel resolves to the m-ch1 playlist on the local server at port 18080,
        // with the server's single license endpoint.
        assertEquals("http://127.0.0.1:18080/streams/m-ch1/playlist.m3u8", activity.playerView.getPlaylist().selected.url);
        assertEquals("http://127.0.0.1:18080/license", activity.playerView.getPlaylist().selected.license);
        // Live playback hides the seek bar; the VOD test below expects it VISIBLE.
        assertEquals(View.GONE, activity.playerView.seekBar.getVisibility());
        // The server records each analytics request as a string starting with its path, so a start
        // report and a joinTime report are each found by prefix.
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("start?")));
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("joinTime?")));
        // A later session check keeps the same playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SessionStore.getRefreshTime()));
        // Two passes let the refresh's reply be handled before the check; a single playlist item
        // shows the refresh neither added an entry nor rebuilt the list.
        Host.runOnce();
        Host.runOnce();
        assertEquals(1, activity.playerView.getPlaylist().items.size());
    }

    /** Opens a video on demand as the VOD screens do. */
    private HSSPlayerActivity playVod() throws Exception {
        Activity main = User.loggedIn();
        // VOD is opened with the stream URL in "vodurl" and the "vod" flag, whereas the channel
        // list passes a "mediaContent" id instead.
        Intent intent = new Intent(main, HSSPlayerActivity.class).putExtra("vodurl", "http://127.0.0.1:18080/streams/vod-101/playlist.m3u8")
                .putExtra("streamId", "vod-101").putExtra("vod", true);
        player = Robolectric.buildActivity(HSSPlayerActivity.class, intent).setup();
        HSSPlayerActivity activity = player.get();
        Host.runUntil(() -> activity.playerView.getPlayer().isPlaying());
        return activity;
    }

    /** The view that shows this text. */
    private static View labelled(View view, String text) {
        // Depth-first search in child order that returns the first TextView whose whole text
        // equals the label, or null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void aVideoOnDemandPlaysWithItsSeekControls() throws Exception {
        HSSPlayerActivity activity = playVod();
        assertEquals(View.VISIBLE, activity.playerView.seekBar.getVisibility());
        // The VOD stream lasts 12000 ms.
        assertEquals(12000, activity.playerView.getPlayer().getDuration());
        // Two seconds of looper time let the periodic progress update set the seek bar's maximum
        // and the duration label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(12000, activity.playerView.seekBar.getMax());
        // 12000 ms is 12 s, shown as hours:minutes:seconds, so the label reads "0:00:12".
        assertEquals("0:00:12", activity.playerView.durationView.getText().toString());
    }

    @Test
    public void choosingATrackInTheOverlaySelectsItAndClosesTheOverlay() throws Exception {
        HSSPlayerActivity activity = playVod();
        // The track button is found by its visible label, so changing that text breaks this
        // lookup.
        labelled(activity.playerView, "Audio / Subtítulos").performClick();
        assertEquals(View.VISIBLE, activity.playerView.overlayView.getVisibility());
        // The audio list is the first child of controlsView; the VOD stream offers two audio
        // tracks.
        ListView audio = (ListView) ((ViewGroup) activity.playerView.controlsView).getChildAt(0);
        assertEquals(2, audio.getCount());
        // Clicking position 1 chooses the second audio track, so the selected audio index becomes
        // 1 and the overlay closes.
        audio.performItemClick(audio.getChildAt(1), 1, audio.getItemIdAtPosition(1));
        assertEquals(View.GONE, activity.playerView.overlayView.getVisibility());
        assertEquals(1, activity.playerView.getPlayer().getSelectedTrack(LgyTrack.TrackType.TYPE_AUDIO));
    }

    @Test
    public void theWatermarkShowsTheSessionHashInTurns() throws Exception {
        HSSPlayerActivity activity = playLive();
        // After the hash interval the watermark shows the session hash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SessionStore.getHashTime()));
        assertEquals("ANA-7F3A", activity.playerView.statusText.getText().toString());
        // After the on-screen interval the text clears to empty, so the hash appears in turns
        // rather than staying on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SessionStore.getHashTimeOnScreen()));
        assertEquals("", activity.playerView.statusText.getText().toString());
    }

    @Test
    public void aLostSurfaceIsMadeAgainInPlace() throws Exception {
        HSSPlayerActivity activity = playLive();
        SurfaceView old = activity.playerView.surfaceView;
        // Calls the callback as the system would when the surface goes away; one runOnce is enough
        // for the replacement.
        activity.playerView.surfaceCallback.surfaceDestroyed(old.getHolder());
        Host.runOnce();
        assertTrue(old != activity.playerView.surfaceView);
        // The new SurfaceView keeps the id and sits at child index 0, so it takes the old one's
        // place in the layout.
        assertEquals(R.id.surfaceView, activity.playerView.getChildAt(0).getId());
    }

    @Test
    public void anHlsChannelPlaysToo() throws Exception {
        Activity main = User.loggedIn();
        ListView list = (ListView) User.open(main, R.id.menu_channels).getView().findViewById(R.id.lv_ChannelList);
        Host.runUntil(() -> list.getCount() == 3);
        // Row 1 is the second of the three channels, whose stream is the m-ch2 playlist; getView
        // builds a fresh row to pass as the clicked view.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        player = Robolectric.buildActivity(HSSPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.runUntil(() -> player.get().playerView.getPlayer().isPlaying());
        assertEquals("http://127.0.0.1:18080/streams/m-ch2/playlist.m3u8", player.get().playerView.getPlaylist().selected.url);
    }

    @Test
    public void theDeviceLimitEndsWith34AndAMissingMediaWith35() throws Exception {
        HSSPlayerActivity activity = playLive();
        // Logs the same account in from two more device ids straight against the server, so three
        // devices now hold sessions for it.
        for (String device : new String[] { "d2", "d3" })
            new URL("http://127.0.0.1:18080/auth/login?email=ana@example.com&password=" + AppUtils.md5("ana-pass-1") + "&deviceId=" + device).openStream().close();
        // Advancing by the refresh interval makes the activity check its session, which now meets
        // the device limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SessionStore.getRefreshTime()));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && activity.getString(R.string.error_video_max_devices)
                .equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // On the limit, playback stops and a pause report reaches the server.
        assertFalse(activity.playerView.getPlayer().isPlaying());
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("pause?")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runOnce();
        assertEquals(34, shadowOf(activity).getResultCode());

        // Closes the first launch and clears the recorded dialogs, so getLatestDialog below cannot
        // return the earlier device-limit dialog.
        Start.close();
        ShadowDialog.reset();
        Activity main = User.loggedIn();
        // Asks for a media id the server does not list.
        Intent missing = new Intent(main, HSSPlayerActivity.class).putExtra("mediaContent", "m-unknown").putExtra("streamId", "x");
        // Marked ready before setup, so the activity is built with the session already marked
        // ready.
        SessionStore.setReady(true);
        HSSPlayerActivity other = Robolectric.buildActivity(HSSPlayerActivity.class, missing).setup().get();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runOnce();
        // Confirming the dialog for the missing media ends the activity with code 35.
        assertEquals(35, shadowOf(other).getResultCode());
    }

    @Test
    public void theCheckinIsTriedAgainWhileItsServerCannotBeReached() throws Exception {
        playLive();
        CheckinManager checkin = CheckinManager.getInstance(player.get());
        // Each attempt first notes the device's address in the cache of the context it was made with.
        Field context = CheckinManager.class.getDeclaredField("mContext");
        // Private fields are read by reflection: mContext to locate the cache file each attempt
        // writes, mSending to tell when an attempt has finished.
        Field sending = CheckinManager.class.getDeclaredField("mSending");
        context.setAccessible(true);
        sending.setAccessible(true);
        File attempt = new File(((Context) context.get(checkin)).getCacheDir(), "mac");
        player.pause().stop().destroy(); // the player's report stays; only the retries remain
        // Each of two rounds deletes the marker and advances time 60 s at a time until a new
        // attempt writes it again. Two rounds show that retries keep coming after the activity is
        // gone.
        for (int round = 0; round < 2; round++) {
            attempt.delete();
            Host.runUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
                return attempt.exists();
            });
            // Waits for the attempt to finish before the next round deletes the marker, so a
            // deletion cannot race an attempt that is still writing it.
            Host.runUntil(() -> !sending.getBoolean(checkin));
        }
    }
}
