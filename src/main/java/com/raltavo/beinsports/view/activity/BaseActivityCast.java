/*
 * Adds Chromecast playback to an activity. initCast attaches the shared cast manager to a route
 * button and registers a listener that keeps castConnected current, and the lifecycle and key
 * overrides pass through to that manager. startPlayback does one of two things. If the same title
 * is already on the receiver, it reopens the cast controller. Otherwise it asks MediaDao for
 * playready data, and when the Messenger handler receives the answer it builds a live MediaInfo
 * and hands it to the cast manager. The title, license, manifest and castActive are static and
 * shared by all instances; initCast must run before onResume, onPause, key events or
 * startPlayback, which use castManager without a null check.
 */
package com.raltavo.beinsports.view.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.view.KeyEvent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.MediaDao;
import com.raltavo.beinsports.model.PlayerPlayReady;
import com.raltavo.beinsports.response.ErrorResponse;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.HostActivity;
import unnamed.SessionStore;

// Base class per a les activities amb suport de reproducció al chromecast
public class BaseActivityCast extends AppCompatActivity {

    /**
     * Assigned only in initCast and null until then; onDestroy is the only method here that checks
     * for that.
     */
    public VideoCastManager castManager;
    public Fragment currentFragment;
    /**
     * Never assigned in this class, so a subclass must set it before startPlayback reaches its
     * analytics step.
     */
    public FirebaseAnalytics firebaseAnalytics;

    /**
     * Registered with the cast manager in initCast, then unregistered and cleared in onDestroy.
     */
    private VideoCastConsumerImpl castConsumer;

    private static String defaultText = "";
    /**
     * Set at startup by initCast and afterwards only by the listener callbacks.
     */
    public boolean castConnected = false;

    /**
     * Id passed to MediaDao by startPlayback, so it must be set before playback is requested.
     */
    public String mediaId = "";
    static String drmLicense = "";
    /**
     * Static, so the last non-empty title given to startPlayback survives across activity
     * instances.
     */
    static String mediaTitle = "";
    static String manifestUrl = "";
    static String customData = "";
    public String pendingTitle = "";
    /**
     * True once startPlayback finds a network; false when it finds none, or when initCast sees an
     * existing session in cast mode 1.
     */
    public static boolean castActive = false;
    /**
     * Wraps the handler that receives the playready answer and is replaced on every new request.
     */
    private Messenger messenger;

    /**
     * MediaInfo built from the most recent successful playready answer.
     */
    MediaInfo mediaInfo;

    @Override
    public void onResume() {
        // Runs on every resume and throws if initCast has not set castManager yet.
        castManager.d();
        super.onResume();
    }

    @Override
    public void onPause() {
        castManager.e();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The check lets an activity that never ran initCast still finish, and dropping the
        // anonymous listener releases its hidden reference to this activity.
        if (castManager != null) {
            castManager.b(castConsumer);
            castConsumer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

        // The cast manager sees the key first, with 0.05 as its second argument; normal dispatch
        // runs only when that call returns false.
        if (castManager.a(event, 0.05) || super.dispatchKeyEvent(event)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Reemplaça el fragment actual per un de nou.
     *
     * @param fragment el nou fragment.
     */
    public final void replaceFragment(Fragment fragment) {
        // Passing true also clears the fragment saved in SessionStore before the new fragment is
        // committed.
        clearBackStack(true);
        currentFragment = fragment;
        // Committing with allowed state loss avoids the exception a plain commit throws after the
        // activity state has been saved.
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * Purga la pila de transacions de fragments.
     *
     * @param removeCurrentFragmentReference cert, si vols retornar a la primera instància sense cap fragment; false si vols mantenir la instància només.
     */
    public final void clearBackStack(boolean removeCurrentFragmentReference) {
        final FragmentManager fragmentManager = getFragmentManager();
        // popBackStack only queues a pop, so the count read in the loop condition does not fall
        // while looping and one pop is queued per entry: three entries queue three pops.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        if (removeCurrentFragmentReference) {
            SessionStore.setFragment(null);
        }
    }

    protected final void initCast(MediaRouteButton mediaRouteButton) {

        // Every later cast call in this class goes through this single field.
        castManager = VideoCastManager.x();

        castManager.a(mediaRouteButton);

        // Callbacks d and f mark the connection as up; e, b and both a variants mark it as down,
        // and c leaves the flag unchanged.
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public final void d() {
                castConnected = true;
            }

            @Override
            public final void c() {
            }

            @Override
            public final void e() {
                castConnected = false;
            }

            @Override
            public final void b() {
                castConnected = false;
            }

            @Override
            public final void f() {
                castConnected = true;
            }

            @Override
            public final void a(int statusCode, int errorCode) {
                castConnected = false;
            }

            @Override
            public final void a() {
                castConnected = false;
            }

        };

        // Registering right after creation ensures connection changes from now on update
        // castConnected.
        castManager.a(castConsumer);

        try {
            // C() is only asked when cast mode is 1. A live session found in that mode counts as
            // connected and clears castActive; every other case starts as disconnected.
            if (SessionStore.getCastMode() == 1 && castManager.C()) {
                castConnected = true;
                castActive = false;
            } else {
                castConnected = false;
            }

        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

    }

    public final void startPlayback(String title) {

        // An empty title keeps the earlier static title. Calling startPlayback("") after
        // startPlayback("X") therefore still works on "X".
        if (!title.equals(""))
            mediaTitle = title;

        if (AppUtils.isNetworkAvailable(this)) {
            castActive = true;
            try {
                String remoteMediaTitle = "";


                // The remote title is read only while C() holds; if reading it throws, it stays
                // empty, the comparison below fails and a fresh load follows.
                if (castManager.C()) {
                    try {
                        remoteMediaTitle = castManager.E().e.a("com.google.android.gms.cast.metadata.TITLE");
                    } catch (TransientNetworkDisconnectionException e) {
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    }
                }

                // All three must match to reuse what is playing. Stored id "X", current title "X"
                // and remote title "X" open the controller; a remote "Y" reloads.
                if ((castManager.C()) && (SessionStore.getChromecastStreamId().equals(mediaTitle)) && (mediaTitle.equals(remoteMediaTitle))) {

                    // El mateix contingut ja es reprodueix al chromecast: s'obre el controlador

                    boolean isTablet = SessionStore.isYouboraEnabled();
                    // The target activity class comes from castManager.D, and the media extra is
                    // built from the manager's current media by Utils.a.
                    Intent intent = new Intent(this, castManager.D);
                    intent.putExtra("media", Utils.a(castManager.E()));
                    intent.putExtra("isTablet", isTablet);

                    startActivity(intent);

                } else {

                    // This second check uses the activity stored in SessionStore, which may differ
                    // from this one.
                    if (AppUtils.isNetworkAvailable(SessionStore.getActivity())) {

                        Bundle options = new Bundle();
                        options.putString("action", "/media");
                        options.putString("label", "mediaCrhomecast");
                        firebaseAnalytics.logEvent("ws_media_chromecast", options);

                        // A no-argument Handler binds to the calling thread's looper, so
                        // startPlayback must run on a thread that has one, such as the UI thread.
                        messenger = new Messenger(new Handler() {
                            @Override
                            public final void handleMessage(Message msg) {
                                try {
                                    super.handleMessage(msg);
                                    switch (msg.what) {
                                        // On success, the license, manifest and custom data are
                                        // saved in the static fields before the MediaInfo is built
                                        // from them.
                                        case MediaDao.MEDIA_PLAYREADY_OK:
                                            PlayerPlayReady player = (PlayerPlayReady) msg.obj;
                                            // We prepare data
                                            drmLicense = player.getLicense();
                                            manifestUrl = player.getManifest();
                                            customData = player.getCustomdata();

                                            String manifest = manifestUrl;
                                            String title = mediaTitle;

                                            MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                                            metaData.a("com.google.android.gms.cast.metadata.TITLE", title);
                                            metaData.a(new WebImage(Uri.parse(getString(R.string.video_chormecast_background_image_small))));
                                            metaData.a(new WebImage(Uri.parse(getString(R.string.video_chormecast_background_image_big))));
                                            metaData.a("idAsset", SessionStore.getTitleYoubora());
                                            metaData.a("isLive", "true");
                                            metaData.a("npawtitle", SessionStore.getTitleYoubora());
                                            metaData.a("duid", AppUtils.getDeviceId(SessionStore.getApplication()));
                                            AppUtils.getDeviceId(SessionStore.getApplication());

                                            ArrayList<MediaTrack> tracks = new ArrayList<>();
                                            JSONObject playreadyOptions;

                                            // HLS is the default type, and SessionStore.isReady()
                                            // switches it to playready.
                                            String type = "video/m3u8";
                                            if (SessionStore.isReady()) {
                                                type = "video/playready";
                                            }

                                            playreadyOptions = new JSONObject();
                                            try {
                                                // The session token is appended as a query
                                                // parameter: license "L" with token "T" gives
                                                // "L?token=T".
                                                playreadyOptions.put("licenseUrl", drmLicense + "?token=" + SessionStore.getToken());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // The stream is declared live and sent with an empty
                                            // track list.
                                            mediaInfo = new MediaInfo.Builder(manifest).a(MediaInfo.STREAM_TYPE_LIVE).a(type).a(metaData).a(playreadyOptions).a(tracks).a();
                                            castManager.a(SessionStore.getActivity(), mediaInfo, SessionStore.isYouboraEnabled());
                                            // Recording the title lets a later call with the same
                                            // title and a matching remote title open the
                                            // controller instead of reloading.
                                            SessionStore.setChromecastStreamId(mediaTitle);

                                            msg.obj.toString();

                                            break;
                                        case MediaDao.MEDIA_PLAYREADY_KO:
                                            ErrorResponse error = SessionStore.getError();
                                            int code = error.getCode();
                                            // 400 and 503 both show the unauthorized message.
                                            if (code == 400 || code == 503) {
                                                AppUtils.showAlertDialog(getString(R.string.menu_live), getString(R.string.error_video_unhautoritzed), BaseActivityCast.this, null);
                                            } else if (SessionStore.getError().getCode() == 403) {
                                                // A 403 shows the device-limit dialog only in cast
                                                // mode 0; its button logs out and goes home, and in
                                                // any other mode nothing is shown.
                                                if (SessionStore.getCastMode() == 0)
                                                    AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_video_max_devices), SessionStore.activity, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((HostActivity) SessionStore.getActivity()).logout();
                                                            ((HostActivity) SessionStore.getActivity()).goToHome();

                                                        }
                                                    });
                                            } else {
                                                // Every other error code shows the generic server
                                                // error.
                                                AppUtils.showAlertDialog(getString(R.string.menu_live), getString(R.string.error_server_died), BaseActivityCast.this, null);

                                            }

                                            break;
                                    }

                                } catch (Exception e) {
                                }
                            }
                        });

                        // The answer arrives later through the messenger as MEDIA_PLAYREADY_OK or
                        // MEDIA_PLAYREADY_KO.
                        MediaDao.getInstance().getMediaPlayready(messenger, this, mediaId);

                    } else {
                        // With no network at this point, the dialog is shown on the session
                        // activity, and its button sends the host home.
                        AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.error), SessionStore.getApplication().getString(R.string.error_network), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((HostActivity) SessionStore.getActivity()).goToHome();
                            }
                        });
                    }


                }
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }

        } else {
            ((HostActivity) SessionStore.getActivity()).goToHome();
            // Without a network, the host is sent home first, then castActive is cleared so no
            // cast is treated as under way.
            castActive = false;
        }
    }
}
