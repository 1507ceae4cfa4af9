/*
 * Helpers that act as a user on the main activity: each one chooses a drawer item or fills and
 * taps views, then runs Host so the work the action caused is done before the screen is read.
 * loggedIn chains Start.launch with login, and playChannel builds on open. All of them act on the
 * activity Start keeps and need ApiServer running.
 */
package com.raltavo.beinsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavo.beinsports.view.fragments.HomeFragment_;

/**
 * What a user does on the phone's main screen.
 */
public final class User {

    private User() {
    }

    /**
     * The screen shown is the fragment in the R.id.content container; before any fragment is added
     * there, this is null.
     */
    public static Fragment content(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Chooses a drawer item; gives the screen it shows. */
    public static Fragment open(Activity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.mNavigationView)).getMenu().performIdentifierAction(item, 0);
        // One Host pass runs the main-looper work the menu action queued, such as showing the new
        // screen, before content is read. Slower work is not waited for here.
        Host.runOnce();
        return content(main);
    }

    /** Logs in through the login screen, remembering the credentials. */
    public static void login(Activity main, String email, String password) throws Exception {
        Fragment login = open(main, R.id.menu_login);
        ((EditText) login.getView().findViewById(R.id.et_username)).setText(email);
        ((EditText) login.getView().findViewById(R.id.et_pwd)).setText(password);
        ((CheckBox) login.getView().findViewById(R.id.checkBox_remember)).setChecked(true);
        login.getView().findViewById(R.id.bt_accept).performClick();
        // The home screen appears only after the login reply has been handled; if it never
        // appears, runUntil fails the test after ten seconds.
        Host.runUntil(() -> content(main) instanceof HomeFragment_);
    }

    /** Each view of the login form shows whole once scrolled to: fields, remember-me, recovery link, button. */
    public static void seesTheWholeLoginForm(Fragment login) throws Exception {
        for (int id : new int[] { R.id.et_username, R.id.et_pwd, R.id.checkBox_remember, R.id.recovery_pwd, R.id.bt_accept }) {
            TextView view = (TextView) login.getView().findViewById(id);
            // Asking for the view's whole rectangle with immediate set to true makes the parents
            // scroll at once, so the check after one pass sees the scrolled position.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            Host.runOnce();
            Rect shown = new Rect();
            assertTrue(view.getGlobalVisibleRect(shown));
            assertTrue(view.getHeight() >= view.getLineHeight());
            // The visible part must equal the full height, so a view cut off at an edge fails even
            // when partly shown. The line-height check catches a view squeezed below one line of
            // text.
            assertEquals(view.getHeight(), shown.height());
        }
    }

    /** Starts the app and logs in as the stand-in server's first account. */
    public static Activity loggedIn() throws Exception {
        Activity main = Start.launch();
        login(main, "ana@example.com", "ana-pass-1");
        return main;
    }

    /** Taps the first channel of the channel list. */
    public static void playChannel(Activity main) throws Exception {
        ListView list = (ListView) open(main, R.id.menu_channels).getView().findViewById(R.id.lv_ChannelList);
        // The list fills after the reply arrives, so the tap waits until it holds three rows, the
        // channel count ApiServer gives.
        Host.runUntil(() -> list.getCount() == 3);
        // The row view for position 0 comes from the adapter and is passed with id 0, which fires
        // the list's item-click listener the way a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }
}
