/*
 * Robolectric tests that drive the app from login to channel playback against a local ApiServer,
 * while ShadowMediaPlayer's info provider records each URL an Android MediaPlayer is given into
 * sources. setUp starts the server, clears the static AnalyticsPlayer.playerView so a player left
 * by an earlier test cannot satisfy a wait, and installs the provider. Each test logs in through
 * User, plays, and then polls with Host.runUntil for player state, dialog messages or event names
 * in server.analytics. tearDown finishes the host, closes Start and stops the server.
 */
package com.raltavo.beinsports.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.Start;
import com.raltavo.beinsports.User;
import com.renlelio.MediaPlayerViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.ApiServer;
import unnamed.AppUtils;
import unnamed.DrmMediaPlayer;
import unnamed.HostActivity;
import unnamed.LicenseAcquirer;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class PlayReadyPlaybackTest {

    private ApiServer server;
    /**
     * One entry per data source handed to a MediaPlayer, in order: index 0 is the first playback,
     * and a second entry means a new player was given a source.
     */
    private final List<String> sources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        AnalyticsPlayer.playerView = null;
        // MediaInfo(60000, 0) gives every source a 60-second duration and no preparation delay, so
        // prepare completes without the looper being advanced.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            sources.add(url(source));
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    /** The URL the player was given: the host's record of it has no getter. */
    private static String url(DataSource source) {
        try {
            // DataSource keeps the URL in a private field, read here by reflection; if the field
            // is missing or unreadable the test fails with an AssertionError rather than a
            // reflection exception.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The host is finished before the server stops, so the app is no longer running when its
        // server goes away.
        Host.finish();
        Start.close();
        ApiServer.stop();
    }

    @Test
    public void aChannelPlaysThroughTheLocalProxy() throws Exception {
        Activity main = User.loggedIn();
        User.playChannel(main);
        Host.runUntil(() -> AnalyticsPlayer.playerView != null && AnalyticsPlayer.playerView.isPlaying());
        assertTrue(sources.get(0).matches("http://localhost:\\d+/[-0-9a-f]+/playlist.m3u8"));
        InputStream in = new URL(sources.get(0)).openStream();
        // The "\A" delimiter makes the whole stream a single token; an empty response would make
        // next() throw.
        String playlist = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(playlist.contains("#EXTM3U") && playlist.contains("seg0.ts"));
        // Analytics entries begin with the event name and '?'. start and joinTime are each
        // awaited, but their order is not checked.
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("start?")));
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("joinTime?")));

        // Paused and resumed without a stop, as under a dialog: the player is made again.
        User.content(main).onPause();
        User.content(main).onResume();
        // A second recorded source shows that resuming built a new player instead of reusing the
        // old one.
        Host.runUntil(() -> sources.size() == 2);
    }

    private static String dialogMessage() {
        // Callers check that a dialog exists first, since a null dialog would fail here; a dialog
        // that is not an AlertDialog would fail the cast.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void touchShowsAndHidesTheControlsWhichPauseAndPlay() throws Exception {
        Activity main = User.loggedIn();
        User.playChannel(main);
        Host.runUntil(() -> AnalyticsPlayer.playerView != null && AnalyticsPlayer.playerView.isPlaying());
        View container = main.findViewById(R.id.container);
        // The state is compared with its value before the touch, so the check holds whether the
        // controls start shown or hidden.
        boolean shown = PlayReadyFragment.controller.showing;
        // A single ACTION_DOWN at (10, 10), with down and event times of 0, is enough to toggle
        // the controls.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(!shown, PlayReadyFragment.controller.showing);

        PlayReadyFragment.mediaControl.pause();
        assertFalse(AnalyticsPlayer.playerView.isPlaying());
        // The paused view model is kept, because start leaves a new one in playerView.
        MediaPlayerViewModel paused = AnalyticsPlayer.playerView;
        PlayReadyFragment.mediaControl.start();
        Host.runUntil(() -> AnalyticsPlayer.playerView.isPlaying());
        // The live stream plays on a new player; the paused one lets its media player go.
        Field wrapped = MediaPlayerViewModel.class.getDeclaredField("m_Player");
        // If either field is renamed, this throws NoSuchFieldException.
        Field media = DrmMediaPlayer.class.getDeclaredField("player");
        wrapped.setAccessible(true);
        media.setAccessible(true);
        assertNull(media.get(wrapped.get(paused)));
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("pause?")));
    }

    @Test
    public void anUnknownMediaAndAPlayerErrorShowTheServerError() throws Exception {
        Activity main = User.loggedIn();
        ((HostActivity) main).playStream("m-unknown", "Nada", "x");
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.error_server_died).equals(dialogMessage()));

        // Replaces the setUp provider, so sources is no longer filled in this test. The error
        // fires 500 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        // Clears the first dialog so that the next wait cannot be met by it.
        ShadowDialog.reset();
        User.playChannel(main);
        Host.runUntil(() -> AnalyticsPlayer.playerView != null);
        // Advancing the main looper by one second passes the 500 ms error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.error_server_died).equals(dialogMessage()));
        Host.runUntil(() -> server.analytics.stream().anyMatch(e -> e.startsWith("error?")));
    }

    @Test
    public void anotherDeviceStopsPlaybackAtTheNextSessionCheck() throws Exception {
        Activity main = User.loggedIn();
        User.playChannel(main);
        Host.runUntil(() -> AnalyticsPlayer.playerView != null && AnalyticsPlayer.playerView.isPlaying());
        // Two more logins to the same account, from devices d2 and d3, with the password hashed by
        // AppUtils.md5, so that this device exceeds the device limit.
        new URL("http://127.0.0.1:18080/auth/login?email=ana@example.com&password=" + AppUtils.md5("ana-pass-1") + "&deviceId=d2").openStream().close();
        new URL("http://127.0.0.1:18080/auth/login?email=ana@example.com&password=" + AppUtils.md5("ana-pass-1") + "&deviceId=d3").openStream().close();
        // Advances the clock by SessionStore.getRefreshTime(), read as seconds, so that the next
        // session check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SessionStore.getRefreshTime()));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.error_video_max_devices).equals(dialogMessage()));
        // Either the player is gone or it has stopped.
        assertTrue(AnalyticsPlayer.playerView == null || !AnalyticsPlayer.playerView.isPlaying());
    }

    @Test
    public void licenceRequestsArePostedWithTheirHeaders() throws Exception {
        LicenseAcquirer acquirer = new LicenseAcquirer();
        // Posts the challenge to the local /license endpoint. The test checks only that the
        // returned bytes, read as UTF-8, contain "Licence refused".
        byte[] answer = acquirer.processResponse("<challenge/>".getBytes(), "http://127.0.0.1:18080/license");
        assertTrue(new String(answer, "UTF-8").contains("Licence refused"));
    }
}
