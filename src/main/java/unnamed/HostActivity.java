/*
 * Lets fragments move between the main sections, start live playback, handle login, logout and the
 * session check, and drive the toolbar, its title and the cast button without depending on the
 * concrete activity. Both a compat getter and a plain getter for the support FragmentManager are
 * declared.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;

/**
 * What the fragments ask of the main screen they are shown in, phone or tablet.
 */
public interface HostActivity {

    void goToHome();

    void goToChannels();

    void goToMoreLives();

    void goToSchedule();

    /** Plays a live media: on the cast device when one is connected, else in the player. */
    void playStream(String mediaId, String title, String streamId);

    void showLogin();

    void logout();

    Toolbar getToolbar();

    MediaRouteButton getCastButton();

    void setTitleText(String title);

    void setToolbarTitle(String title);

    /** Hides the screen's bars for full-screen play. */
    void hideToolbar();

    void showToolbar();

    void noOp();

    void setLoggedInState();

    void resetSessionCheck();

    FragmentManager getSupportFragmentManagerCompat();

    FragmentManager getSupportFragmentManager();
}
