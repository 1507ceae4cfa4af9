/*
 * Robolectric tests run the tablet layout, chosen by screen qualifiers, against the local
 * ApiServer: header and footer navigation, login with VOD and logout, and security messages. tap
 * clicks a button, runs the host once so the fragment change is applied, and returns whatever now
 * fills R.id.content, which most assertions read. setUp starts the server for each test; tearDown
 * calls Host.finish, Start.close and ApiServer.stop in that order.
 */
package com.raltavo.beinsports.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.Start;
import com.raltavo.beinsports.User;
import com.raltavo.beinsports.hssplayer.HSSPlayerActivity;
import com.raltavo.beinsports.view.activity.MainActivityTablet_;
import com.raltavo.beinsports.view.fragments.BeinMaxFragment;
import com.raltavo.beinsports.view.fragments.ChannelListFragment_;
import com.raltavo.beinsports.view.fragments.GuideFragment_;
import com.raltavo.beinsports.view.fragments.HomeFragment_;
import com.raltavo.beinsports.view.fragments.LegalAdviceFragment_;
import com.raltavo.beinsports.view.fragments.LoginFragment_;
import com.raltavo.beinsports.view.fragments.TeamFragment;
import com.raltavo.beinsports.view.fragments.VodsTabletFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;
import unnamed.ErrorNotifier;
import unnamed.IntValue;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
public class TabletScreensTest {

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

    /**
     * Returns null if nothing fills R.id.content; for buttons that start an activity instead, the
     * caller reads the started Intent.
     */
    private static Fragment tap(Activity main, int button) throws Exception {
        main.findViewById(button).performClick();
        Host.runOnce();
        return main.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void headerAndFooterButtonsOpenEveryScreen() throws Exception {
        Activity main = Start.launch();
        assertTrue(main instanceof MainActivityTablet_);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment_);

        Fragment channels = tap(main, R.id.button_channels);
        assertTrue(channels instanceof ChannelListFragment_);
        Host.runUntil(() -> ((ListView) channels.getView().findViewById(R.id.lv_ChannelList)).getCount() == 3);
        assertTrue(tap(main, R.id.button_schedule) instanceof GuideFragment_);
        assertTrue(tap(main, R.id.button_otherlives) instanceof BeinMaxFragment);
        assertTrue(tap(main, R.id.bt_legal_advice) instanceof LegalAdviceFragment_);
        assertTrue(tap(main, R.id.bt_notifications) instanceof TeamFragment);
        assertTrue(tap(main, R.id.ly_connect) instanceof LoginFragment_);
        assertTrue(tap(main, R.id.bt_home) instanceof HomeFragment_);
        // Help opens no fragment; it starts a view Intent for the server's /ayuda page.
        tap(main, R.id.button_help);
        assertEquals("http://127.0.0.1:18080/ayuda", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginVodAndLogoutOnTablet() throws Exception {
        server.player = "cytavex";
        Activity main = Start.launch();
        Fragment login = tap(main, R.id.ly_connect);
        User.seesTheWholeLoginForm(login);
        ((EditText) login.getView().findViewById(R.id.et_username)).setText("ana@example.com");
        ((EditText) login.getView().findViewById(R.id.et_pwd)).setText("ana-pass-1");
        ((CheckBox) login.getView().findViewById(R.id.checkBox_remember)).setChecked(true);
        login.getView().findViewById(R.id.bt_accept).performClick();
        // A successful login returns to home and shows the VOD button.
        Host.runUntil(() -> main.getFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment_);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_vod).getVisibility());

        Fragment vods = tap(main, R.id.button_vod);
        assertTrue(vods instanceof VodsTabletFragment);
        RecyclerView grid = (RecyclerView) vods.getView().findViewById(R.id.list);
        Host.runUntil(() -> grid.getChildCount() > 2);
        // Taps the third grid item; its Intent is checked only by the suffix of its vodurl.
        grid.getChildAt(2).performClick();
        Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(HSSPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("vodurl").endsWith("/streams/vod-101/playlist.m3u8"));

        // While logged in, ly_connect raises a confirmation dialog instead of the login form;
        // accepting it clears the stored token to empty.
        tap(main, R.id.ly_connect);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runOnce();
        assertEquals("", SessionStore.getToken());
    }

    @Test
    public void securityMessagesShowOnTablet() throws Exception {
        ErrorNotifier.getInstance().listeners.clear(); // as at a fresh start: no screen listens yet
        // The event is raised before any activity exists, yet its dialog shows once the app
        // launches, so the message is held until a screen can show it.
        ErrorNotifier.getInstance().onSecurityEvent(new IntValue(3));
        Host.runOnce();
        Start.launch();
        AlertDialog raisedBefore = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("HSS", shadowOf(raisedBefore).getTitle());
        assertEquals("Application data is corrupted. You may need to reinstall the app.", shadowOf(raisedBefore).getMessage());

        // With a screen running, a new event raises a fresh dialog at once, not the earlier one.
        ErrorNotifier.getInstance().onSecurityEvent(new IntValue(1));
        Host.runOnce();
        assertTrue(ShadowDialog.getLatestDialog() != raisedBefore);
        assertEquals("HSS", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }
}
