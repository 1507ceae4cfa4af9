/*
 * Runs the phone screen: a toolbar and navigation drawer whose items map to numeric section codes,
 * which showFragment turns into a fragment placed in R.id.content or into an external link.
 * selectMenuItem keeps the checked drawer item in selectedMenuItem and sets currentSection before
 * calling showFragment, and the goTo methods all route through it. Login state is read from
 * SessionStore, where a non-empty token means logged in; setupScreen, playStream, the logout item
 * and the onResume session check all test it, and logout empties it. Playback goes to the cast
 * session, a PlayReady fragment, or HSSPlayerActivity under request 33, whose result codes can log
 * the user out or return home. ErrorNotifier messages are delivered while the activity is resumed,
 * and closing each one schedules a restart through the splash screen.
 */
package com.raltavo.beinsports.view.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.AuthDao;
import com.raltavo.beinsports.hssplayer.HSSPlayerActivity;
import com.raltavo.beinsports.model.Subcategories;
import com.raltavo.beinsports.view.fragments.BeinMaxFragment;
import com.raltavo.beinsports.view.fragments.ChannelListFragment_;
import com.raltavo.beinsports.view.fragments.GuideFragment_;
import com.raltavo.beinsports.view.fragments.HomeFragment;
import com.raltavo.beinsports.view.fragments.HomeFragment_;
import com.raltavo.beinsports.view.fragments.LegalAdviceFragment_;
import com.raltavo.beinsports.view.fragments.LoginFragment;
import com.raltavo.beinsports.view.fragments.LoginFragment_;
import com.raltavo.beinsports.view.fragments.PlayReadyFragment_;
import com.raltavo.beinsports.view.fragments.TeamFragment;
import com.raltavo.beinsports.view.fragments.VodsFragment;
import com.raltavo.beinsports.view.fragments.VodsListFragment;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ErrorNotifier;
import unnamed.HostActivity;
import unnamed.SessionStore;

public class MainActivity extends BaseActivityCast implements ErrorNotifier.MessageListener, HostActivity,
        TeamFragment.OnTeamInteractionListener, VodsFragment.OnSubcategorySelectedListener, VodsListFragment.OnVodListListener {
    Toolbar toolbar;
    TextView titleView;
    ImageView logoView;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    RelativeLayout toolbarContainer;

    public MediaRouteButton castButton;
    /**
     * Drawer item currently checked. selectMenuItem unchecks it before checking the next one, and
     * onBackPressed compares it with the home item to decide between going home and leaving the
     * activity.
     */
    private MenuItem selectedMenuItem;
    private ActionBarDrawerToggle drawerToggle;

    TextView versionText;

    /**
     * When true, onResume asks AuthDao to check the session. onActivityResult clears it when the
     * player returns, and onPause and resetSessionCheck set it again, so only the resume that
     * directly follows playback skips the check.
     */
    private boolean checkSessionOnResume = true;
    boolean sessionActive;
    /**
     * Section code passed to showFragment. It starts at 1 (home), so setupScreen opens home first.
     * The codes in use are 0 and 1, then 3 to 10; 2 has no case and falls to the home default.
     */
    int currentSection = 1;

    /**
     * Needs the view fields already bound, since it dereferences toolbar, navigationView,
     * castButton, toolbarContainer and versionText directly.
     */
    public void setupScreen() {

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        VideoCastManager.a(this);

        setSupportActionBar(toolbar);

        // Above API 19 both the toolbar and its container are pushed down by the status bar
        // height, so hideToolbar and showToolbar always toggle the two together.
        if (Build.VERSION.SDK_INT > 19) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(),
                    0, 0);
            toolbarContainer.setPadding(0, AppUtils.getStatusBarHeight(),
                    0, 0);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // The toggle is bound to the layout looked up here by R.id.mDrawerLayout, not to the
        // drawerLayout field that the navigation click and closeDrawers use.
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.mDrawerLayout);

        drawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Setting the actionbarToggle to drawer layout
        mDrawerLayout.setDrawerListener(drawerToggle);

        // syncState is called both here and in onPostCreate, so the indicator matches the drawer
        // after creation and after state restore.
        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        return selectMenuItem(menuItem);
                    }
                });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A token counts as logged in only when it is non-null and non-empty; logout writes "",
        // which this test reads as logged out. The cast button is only visible while logged in.
        if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {

            navigationView.getMenu().findItem(R.id.menu_logout).setVisible(true);
            navigationView.getMenu().findItem(R.id.menu_login).setVisible(false);
            castButton.setVisibility(View.VISIBLE);

        } else {

            navigationView.getMenu().findItem(R.id.menu_logout).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_login).setVisible(true);
            castButton.setVisibility(View.INVISIBLE);
        }

        // The notifications item, which selectMenuItem maps to section 10 (TeamFragment), is shown
        // only when SessionStore.isPush() is true.
        if(SessionStore.isPush()){
            navigationView.getMenu().findItem(R.id.menu_notifications).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.menu_notifications).setVisible(false);
        }

        // The VOD item is shown only when the stored player equals SessionStore.cytavexTag.
        // playStream makes the same comparison to choose launchPlayer over the PlayReady fragment.
        if(SessionStore.getPlayer().equals(SessionStore.cytavexTag)){
            navigationView.getMenu().findItem(R.id.menu_vod).setVisible(true);
        }else{
            navigationView.getMenu().findItem(R.id.menu_vod).setVisible(false);
        }

        // Home is checked and stored as selectedMenuItem before the first showFragment, so the
        // next selection has an item to uncheck.
        navigationView.getMenu().findItem(R.id.menu_home).setChecked(true);
        selectedMenuItem = navigationView.getMenu().findItem(R.id.menu_home);
        showFragment(currentSection);
        initCast(castButton);
        versionText.setText(getString(R.string.text_version) + " " + AppUtils.getAppVersionName());
    }

    /**
     * Codes 8 and 9 open a string-resource URL in an external viewer and log an analytics event,
     * leaving fragment null so no transaction runs. Every other code builds a fragment, and
     * unknown codes such as 2 get HomeFragment_. The drawer closes in every case.
     */
    private void showFragment(final int menuItem) {

        Fragment fragment = null;

        switch (menuItem) {

            case 0:
                fragment = new LoginFragment_();
                break;
            case 1:
                fragment = new HomeFragment_();
                break;
            case 3:
                fragment = new ChannelListFragment_();
                break;
            case 4:
                fragment = new GuideFragment_();
                break;
            case 5:
                fragment = new LegalAdviceFragment_();
                break;
            case 6:
                fragment = BeinMaxFragment.newInstance();
                break;
            case 7:
                fragment = VodsFragment.newInstance();
                break;
            case 8:
                Intent clientes = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_clientes)));
                startActivity(clientes);
                Bundle bundleC = new Bundle();
                bundleC.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_clientes_button");
                bundleC.putString(FirebaseAnalytics.Param.ITEM_NAME, "smartphone menu clientes");
                bundleC.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "menu_selection");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleC);
                break;
            case 9:
                Intent ayuda = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_ayuda)));
                startActivity(ayuda);
                Bundle bundleA = new Bundle();
                bundleA.putString(FirebaseAnalytics.Param.ITEM_ID, "menu_help_button");
                bundleA.putString(FirebaseAnalytics.Param.ITEM_NAME, "smartphone menu help");
                bundleA.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "menu_selection");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleA);
                break;
            case 10:
                fragment = TeamFragment.newInstance();
                break;
            default:
                fragment = new HomeFragment_();
                break;
        }

        if (null != fragment) {

            // Every section replaces R.id.content under the tag SessionStore.DETAIL_TAG, and the
            // analytics event is named after the fragment's simple class name, e.g. "smartphone
            // GuideFragment_".
            FragmentTransaction fragTrans = getFragmentManager().
                    beginTransaction().
                    replace(R.id.content, fragment, SessionStore.DETAIL_TAG);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, fragment.getClass().getSimpleName());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "smartphone " + fragment.getClass().getSimpleName());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "menu_selection");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            FragmentManager fmgn = getFragmentManager();

            // If SessionStore holds a fragment, it is detached in this same transaction and the
            // back stack is cleared with true. Otherwise the stack is cleared with false, and only
            // when it has entries. The commit comes after the clear.
            if (SessionStore.getFragment() != null) {
                fragTrans.detach(SessionStore.getFragment());
                clearBackStack(true);
            } else if (SessionStore.getFragment() == null && fmgn.getBackStackEntryCount() > 0) {
                clearBackStack(false);
            }
            fragTrans.commit();

        }
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * While the drawer indicator is enabled, the home button opens or closes the drawer through
     * the toggle. When it is disabled, the home button acts as back. All other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.

        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                handled = drawerToggle.onOptionsItemSelected(item);
            } else {
                onBackPressed();
                handled = true;
            }
        } else {
            switch (item.getItemId()) {

            }

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Moves the check mark to the chosen item, maps its id to a section code, and shows it.
     * Channels map to 3, more lives to 6, schedule to 4, VOD to 7, notifications to 10, clientes
     * to 8, ayuda to 9 and legal advice to 5. It always returns true, so the navigation view keeps
     * the item highlighted.
     */
    public boolean selectMenuItem(MenuItem menuItem) {

        if (selectedMenuItem != null) {
            selectedMenuItem.setChecked(false);
        }

        selectedMenuItem = menuItem;
        menuItem.setChecked(true);

        final int itemId = menuItem.getItemId();

        switch (itemId) {

            case R.id.menu_login:

                currentSection = 0;
                showFragment(currentSection);

                break;
            case R.id.menu_home:

                currentSection = 1;
                showFragment(currentSection);

                break;
            case R.id.menu_channels:

                currentSection = 3;
                showFragment(currentSection);

                break;
            case R.id.menu_more_lives:

                currentSection = 6;
                showFragment(currentSection);

                break;

            case R.id.menu_schedule:

                currentSection = 4;
                showFragment(currentSection);

                break;

            case R.id.menu_vod:

                currentSection = 7;
                showFragment(currentSection);

                break;
            case R.id.menu_notifications:

                currentSection = 10;
                showFragment(currentSection);

                break;

            case R.id.menu_clientes:

                currentSection = 8;
                showFragment(currentSection);

                break;

            case R.id.menu_ayuda:

                currentSection = 9;
                showFragment(currentSection);

                break;

            case R.id.menu_legal_advice:

                currentSection = 5;
                showFragment(currentSection);

                break;

            case R.id.menu_logout:

                // Logout asks for confirmation only when a token exists; otherwise nothing
                // happens. In both cases the logout item has already been checked above, whatever
                // the answer.
                if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // On Yes: the session is cleared, the screen returns to
                                    // section 1 (home), and the cast button is hidden, because
                                    // logout itself leaves the cast button alone.
                                    logout();
                                    currentSection = 1;
                                    showFragment(currentSection);
                                    castButton.setVisibility(View.INVISIBLE);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AppUtils.showTwoButtonDialog(
                            getString(R.string.atention),
                            getString(R.string.warning_logout),
                            this,
                            dialogClickListener,
                            getString(R.string.si),
                            getString(R.string.no));

                }

                break;

        }

        return true;

    }

    /**
     * Only swaps the login and logout items. The cast button and the content are left as they are.
     */
    @Override
    public void setLoggedInState() {
        navigationView.getMenu().findItem(R.id.menu_logout).setVisible(true);
        navigationView.getMenu().findItem(R.id.menu_login).setVisible(false);
    }

    /**
     * With back stack entries, one entry is popped. A LoginFragment first invalidates the options
     * menu, and a TeamFragment first sends its subscriptions. With an empty stack, any selected
     * section other than home goes home; on home, the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fmgr = getFragmentManager();

        if (fmgr.getBackStackEntryCount() > 0) {
            if(SessionStore.fragment instanceof LoginFragment){
                invalidateOptionsMenu();
            }else if(SessionStore.fragment instanceof TeamFragment){
                ((TeamFragment)SessionStore.fragment).sendSubscriptions();
            }
            fmgr.popBackStack();
        } else {
            if (!selectedMenuItem.equals(navigationView.getMenu().findItem(R.id.menu_home))) {
                goToHome();
            } else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Switches only when SessionStore holds a current fragment and it is not a HomeFragment. When
     * getFragment() is null, nothing happens and the selection stays as it was.
     */
    @Override
    public void goToHome() {

        if (SessionStore.getFragment() != null) {
            if (!(SessionStore.getFragment() instanceof HomeFragment)) {
                selectMenuItem(navigationView.getMenu().findItem(R.id.menu_home));
            }
        }
    }

    @Override
    public void goToChannels() {
        selectMenuItem(navigationView.getMenu().findItem(R.id.menu_channels));
    }

    @Override
    public void goToMoreLives() {
        selectMenuItem(navigationView.getMenu().findItem(R.id.menu_more_lives));
    }

    @Override
    public void goToSchedule() {
        selectMenuItem(navigationView.getMenu().findItem(R.id.menu_schedule));
    }

    /**
     * mediaId and streamId are stored in inherited fields for the cast path, with streamId as
     * pendingTitle. The checks then run in order: no network shows an alert, no token shows login,
     * and a connected cast calls startPlayback(title). Without cast, the player tag picks either
     * the PlayReady fragment or HSSPlayerActivity. Note that title is used only for cast; the
     * local players receive streamId as their title.
     */
    @Override
    public void playStream(String mediaId, String title, String streamId) {

        this.mediaId = mediaId;
        pendingTitle = streamId;

        if (AppUtils.isNetworkAvailable(this)) {
            if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {

                if (castConnected) {

                    startPlayback(title);

                } else {
                    if (!SessionStore.getPlayer().equals(SessionStore.cytavexTag)) {

                        PlayReadyFragment_ playReadyFragment = new PlayReadyFragment_();
                        // These setters are called on the class, not on the instance, and they run
                        // before replaceFragment adds the fragment.
                        PlayReadyFragment_.setMediaId(mediaId);
                        PlayReadyFragment_.setChromecastTitle(streamId);

                        replaceFragment(playReadyFragment);

                    } else {

                        launchPlayer(mediaId, streamId, false);

                    }
                }

            } else {
                showLogin();
            }

        } else {
            AppUtils.showAlertDialog(getString(R.string.atention), getString(R.string.error_network), this, null);
        }
    }

    /**
     * The vod flag decides the extra key: "vodurl" for manifests from playManifest and
     * "mediaContent" for live media ids. The title always goes under "streamId", and "vod" carries
     * the flag itself so the player can tell which key to read.
     */
    private void launchPlayer(String mediaId, String title, boolean vod) {
        Intent i = new Intent(this, HSSPlayerActivity.class);

        if(vod) {
            i.putExtra("vodurl", mediaId);
        } else {
            i.putExtra("mediaContent", mediaId);
        }

        i.putExtra("streamId", title);
        i.putExtra("vod", vod);
        // Request code 33 is handled in onActivityResult
        startActivityForResult(i, 33);
    }

    @Override
    public void showLogin() {
        replaceFragment(Fragment.instantiate(this, LoginFragment_.class.getName()));
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Emptying the token and user uuid is what every login check reads as logged out. The back
     * stack is cleared and the menu items swapped, but the shown content and the cast button are
     * left to callers: the logout dialog, onActivityResult, the LOGIN_KO handler and
     * onMaxDevicesReached.
     */
    @Override
    public void logout() {
        sessionActive = false;
        SessionStore.setToken("");
        SessionStore.setUuidUser("");
        invalidateOptionsMenu();
        clearBackStack(false);
        navigationView.getMenu().findItem(R.id.menu_logout).setVisible(false);
        navigationView.getMenu().findItem(R.id.menu_login).setVisible(true);
    }

    @Override
    public void onConfigurationChanged(Configuration config){

        super.onConfigurationChanged(config);

    }

    /**
     * An empty title shows the logo instead of text. titleText must be non-null, since equals is
     * called on it.
     */
    @Override
    public void setTitleText(String titleText) {
        if(titleText.equals("")) {
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.GONE);
        }
        titleView.setText(titleText);
    }

    @Override
    public android.support.v4.app.FragmentManager getSupportFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

    @Override
    public MediaRouteButton getCastButton() {
        return castButton;
    }

    @Override
    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
        toolbarContainer.setVisibility(View.GONE);
    }

    @Override
    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        toolbarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void noOp() {

    }

    /**
     * Re-arms the session check, so the next onResume calls AuthDao.checkSession again.
     */
    @Override
    public void resetSessionCheck() {
        checkSessionOnResume = true;
    }

    /**
     * Registers this activity with ErrorNotifier, keyed by itself, and flushes queued messages to
     * every listener. The listener map is copied once per message so listeners can change during
     * delivery. An exception from one listener is swallowed, so the others still receive the
     * message.
     */
    @Override
    public void onResume() {
        super.onResume();

        ErrorNotifier errorNotifier = ErrorNotifier.getInstance();
        errorNotifier.listeners.put(this, this);

        if (errorNotifier.pendingMessages.size() > 0) {
            for (String error : errorNotifier.pendingMessages) {
                // Deliver each pending message to every registered listener
                final ArrayList<ErrorNotifier.MessageListener> listeners =
                        new ArrayList<>(errorNotifier.listeners.values());
                for (ErrorNotifier.MessageListener entry : listeners) {
                    try {
                        entry.onMessage(error);
                    } catch (Exception ignored) { }
                }
            }

            errorNotifier.pendingMessages.clear();
        }

        // Set before the session check, because both the handler and the AuthDao calls read
        // SessionStore.getActivity().
        SessionStore.setActivity(this);

        if(checkSessionOnResume) {
            // Acts only on CHECK_SESSION_KO with a 403 error while the network is up. If
            // authorized is 0 and an email is stored, it re-logs in silently with the MD5 of the
            // stored password, and LOGIN_KO logs out and hides the cast button. Any other
            // authorized value shows a toast. All other codes are ignored, and exceptions are
            // swallowed.
            final Messenger handler = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    boolean hasNetwork = AppUtils.isNetworkAvailable(SessionStore.getActivity());

                    try {
                        if (hasNetwork) {

                            switch (msg.what) {
                                // session check failed
                                case AuthDao.CHECK_SESSION_KO:
                                    if (SessionStore.getError().getCode() == 403) {
                                        if (SessionStore.getAuthorized() == 0) {

                                            if (SessionStore.getEmail() != null && !SessionStore.getEmail().equals("")) {

                                                final Messenger loginMessenger = new Messenger(new Handler() {
                                                    @Override
                                                    public void handleMessage(Message message) {
                                                        try {
                                                            super.handleMessage(message);

                                                            switch (message.what) {
                                                                // silent re-login failed
                                                                case AuthDao.LOGIN_KO:

                                                                    logout();
                                                                    castButton.setVisibility(View.GONE);

                                                            }
                                                        } catch (Exception ex) {

                                                        }
                                                    }
                                                });

                                                AuthDao.getInstance().login(
                                                        loginMessenger,
                                                        SessionStore.getActivity(),
                                                        SessionStore.getEmail(),
                                                        AppUtils.md5(SessionStore.getPassword()));

                                            }

                                        } else {
                                            Toast.makeText(MainActivity.this, "SessionKO", Toast.LENGTH_SHORT).show();
                                        }
                                    }


                                    break;
                            }

                        }
                    } catch (Exception ex) {

                    }


                }
            });

            // The server check and its analytics event run only with a non-empty token, so a
            // logged-out resume does nothing here.
            if (SessionStore.getToken() != null && !SessionStore.getToken().equals("")) {

                AuthDao.getInstance().checkSession(handler, SessionStore.getActivity());

                Bundle bData = new Bundle();
                bData.putString("action", "/auth/check");
                bData.putString("label", "checkSession");
                firebaseAnalytics.logEvent("ws_checkSession", bData);
            }
        }

    }

    /**
     * Unregisters from ErrorNotifier and re-arms the session check, so a check skipped after
     * playback happens on the following resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        ErrorNotifier errorNotifier = ErrorNotifier.getInstance();
        errorNotifier.listeners.remove(this);

        checkSessionOnResume = true;
    }



    /**
     * This runs before the onResume that follows the player, so clearing the flag makes that
     * resume skip the session check. RESULT_OK shows the loader when AppUtils.hasPastPlayRun() is
     * true. 34 restores the toolbar, logs out and shows login. 35 goes home.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the HSS player started in launchPlayer
        if (requestCode == 33) {

            checkSessionOnResume = false;

            switch(resultCode) {
                case RESULT_OK: {
                    if (AppUtils.hasPastPlayRun()) {
                        AppUtils.showLoader(this);
                    }
                } break;
                // player asks to close the session
                case 34: {

                    showToolbar();
                    logout();
                    castButton.setVisibility(View.GONE);
                    showLogin();

                } break;
                // player asks to go back home
                case 35: {

                    goToHome();

                } break;
            }
        }
    }

    // Message 133 restarts the app from the splash screen
    private Handler splashHandler = new Handler() {

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            // Only message 133 does anything: it starts SplashActivity_ with a fade, and this
            // activity is not finished here.
            switch (message.what) {
                case 133: {
                    Intent i = new Intent(MainActivity.this, SplashActivity_.class);
                    startActivity(i);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }
    };

    /**
     * Pending restarts are dropped before each dialog, and OK or cancel schedules a new one 2000
     * ms later. Example: dialog A is closed at t=0 with a restart due at t=2000; message B arrives
     * at t=1000, cancels that restart and shows; the splash opens only 2000 ms after B is closed.
     * The dialog is set non-cancelable.
     */
    @Override
    public void onMessage(String error) {

        splashHandler.removeMessages(133);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("HSS")
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        splashHandler.sendEmptyMessageDelayed(133, 2000);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        splashHandler.sendEmptyMessageDelayed(133, 2000);
                    }
                }).setCancelable(false);
        dialog.create().show();

    }

    /**
     * Unlike showFragment, this pushes the list onto the back stack under its class name, so back
     * or onListBackPressed returns to the VOD categories. The new list is also stored in the
     * inherited currentFragment. The commit allows state loss.
     */
    @Override
    public void onSubcategorySelected(Subcategories subcat) {

        VodsListFragment frag = VodsListFragment.newInstance(subcat);
        currentFragment = frag;

        FragmentTransaction fragTrans = getFragmentManager().
                beginTransaction().
                replace(R.id.content, frag);

        fragTrans.addToBackStack(frag.getClass().toString());
        fragTrans.commitAllowingStateLoss();
    }

    @Override
    public void setToolbarTitle(String s) {
        setTitleText(s);
    }

    /**
     * Pops exactly one entry, normally the list pushed by onSubcategorySelected.
     */
    @Override
    public void onListBackPressed() {
        getFragmentManager().popBackStack();
    }

    /**
     * Clears the session and then shows the login fragment; the cast button is left unchanged.
     */
    @Override
    public void onMaxDevicesReached() {
        logout();
        showLogin();
    }

    /**
     * Always starts the HSS player in VOD mode, without the network, token or cast checks that
     * playStream runs.
     */
    @Override
    public void playManifest(String manifest, String title) {
        launchPlayer(manifest, title, true);
    }
}
