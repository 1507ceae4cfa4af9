/*
 * Robolectric tests drive the phone layout against the local ApiServer: launch, the version check,
 * the navigation drawer, login, the channel list, guide, lives, teams, VOD, the legal text,
 * rating, push notifications and casting. Each test starts the server in setUp, launches through
 * Start, and moves between screens with User.open, asserting which fragment fills the content
 * area. Tests also check which Intent the main activity started and what the server recorded.
 * Recursive helpers walk the view tree to read channel logos and guide events. Timers such as
 * banner sliding, guide scrolling and image loading are advanced by idling the main looper rather
 * than by real waiting. tearDown calls Host.finish, Start.close and ApiServer.stop in that order.
 */
package com.raltavo.beinsports.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.raltavo.beinsports.dao.MediaDao;
import com.raltavo.beinsports.firebase.FireBaseMsgService;
import com.raltavo.beinsports.hssplayer.HSSPlayerActivity;
import com.raltavo.beinsports.view.component.EventGuideView;
import com.raltavo.beinsports.view.component.TvGuideView;
import com.raltavo.beinsports.view.fragments.VodsListFragment;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import unnamed.RatingDialog;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.Start;
import com.raltavo.beinsports.User;
import com.raltavo.beinsports.view.activity.MainActivity_;
import com.raltavo.beinsports.view.activity.SplashActivity_;
import com.raltavo.beinsports.view.fragments.BeinMaxFragment;
import com.raltavo.beinsports.view.fragments.ChannelListFragment_;
import com.raltavo.beinsports.view.fragments.GuideFragment_;
import com.raltavo.beinsports.view.fragments.HomeFragment_;
import com.raltavo.beinsports.view.fragments.LegalAdviceFragment_;
import com.raltavo.beinsports.view.fragments.LoginFragment_;
import com.raltavo.beinsports.view.fragments.PlayReadyFragment_;
import com.raltavo.beinsports.view.fragments.TeamFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import standin.ApiServer;
import unnamed.AppUtils;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.finish();
        Start.close();
        ApiServer.stop();
    }

    private static Menu menu(Activity activity) {
        // Menu item visibility tells the logged-out state (login shown, logout and VOD hidden)
        // from the logged-in one.
        return ((NavigationView) activity.findViewById(R.id.mNavigationView)).getMenu();
    }

    @Test
    public void startShowsHomeAndAnOutdatedVersionOffersTheMarket() throws Exception {
        Activity main = Start.launch();
        assertTrue(main instanceof MainActivity_);
        assertTrue(User.content(main) instanceof HomeFragment_);

        // With a minimum version of 2.0 the next launch stops at the splash screen with a dialog
        // instead of reaching the main activity.
        server.minVersion = 2.0f;
        Activity splash = Start.launch();
        assertTrue(splash instanceof SplashActivity_);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog starts a market Intent for the app's package id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runOnce();
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=com.raltavo.beinsports", market.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDrawerOpensEveryScreen() throws Exception {
        Activity main = Start.launch();
        assertTrue(menu(main).findItem(R.id.menu_login).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_logout).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_vod).isVisible());
        assertTrue(menu(main).findItem(R.id.menu_notifications).isVisible());

        Fragment channels = User.open(main, R.id.menu_channels);
        assertTrue(channels instanceof ChannelListFragment_);
        ListView list = (ListView) channels.getView().findViewById(R.id.lv_ChannelList);
        // The server lists three channels.
        Host.runUntil(() -> list.getCount() == 3);
        Host.runUntil(() -> { // one logo of its own per channel, delivered by Picasso's batch
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Three distinct colours mean each row shows its own logo rather than a repeated or
            // placeholder image.
            return logoColours(list).size() == 3;
        });

        assertTrue(User.open(main, R.id.menu_schedule) instanceof GuideFragment_);
        assertTrue(User.open(main, R.id.menu_more_lives) instanceof BeinMaxFragment);
        assertTrue(User.open(main, R.id.menu_legal_advice) instanceof LegalAdviceFragment_);
        assertTrue(User.open(main, R.id.menu_notifications) instanceof TeamFragment);
        assertTrue(User.open(main, R.id.menu_login) instanceof LoginFragment_);
        assertTrue(User.open(main, R.id.menu_home) instanceof HomeFragment_);

        // This item opens no fragment; it starts a view Intent for the server's /clientes page.
        User.open(main, R.id.menu_clientes);
        assertEquals("http://127.0.0.1:18080/clientes", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The colours of the channel logos shown so far. */
    private static Set<Integer> logoColours(ListView list) {
        // Only attached rows are read, and a row whose logo is not yet a BitmapDrawable is
        // skipped. Each logo is reduced to its top-left pixel, so identical logos count once.
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable logo = ((ImageView) list.getChildAt(i).findViewById(R.id.iv_ChannelLogo)).getDrawable();
            if (logo instanceof BitmapDrawable)
                colours.add(((BitmapDrawable) logo).getBitmap().getPixel(0, 0));
        }
        return colours;
    }

    @Test
    public void loginChecksTheFieldsTellsWrongCredentialsAndSwitchesTheMenu() throws Exception {
        Activity main = Start.launch();
        Fragment login = User.open(main, R.id.menu_login);
        User.seesTheWholeLoginForm(login); // focused, the form is compact
        login.getView().findViewById(R.id.bt_accept).performClick();
        // With both fields empty, accepting reports a blank username before anything is sent.
        assertEquals(main.getString(R.string.blank_username), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Called again because the error dialog changes focus, and the form must be whole before
        // the fields are typed into.
        User.seesTheWholeLoginForm(login);

        ((EditText) login.getView().findViewById(R.id.et_username)).setText("ana@example.com");
        ((EditText) login.getView().findViewById(R.id.et_pwd)).setText("wrong");
        login.getView().findViewById(R.id.bt_accept).performClick();
        // A wrong password is only known after the server replies, so the test waits for the
        // dialog message.
        Host.runUntil(() -> main.getString(R.string.error_uname_password)
                .equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));

        User.login(main, "ana@example.com", "ana-pass-1");
        // After a successful login, logout is shown and login hidden.
        assertTrue(menu(main).findItem(R.id.menu_logout).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_login).isVisible());
    }

    @Test
    public void aDeviceLimitOnResumeLogsInAgainSilently() throws Exception {
        Activity main = Start.launch();
        User.login(main, "luis@example.com", "luis-pass-2");
        // Keeps the token to prove below that a new one was issued.
        String token = SessionStore.getToken();
        // A login for the same account from another device puts this device over the limit on the
        // server.
        new URL("http://127.0.0.1:18080/auth/login?email=luis@example.com&password=" + AppUtils.md5("luis-pass-2") + "&deviceId=other")
                .openStream().close();
        ((MainActivity_) main).onPause();
        ((MainActivity_) main).onResume();
        // Pause and resume make the app check its session; on the device limit it logs in again
        // without a dialog, ending authorized with a different token.
        Host.runUntil(() -> SessionStore.getAuthorized() == 1 && !token.equals(SessionStore.getToken()));
    }

    @Test
    public void channelsGuideAndLivesOpenThePlayer() throws Exception {
        Activity main = Start.launch();
        User.login(main, "ana@example.com", "ana-pass-1");
        Fragment channels = User.open(main, R.id.menu_channels);
        ListView list = (ListView) channels.getView().findViewById(R.id.lv_ChannelList);
        Host.runUntil(() -> list.getCount() == 3);
        // Without server.player set, tapping a channel shows PlayReadyFragment_ in place; tests
        // that set it get an HSSPlayerActivity Intent from the same tap.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.runOnce();
        assertTrue(User.content(main) instanceof PlayReadyFragment_);

        Fragment guide = User.open(main, R.id.menu_schedule);
        // imgTick exists only once the guide grid is built; walking up its parents reaches the
        // TvGuideView itself.
        Host.runUntil(() -> guide.getView().findViewById(R.id.imgTick) != null);
        View guideGrid = guide.getView().findViewById(R.id.imgTick);
        while (!(guideGrid instanceof TvGuideView))
            guideGrid = (View) guideGrid.getParent();
        // Now at the axis start, as in the first hours of a day: centring on it scrolls nothing,
        // and the day shown still loads as the guide opens.
        Field now = TvGuideView.class.getDeclaredField("nowCalendar");
        Field axisStart = TvGuideView.class.getDeclaredField("utcStart");
        now.setAccessible(true);
        axisStart.setAccessible(true);
        ((Calendar) now.get(guideGrid)).setTime(((Calendar) axisStart.get(guideGrid)).getTime());
        // Idles in 500 ms steps until the now marker is visible, meaning the day's events have
        // loaded and been placed.
        Host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return guide.getView().findViewById(R.id.imgTick).getVisibility() == View.VISIBLE;
        });
        assertNotNull(firstEvent(guide.getView()));
        List<String> shown = new ArrayList<>();
        shown(guide.getView(), shown);
        assertTrue(shown.contains("ev-ch-1-0")); // the programme that opens the day at midnight
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ((TvGuideView) guideGrid).scrollToTime(tomorrow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown.clear();
        shown(guide.getView(), shown);
        // Each event is expected once; a list longer than its set means an event was placed twice.
        assertEquals(new HashSet<>(shown).size(), shown.size()); // no event placed twice
        EventGuideView event = firstEvent(guide.getView());
        // Tapping a playable event shows its title in the detail panel; lyPlay then plays it as a
        // channel tap does.
        event.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(event.getEvent().getTitle(), ((TextView) guide.getView().findViewById(R.id.txtTitle)).getText().toString());
        guide.getView().findViewById(R.id.lyPlay).performClick();
        Host.runOnce();
        assertTrue(User.content(main) instanceof PlayReadyFragment_);

        Fragment lives = User.open(main, R.id.menu_more_lives);
        RecyclerView streams = (RecyclerView) lives.getView().findViewById(R.id.list);
        // The server lists two streams for this screen.
        Host.runUntil(() -> streams.getChildCount() == 2);
        streams.getChildAt(0).performClick();
        Host.runOnce();
        assertTrue(User.content(main) instanceof PlayReadyFragment_);
    }

    /** The uuids of the events on the guide's grid. */
    private static void shown(View view, List<String> uuids) {
        // Collects uuids depth-first and keeps duplicates, so the caller can compare the list's
        // size with its set's size.
        if (view instanceof EventGuideView)
            uuids.add(((EventGuideView) view).getEvent().getUuid());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), uuids);
    }

    /** The first event on the guide's grid that can be played. */
    private static EventGuideView firstEvent(View view) {
        // Events with no media cannot be played and are skipped; returns null when no event on the
        // grid has media.
        if (view instanceof EventGuideView && ((EventGuideView) view).getEvent().getMedia() != null)
            return (EventGuideView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EventGuideView found = firstEvent(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void homeBannersSlideByThemselves() throws Exception {
        Activity main = Start.launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Three banners; their current item is sampled once a second over nine seconds of looper
        // time.
        assertEquals(3, pager.getAdapter().getCount());
        Set<Integer> shown = new HashSet<>();
        for (int second = 0; second < 9; second++) {
            shown.add(pager.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Seeing more than one position means the pager advanced by itself.
        assertTrue(shown.size() > 1);
    }

    @Test
    public void teamsVodAndLegalText() throws Exception {
        server.player = "cytavex";
        Activity main = Start.launch();
        User.login(main, "ana@example.com", "ana-pass-1");

        Fragment teams = User.open(main, R.id.menu_notifications);
        RecyclerView list = (RecyclerView) teams.getView().findViewById(R.id.list);
        Host.runUntil(() -> list.getChildCount() > 1);
        // Tapping the second team row subscribes to it.
        list.getChildAt(1).performClick();
        User.open(main, R.id.menu_home);
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // The server keeps subscriptions by push token; the expected list holds the single team id
        // 1.
        Host.runUntil(() -> Arrays.asList(1).equals(server.subscriptions.get(pushToken)));

        // With server.player set, login makes the VOD item visible.
        assertTrue(menu(main).findItem(R.id.menu_vod).isVisible());
        Fragment vod = User.open(main, R.id.menu_vod);
        LinearLayout categories = (LinearLayout) vod.getView().findViewById(R.id.vodsContent);
        Host.runUntil(() -> categories.getChildCount() > 1);
        categories.getChildAt(1).performClick();
        Host.runUntil(() -> User.content(main) instanceof VodsListFragment);
        RecyclerView videos = (RecyclerView) User.content(main).getView().findViewById(R.id.list);
        Host.runUntil(() -> videos.getChildCount() > 0);
        videos.getChildAt(0).performClick();
        // Peeking waits without consuming the Intent, which getNextStartedActivity then takes.
        Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(HSSPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/streams/vod-101/playlist.m3u8", player.getStringExtra("vodurl"));

        Fragment legal = User.open(main, R.id.menu_legal_advice);
        TextView text = (TextView) legal.getView().findViewById(R.id.txtView);
        // The legal text arrives from the server, so the test waits for its heading.
        Host.runUntil(() -> text.getText().toString().contains("Aviso legal"));
    }

    @Test
    public void ratingAfterAPlayAndPushNotification() throws Exception {
        server.player = "cytavex";
        Activity main = Start.launch();
        User.login(main, "ana@example.com", "ana-pass-1");
        Fragment channels = User.open(main, R.id.menu_channels);
        ListView list = (ListView) channels.getView().findViewById(R.id.lv_ChannelList);
        Host.runUntil(() -> list.getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("m-ch1", player.getStringExtra("mediaContent"));
        // A real sleep of 1.1 s after setPlayTime means more than a second has passed when the
        // player's result comes back.
        MediaDao.getInstance().setPlayTime();
        Thread.sleep(1100);
        shadowOf(main).receiveResult(player, Activity.RESULT_OK, null);
        // An OK result after such a play raises the rating dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);

        Map<String, String> data = new HashMap<>();
        data.put("title", "Gol");
        data.put("message", "Norte 1 - 0 Sur");
        // A data message with title and message posts a notification whose text is the message and
        // whose content Intent opens MainActivity_.
        Robolectric.buildService(FireBaseMsgService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Norte 1 - 0 Sur", shadowOf(notification).getContentText());
        assertEquals(MainActivity_.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aConnectedCastDevicePlaysTheChannel() throws Exception {
        Activity main = Start.launch();
        User.login(main, "ana@example.com", "ana-pass-1");
        // The route button is clicked before a channel is chosen.
        main.findViewById(R.id.media_route_button).performClick();
        Fragment channels = User.open(main, R.id.menu_channels);
        ListView list = (ListView) channels.getView().findViewById(R.id.lv_ChannelList);
        Host.runUntil(() -> list.getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The channel's stream goes to the cast manager, and the content area keeps the channel
        // list instead of moving to the play screen.
        Host.runUntil(() -> !VideoCastManager.x().E().contentId.isEmpty());
        assertEquals("http://127.0.0.1:18080/streams/m-ch1/playlist.m3u8", VideoCastManager.x().E().contentId);
        assertTrue(User.content(main) instanceof ChannelListFragment_);
    }
}
