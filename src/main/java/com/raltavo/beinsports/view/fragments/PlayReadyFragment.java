/*
 * Plays a DRM-protected stream in a fragment. A repeating session check asks AuthDao whether the
 * user may watch. While the user is authorized and no request is in flight, it calls
 * requestPlayReady, which fetches the license, manifest and custom data through MediaDao and hands
 * them to startPlayer. startPlayer builds a MediaPlayerViewModel on the current surface holder,
 * and its prepared, error, completion and info listeners drive playback start, the on-screen
 * controller, buffering display and analytics events. Every field is static, so the lifecycle
 * methods, listeners and runnables share one player reference, one set of layouts and one check
 * loop, which onResume starts and onPause, onStop or closePlayer stop.
 */
package com.raltavo.beinsports.view.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.analytics.AnalyticsDao;
import com.raltavo.beinsports.analytics.Analytics_API;
import com.raltavo.beinsports.analytics.model.Content_metadata;
import com.raltavo.beinsports.analytics.model.Device;
import com.raltavo.beinsports.analytics.model.YouboraData;
import com.raltavo.beinsports.dao.AuthDao;
import com.raltavo.beinsports.dao.MediaDao;
import com.raltavo.beinsports.model.PlayerPlayReady;
import com.raltavo.beinsports.response.ErrorResponse;
import com.raltavo.beinsports.view.component.VideoControllerView;
import com.microsoft.playready2.AggregateException;
import com.microsoft.playready2.DrmException;
import com.microsoft.playready2.MediaException;
import com.renlelio.MediaPlayerViewModel;

import java.io.IOException;
import java.util.Calendar;

import unnamed.SessionStore;
import unnamed.AppUtils;
import unnamed.HostActivity;
import unnamed.DrmMediaPlayer;

/**
 * Reads and writes the static playerView, handler, messenger, youboraData and properties fields of
 * AnalyticsPlayer directly. It also acts as the touch listener for the video area and as the
 * listener for controller hide events.
 */
public class PlayReadyFragment extends AnalyticsPlayer implements View.OnTouchListener, VideoControllerView.ControllerListener {
    public static Runnable showErrorRunnable;

    static {
        // Posted to errorHandler by the player error listener when that listener could not show
        // its own dialog. It shows the stored errorMessage only when playerView is null and
        // lastErrorCode is nonzero. With a player present, or with code 0, it does nothing.
        PlayReadyFragment.showErrorRunnable = new Runnable() {
            public void run() {
                if(AnalyticsPlayer.playerView == null) {
                    if(PlayReadyFragment.lastErrorCode != 0) {
                        showError();
                    }

                    return;
                }
            }
        };
    }

    /**
     * The media whose credentials are fetched. It is set through setMediaId and passed unchanged
     * to MediaDao by requestPlayReady.
     */
    private static String mediaId;
    /**
     * True once the join time has been sent for the current playback, so onPrepared sends no
     * second join event and starts no second ping chain. onPause and the -38 error case clear it.
     */
    private static boolean joinReported;
    private static String chromecastTitle;
    static VideoControllerView controller;
    static SurfaceView surfaceView;
    static Context context;
    static RelativeLayout rootLayout;
    static RelativeLayout loadingLayout;
    static FrameLayout anchorView;
    static RelativeLayout bufferLayout;
    private static SurfaceHolder surfaceHolder;
    int timeoutMillis;
    SurfaceHolder.Callback surfaceCallback;
    /**
     * Starts true and is private and never reassigned here. mediaControl therefore always reports
     * a live stream, disables seeking and resumes by rebuilding the player.
     */
    private static boolean isLive;
    /**
     * This field and the two below hold the credential strings from MediaDao. onStop empties them,
     * and playback starts only when all three are non-empty.
     */
    private static String license;
    private static String manifest;
    private static String customData;
    /**
     * Text shown by error dialogs. The player error listener sets it and showError displays it.
     */
    private static String errorMessage;
    /**
     * Player error code saved when the error dialog could not be shown. 0 means none, and
     * showErrorRunnable ignores 0.
     */
    private static int lastErrorCode;
    private static boolean errorShown;

    /**
     * Set when a credentials request begins. The session check only issues a new request while
     * this is false. onPause and onStop clear it.
     */
    private static boolean requesting;
    private static int retryCount; // playback start retries already made after a failure
    public static Runnable sessionCheckRunnable;
    static VideoControllerView.MediaControl mediaControl;
    /**
     * Carries the session check loop: the first post, the delayed reposts and the removals of
     * sessionCheckRunnable all go through this handler, so removing its callbacks stops the loop.
     */
    static Handler sessionCheckHandler;
    static Handler errorHandler;

    public PlayReadyFragment() {
        this.timeoutMillis = 3000;
        this.surfaceCallback = new SurfaceHolder.Callback() {
            // Resizes the surface only while a player is playing. When the root layout's
            // visibility flags equal exactly 1024, the surface gets the window width; otherwise it
            // gets the full real display width.
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if(AnalyticsPlayer.playerView != null && AnalyticsPlayer.playerView.isPlaying() && PlayReadyFragment.surfaceView != null) {
                    if(PlayReadyFragment.isLowProfile()) {
                        PlayReadyFragment.setFullScreen(false);
                    }
                    else {
                        PlayReadyFragment.setFullScreen(true);
                    }
                }
            }

            public void surfaceCreated(SurfaceHolder holder) {
                // Stores the holder that the next startPlayer call passes to the new player. Until
                // this runs, or after the surface is destroyed, the holder is null.
                PlayReadyFragment.surfaceHolder = holder;
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player renders into this surface, so it is released before the holder is
                // cleared.
                if(AnalyticsPlayer.playerView != null) {
                    AnalyticsPlayer.playerView.release();
                }

                PlayReadyFragment.surfaceHolder = null;
            }
        };

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onStop() {
        super.onStop();

        // Stops both repeating loops, so no session check or ping runs after the fragment stops.
        PlayReadyFragment.sessionCheckHandler.removeCallbacks(PlayReadyFragment.sessionCheckRunnable);
        AnalyticsPlayer.handler.removeCallbacks(AnalyticsPlayer.pingRunnable);
        // Emptying the credentials and resetting both counters makes the next resume fetch fresh
        // credentials, with one retry available again.
        manifest = "";
        license = "";
        customData = "";
        requesting = false;
        retryCount = 0;
        bufferLayout.setVisibility(View.GONE);
    }

    /**
     * Asks MediaDao for the media's credentials and handles the reply on a new Messenger stored in
     * AnalyticsPlayer.messenger. A good reply with all three strings non-empty starts the player.
     * A start that fails gets exactly one retry, counted by retryCount. A failed request shows
     * either an unauthorized or a server error dialog, and the button of each dialog hides the
     * loading layout and calls closePlayer.
     */
    public static void requestPlayReady() {
        // This is set before the network check. When offline, the session check therefore issues
        // no new request until onPause or onStop resets the flag.
        requesting = true;
        // Offline, no request is sent at all. Only the network error dialog appears.
        if(!AppUtils.isNetworkAvailable(SessionStore.getActivity())) {
            AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.error), SessionStore.getFragment().getString(R.string.error_network), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(PlayReadyFragment.loadingLayout != null) {
                        PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                    }

                    closePlayer();
                }
            });
            return;
        }

        SessionStore.setReady(true);
        // A new Messenger is made for each request, so the reply reaches the handler built here.
        // Any exception inside that handler is caught and dropped.
        AnalyticsPlayer.messenger = new Messenger(new Handler() {
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    switch(msg.what) {
                        case MediaDao.MEDIA_PLAYREADY_OK: {
                            // The three strings replace the stored credentials. startPlayer and
                            // mediaControl.start read them from these static fields.
                            PlayerPlayReady playReady = (PlayerPlayReady) msg.obj;
                            license = playReady.getLicense();
                            manifest = playReady.getManifest();
                            customData = playReady.getCustomdata();
                            try {
                                // All three must be non-null and non-empty. For example, an empty
                                // custom data string shows the network error dialog instead of
                                // starting playback.
                                if(license != null && !license.equals("")
                                        && manifest != null && !manifest.equals("")
                                        && customData != null && !customData.equals("")) {
                                    startPlayer(manifest);
                                }
                                else {
                                    AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.menu_live), SessionStore.getFragment().getString(R.string.error_network), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(PlayReadyFragment.loadingLayout != null) {
                                                PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                                            }

                                            closePlayer();
                                        }
                                    });
                                }
                            }
                            catch(Exception e) {
                                e.getMessage();
                                // Retries once. With retryCount at 0, the count goes to 1 and
                                // startPlayer runs again. If that retry fails, the error is
                                // reported and the server error dialog appears. Any later failure
                                // before onStop resets the count goes straight to the server error
                                // dialog, and both dialogs appear only while this fragment is
                                // current.
                                if(license != null && !license.equals("")
                                        && manifest != null && !manifest.equals("")
                                        && customData != null && !customData.equals("")
                                        && retryCount == 0) {
                                    retryCount++;
                                    try {
                                        startPlayer(manifest);
                                    }
                                    catch(Exception retryError) {
                                        try {
                                            // The error code sent is the first failure's message
                                            // with spaces removed, so "No surface" is sent as
                                            // "NoSurface". A null message is sent as the text
                                            // "null".
                                            AnalyticsDao.getInstance().getYouboraError(AnalyticsPlayer.youboraData.getH(), PlayReadyFragment.context, AnalyticsPlayer.youboraData.getC(), manifest,
                                                    "golt", "true", AnalyticsPlayer.jsonWriter.writeValueAsString(AnalyticsPlayer.properties), SessionStore.getUuidUser(),
                                                    SessionStore.getActivity().getApplicationContext().getPackageName(), "0",
                                                    String.valueOf(AnalyticsPlayer.youboraData.getPt()),
                                                    "3.1.2_Android", "0", String.valueOf(e.getMessage()).replace(" ", ""), errorMessage);
                                        }
                                        catch(JsonProcessingException jsonError) {
                                            jsonError.printStackTrace();
                                        }
                                        if(SessionStore.getFragment() instanceof PlayReadyFragment) {
                                            AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.menu_live), SessionStore.getFragment().getString(R.string.error_server_died), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if(PlayReadyFragment.loadingLayout != null) {
                                                        PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                                                    }

                                                    closePlayer();
                                                }
                                            });
                                        }
                                    }
                                }
                                else if(SessionStore.getFragment() instanceof PlayReadyFragment) {
                                    AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.menu_live), SessionStore.getFragment().getString(R.string.error_server_died), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(PlayReadyFragment.loadingLayout != null) {
                                                PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                                            }

                                            closePlayer();
                                        }
                                    });
                                }
                            }
                            msg.obj.toString();
                            break;
                        }
                        case MediaDao.MEDIA_PLAYREADY_KO: {
                            // Codes 400, 403 and 503 show the unauthorized message. Any other
                            // code, such as 500, shows the server error message, and the break
                            // then leaves the switch before the second dialog.
                            if(SessionStore.getFragment() instanceof PlayReadyFragment) {
                                ErrorResponse response = SessionStore.getError();
                                if(response.getCode() != 400 && response.getCode() != 503
                                        && response.getCode() != 403) {
                                    AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.menu_live), SessionStore.getFragment().getString(R.string.error_server_died), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(PlayReadyFragment.loadingLayout != null) {
                                                PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                                            }

                                            closePlayer();
                                        }
                                    });
                                    break;
                                }
                                AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.menu_live), SessionStore.getFragment().getString(R.string.error_video_unhautoritzed), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(PlayReadyFragment.loadingLayout != null) {
                                            PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                                        }

                                        closePlayer();
                                    }
                                });
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                catch(Exception e) {
                }
            }
        });
        // The reply arrives later on the handler above, so requesting stays true after this
        // returns until onPause or onStop clears it.
        MediaDao.getInstance().getMediaPlayready(AnalyticsPlayer.messenger, SessionStore.getActivity(), mediaId);
    }

    /**
     * Registers the surface callback and posts the session check at once. That check's first good
     * reply calls requestPlayReady when no request is in flight, and this begins playback. The
     * loading layout stays visible until onPrepared hides it.
     */
    public void onResume() {
        super.onResume();
        surfaceView.getHolder().addCallback(surfaceCallback);
        PlayReadyFragment.sessionCheckHandler.post(PlayReadyFragment.sessionCheckRunnable);

        if (SessionStore.getFragment() instanceof PlayReadyFragment) {
            ((HostActivity)getActivity()).hideToolbar();
        }

        if(loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the player and sends a stop event whose value is the milliseconds since
     * lastPingTime. For example, a pause at 90 000 after a last ping at 60 000 sends "30000".
     * Clearing joinReported makes the next prepared player report a new join time.
     */
    public void onPause() {
        super.onPause();
        controller.hide();
        if(AnalyticsPlayer.playerView != null) {
        	AnalyticsPlayer.playerView.release();
        }
        ((HostActivity)getActivity()).getToolbar().setVisibility(View.VISIBLE);
        
        Calendar cal = Calendar.getInstance();
        if(AnalyticsPlayer.youboraData != null) {
        	AnalyticsDao.getInstance().getYouboraStop(AnalyticsPlayer.youboraData.getH(), context,
			AnalyticsPlayer.youboraData.getC(), String.valueOf(cal.getTimeInMillis() - AnalyticsPlayer.lastPingTime));
        }

       
        sessionCheckHandler.removeCallbacks(sessionCheckRunnable);
        AnalyticsPlayer.handler.removeCallbacks(AnalyticsPlayer.pingRunnable); 
        joinReported = false;
        // The player is released, so the check on resume asks for credentials again.
        requesting = false;
    }

    /**
     * Hides the loading layout and shows errorMessage using the static context, which must already
     * be set. The dialog's button closes the player.
     */
    public static void showError() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        AppUtils.showAlertDialog(context.getString(R.string.error), errorMessage, context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            closePlayer();
            }
        });
    }

    /**
     * An empty title is replaced by the default live string taken from the current fragment. The
     * title must not be null, since equals is called on it.
     */
    public static void setChromecastTitle(String title) {
        if(!title.equals("")) {
            PlayReadyFragment.chromecastTitle = title;
        }
        else {
            PlayReadyFragment.chromecastTitle = SessionStore.getFragment().getString(R.string.video_chormecast_live);
        }
    }

    @Override
    public void onControllerHidden() {
        PlayReadyFragment.hideSystemUi();
    }

    /**
     * Toggles the controller. If it is showing, the tap hides it and the system bars and uses the
     * full real width. Otherwise the controller shows for the default timeout and the surface
     * takes the window width. Returning false leaves the event unconsumed, so other handlers still
     * receive it.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if(PlayReadyFragment.controller.showing) {
            PlayReadyFragment.hideSystemUi();
            PlayReadyFragment.setFullScreen(true);
        }
        else {
            PlayReadyFragment.controller.show(VideoControllerView.DEFAULT_TIMEOUT);
            PlayReadyFragment.setFullScreen(false);
        }

        return false;
    }

    static {
        // Runs after the earlier static block, so showErrorRunnable already exists when these
        // defaults are set. onStop and onPause later reset some of the same fields.
        PlayReadyFragment.joinReported = false;
        PlayReadyFragment.isLive = true;
        PlayReadyFragment.chromecastTitle = "";
        PlayReadyFragment.license = "";
        PlayReadyFragment.manifest = "";
        PlayReadyFragment.customData = "";
        PlayReadyFragment.errorMessage = "";
        PlayReadyFragment.lastErrorCode = 0;
        PlayReadyFragment.errorShown = false;
        requesting = false;
        retryCount = 0;
        

        // Each run asks AuthDao to check the session. The reply reschedules the next check after
        // getRefreshTime() seconds, so a value of 30 gives a 30 000 ms delay. The loop ends when
        // nothing is reposted or when sessionCheckHandler's callbacks are removed.
        PlayReadyFragment.sessionCheckRunnable = new Runnable() {
            public void run() {
                // Each run builds a new Messenger so that the reply reaches this handler. Without
                // network, the handler shows the error dialog and posts nothing, which ends the
                // loop.
                Messenger auxMessenger = new Messenger(new Handler() {
                    public void handleMessage(Message msg) {
                        if(AppUtils.isNetworkAvailable(SessionStore.getActivity())) {
                            try {
                                switch(msg.what) {
                                    case AuthDao.CHECK_SESSION_OK: {
                                        // An authorized value of 0 stops a playing player and
                                        // shows the max-devices dialog, and the break skips the
                                        // repost, so the loop ends. That dialog's button logs out
                                        // and removes any pending check. A value of 1 with no
                                        // request in flight fetches credentials. Every path except
                                        // 0 reposts the check.
                                        if(SessionStore.getAuthorized() == 0) {
                                            ((HostActivity) SessionStore.getActivity()).getCastButton().setVisibility(View.GONE);
                                            if(AnalyticsPlayer.playerView != null && AnalyticsPlayer.playerView.isPlaying()) {
                                            	AnalyticsPlayer.playerView.release();
                                            }

                                            AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_video_max_devices), SessionStore.activity, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((HostActivity) SessionStore.getActivity()).goToHome();
                                                ((HostActivity) SessionStore.getActivity()).logout();
                                                ((HostActivity) SessionStore.getActivity()).resetSessionCheck();
                                                sessionCheckHandler.removeCallbacks(sessionCheckRunnable);
                                            }
                                        });
                                            break;
                                        }
                                        else if(SessionStore.getAuthorized() == 1 && requesting == false) {
                                            requestPlayReady();
                                        }

                                        PlayReadyFragment.sessionCheckHandler.postDelayed(sessionCheckRunnable, (long)(SessionStore.getRefreshTime() * 1000));
                                        break;
                                    }
                                    case AuthDao.CHECK_SESSION_KO: {
                                        // The KO branch reposts first, so the loop survives
                                        // errors. Only a 403 with authorized 0 shows the
                                        // max-devices dialog, whose button then removes the check
                                        // already posted.
                                        PlayReadyFragment.sessionCheckHandler.postDelayed(sessionCheckRunnable, (long)(SessionStore.getRefreshTime() * 1000));
                                        if(SessionStore.getError().getCode() == 403 && SessionStore.getAuthorized() == 0) {
                                            ((HostActivity) SessionStore.getActivity()).getCastButton().setVisibility(View.GONE);
                                            if(AnalyticsPlayer.playerView != null && AnalyticsPlayer.playerView.isPlaying()) {
                                            	AnalyticsPlayer.playerView.release();
                                            }

                                            AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_video_max_devices), SessionStore.activity, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((HostActivity) SessionStore.getActivity()).goToHome();
                                                ((HostActivity) SessionStore.getActivity()).logout();
                                                ((HostActivity) SessionStore.getActivity()).resetSessionCheck();
                                                sessionCheckHandler.removeCallbacks(sessionCheckRunnable);
                                            }
                                        });
                                        }

                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            catch(Exception e) {
                                // Any exception while handling the reply still reschedules the
                                // check, which keeps the loop alive. A check the reply already
                                // posted is replaced, so only one loop runs.
                                PlayReadyFragment.sessionCheckHandler.removeCallbacks(sessionCheckRunnable);
                                PlayReadyFragment.sessionCheckHandler.postDelayed(sessionCheckRunnable, (long)(SessionStore.getRefreshTime() * 1000));
                            }
                        } else {
                            AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.error), SessionStore.getFragment().getString(R.string.error_network), SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(PlayReadyFragment.loadingLayout != null) {
                                        PlayReadyFragment.loadingLayout.setVisibility(View.GONE);
                                    }

                                    closePlayer();
                                }
                            });
                        }
                    }
                });

            // Starts the asynchronous check. Its reply arrives on the handler of auxMessenger.
            AuthDao.getInstance().checkSession(auxMessenger, SessionStore.getActivity());
            }
        };

        // The controller calls this adapter for playback actions and state. Every method works on
        // the shared playerView, and for a live stream duration and position read 0 and seeking is
        // disabled.
        PlayReadyFragment.mediaControl = new VideoControllerView.MediaControl() {
            public boolean canSeek() {
                return !PlayReadyFragment.isLive;
            }

            public boolean isLiveStream() {
                return PlayReadyFragment.isLive;
            }

            @Override
            public void start() {
                // For a live stream, resuming releases the paused player and builds a new one
                // from the stored manifest instead of calling play().
                if(PlayReadyFragment.isLive && AnalyticsPlayer.playerView != null && !AnalyticsPlayer.playerView.isPlaying()) {
                    try {
                        AnalyticsPlayer.playerView.release();
                        startPlayer(PlayReadyFragment.manifest);
                    }
                    catch(IllegalStateException e) {
                        e.printStackTrace();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(AnalyticsPlayer.playerView != null && !AnalyticsPlayer.playerView.isPlaying()) {
                    try {
                        // A non-live resume plays the existing player. It then sets pingPending,
                        // which suppresses buffer underrun reports in the info listener, and sends
                        // a resume event. Removing the pending ping before posting leaves exactly
                        // one queued ping run.
                        AnalyticsPlayer.playerView.play();
                        
                        if(AnalyticsPlayer.youboraData != null) {
                        	AnalyticsPlayer.pingPending = true; 
                        	AnalyticsDao.getInstance().getYouboraResume(AnalyticsPlayer.youboraData.getH(), PlayReadyFragment.context,
                                    AnalyticsPlayer.youboraData.getC());
                        }
                        
                        AnalyticsPlayer.handler.removeCallbacks(AnalyticsPlayer.pingRunnable);
                        AnalyticsPlayer.handler.post(AnalyticsPlayer.pingRunnable);
                    }
                    catch(IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            public int getDuration() {
                // Returns 0 for a live stream or when there is no player. Otherwise it returns the
                // player's long value cast to int.
                return PlayReadyFragment.isLive || AnalyticsPlayer.playerView == null?0:(int)AnalyticsPlayer.playerView.getDuration();
            }

            public int getCurrentPosition() {
                return PlayReadyFragment.isLive || AnalyticsPlayer.playerView == null?0:(int)AnalyticsPlayer.playerView.getCurrentPosition();
            }

            // Returns false when there is no player or when the player throws
            // IllegalStateException.
            public boolean isPlaying() {
                if(AnalyticsPlayer.playerView != null) {
                    try {
                        return AnalyticsPlayer.playerView.isPlaying();
                    }
                    catch(IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                return false;
            }

            // Passes the position straight to the player. Every failure, including a null player,
            // is printed and then ignored.
            public void seekTo(int i) {
            
            try {
                AnalyticsPlayer.playerView.seek(i);
            }
            catch(IOException e1) {
                e1.printStackTrace();
            }
            catch(DrmException e1) {
                e1.printStackTrace();
            }
            catch(MediaException e1) {
                e1.printStackTrace();
            }
            catch(AggregateException e1) {
                e1.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

            // Pauses only a player that is playing, then sends a pause event if youboraData is
            // set. playerView must be non-null here.
            public void pause() {
                if(AnalyticsPlayer.playerView.isPlaying()) {
                	AnalyticsPlayer.playerView.pause();
                    if(AnalyticsPlayer.youboraData != null) {
                    	AnalyticsDao.getInstance().getYouboraPause(AnalyticsPlayer.youboraData.getH(), PlayReadyFragment.context,
                                AnalyticsPlayer.youboraData.getC());
                    }
                }
            }
        };
    }

    /**
     * Builds a new player from the stored license, custom data and current surfaceHolder, then
     * sends the Youbora start event. youboraData must be set first, through YouboraDataHandler. A
     * null value throws out of this method, and the callers catch that.
     */
    public static void startPlayer(final String mediaData) throws Exception {
        // The new player replaces playerView. mediaControl.start releases the previous player
        // before calling this. The listeners passed in order handle prepared, error, completion,
        // info and start events.
        AnalyticsPlayer.playerView = new MediaPlayerViewModel(SessionStore.activity, mediaData, PlayReadyFragment.license, PlayReadyFragment.customData, surfaceHolder, new DrmMediaPlayer.PreparedListener() {
            @Override
            public void onPrepared() {
            // Starts playback only while this fragment is current. Otherwise it removes the
            // fragment registered under this class's name as tag.
            if(SessionStore.getFragment() instanceof PlayReadyFragment) {
                AnalyticsPlayer.playerView.play();
                if(loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                PlayReadyFragment.hideSystemUi();
                PlayReadyFragment.controller.setMediaPlayer(mediaControl);
                PlayReadyFragment.controller.setAnchorView(anchorView);
                PlayReadyFragment.controller.setEnabled(true);
                PlayReadyFragment.controller.show(VideoControllerView.DEFAULT_TIMEOUT);
                // The join time is the delay from building the player to preparing it: built at 10
                // 000 ms and prepared at 12 500 ms sends "2500". startPosition becomes the prepare
                // time, from which the buffer report measures, and the ping chain starts once.
                if(!joinReported) {
                	joinReported = true;
                	Calendar cal = Calendar.getInstance();
                	AnalyticsPlayer.startPosition = cal.getTimeInMillis();
                	AnalyticsDao.getInstance().getYouboraJoinTime(AnalyticsPlayer.youboraData.getH(), PlayReadyFragment.context,
                			AnalyticsPlayer.youboraData.getC(), String.valueOf(cal.getTimeInMillis() - AnalyticsPlayer.lastPosition),"0");
                	AnalyticsPlayer.handler.post(AnalyticsPlayer.pingRunnable);
                }
            }
            else {
                Fragment fragment = ((HostActivity)SessionStore.getActivity()).getSupportFragmentManager().findFragmentByTag(PlayReadyFragment.class.getName());
                if(fragment != null) {
                    ((HostActivity)SessionStore.getActivity()).getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }
        }, new DrmMediaPlayer.PlayerErrorListener() {
			
			@Override
			public boolean onError(DrmMediaPlayer player, int what, int extra) {

            try {
                switch(what) {
                    // Code -38 clears joinReported, so the next prepared player reports a join
                    // time again. Every code then shows the server error dialog.
                    case -38: {
                    	joinReported = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                errorMessage = context.getString(R.string.error_server_died);
                AppUtils.showAlertDialog(SessionStore.getFragment().getString(R.string.menu_live), errorMessage, SessionStore.getActivity(), null);
            }
            catch(Exception e) {
                // When the dialog could not be shown, the code is stored, playerView is cleared
                // and showErrorRunnable is posted. That runnable then shows errorMessage, because
                // playerView is null, unless the code is 0.
                PlayReadyFragment.lastErrorCode = what;
                AnalyticsPlayer.playerView = null;
                PlayReadyFragment.errorHandler.post(PlayReadyFragment.showErrorRunnable);
            }
            
            if(player != null) {
            	// The player is stopped while it is playing, and released in any case. playerView
            	// is cleared whenever a player is passed in.
            	if(player.isPlaying()) {
                	player.stop();
                }
                player.release();
            	
            	AnalyticsPlayer.playerView = null;
            }
            
            try {
            	// The error event sends the code as text, for example "-38", along with the device
            	// id from AppUtils.
            	AnalyticsDao.getInstance().getYouboraError(AnalyticsPlayer.youboraData.getH(), PlayReadyFragment.context, AnalyticsPlayer.youboraData.getC(), mediaData,
                        "golt", "true", AnalyticsPlayer.jsonWriter.writeValueAsString(AnalyticsPlayer.properties), AppUtils.getDeviceId(SessionStore.getActivity()),
                        SessionStore.getActivity().getApplicationContext().getPackageName(), "0",
                        String.valueOf(AnalyticsPlayer.youboraData.getPt()),
                        "3.1.2_Android", "0", String.valueOf(what), errorMessage);		
                
            }
            catch(JsonProcessingException e) {
            	e.printStackTrace();
            }
            // Stops pings, since this playback has failed.
            AnalyticsPlayer.handler.removeCallbacks(AnalyticsPlayer.pingRunnable);
        	errorShown = true;
        
			return true;
			}
		}, new DrmMediaPlayer.CompleteListener(){

			@Override
			public void onComplete() {
			// On completion, playback leaves through closePlayer, which stops the session check
			// and returns to home.
			closePlayer();
			}
        	
        }, new DrmMediaPlayer.InfoListener() {
			
			@Override
			public boolean onInfo(int code) {
            Calendar actual = Calendar.getInstance();
            // Code 701 shows the buffer layout and records in elapsedTime when buffering began.
            // Code 702 hides the layout again.
            if(code == 701) {
                bufferLayout.setVisibility(View.VISIBLE);
               	elapsedTime = actual.getTimeInMillis();
            }

            if(code == 702) {
                bufferLayout.setVisibility(View.GONE);
                // Sends the seconds from join to the start of buffering and the milliseconds spent
                // buffering. With startPosition 100 000, buffering from 160 000 to 162 300 sends
                // "60" and "2300". The report is skipped while pingPending is true, and
                // elapsedTime is reset to 0 either way.
                if(!AnalyticsPlayer.pingPending) {
                	AnalyticsDao.getInstance().getYouboraBufferUnderrun(AnalyticsPlayer.youboraData.getH(), PlayReadyFragment.context, AnalyticsPlayer.youboraData.getC(),
                			String.valueOf((elapsedTime - AnalyticsPlayer.startPosition) / 1000), 
                			String.valueOf(actual.getTimeInMillis() - elapsedTime));
                }
               	elapsedTime = 0;
            }
            
			return false;
			}
		},
			new DrmMediaPlayer.StartListener() {
			
			@Override
			public void onStarted(DrmMediaPlayer player) {
			}
		});
        String title = SessionStore.getTitleYoubora();
        // Marks when the player was built. onPrepared subtracts this value to get the join time.
        AnalyticsPlayer.lastPosition = Calendar.getInstance().getTimeInMillis();
        
        try {
            // The metadata, device details and fixed fields go into the shared properties object,
            // which is serialized as JSON for the start event. Later error events serialize the
            // same object.
            Content_metadata contentMetadata = new Content_metadata();
            contentMetadata.setTitle(title);
            contentMetadata.setDuration("0");
            Device device = new Device();
            device.setFirmware(Build.VERSION.RELEASE);
            device.setType(Analytics_API.getDeviceType());
            device.setManufacturer(Build.MANUFACTURER);
            
            AnalyticsPlayer.properties.setFilename(mediaData);
        	AnalyticsPlayer.properties.setContent_metadata(contentMetadata);
        	AnalyticsPlayer.properties.setDevice(device);
        	AnalyticsPlayer.properties.setContent_id("");
        	AnalyticsPlayer.properties.setQuality("HD");
        	AnalyticsPlayer.properties.setTransaction_type("beIN");
            
        	AnalyticsDao.getInstance().getYouboraStart(AnalyticsPlayer.youboraData.getH(), SessionStore.getActivity(), AnalyticsPlayer.youboraData.getC(), mediaData,
                    "golt", "true", AnalyticsPlayer.jsonWriter.writeValueAsString(AnalyticsPlayer.properties), SessionStore.getUuidUser(),
                    SessionStore.getActivity().getApplicationContext().getPackageName(), "0",
                    String.valueOf(AnalyticsPlayer.youboraData.getPt()), "0");
            
        }
        catch(JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the controller, and hides the toolbar only when youboraEnabled is set and this
     * fragment is current. It then sets the root layout's flags to 1030 and resizes the surface to
     * the full real width. Without a root layout, only the first two steps run.
     */
    public static void hideSystemUi() {
        controller.hide();
        if (SessionStore.youboraEnabled && SessionStore.getFragment() instanceof PlayReadyFragment) {
            ((HostActivity)SessionStore.getActivity()).hideToolbar();
        }

        if (rootLayout != null) {
            rootLayout.setSystemUiVisibility(1030);
            PlayReadyFragment.setFullScreen(true);
        }
    }

    @SuppressLint(value = "NewApi")
	public static void setFullScreen(boolean full) {
        // Below API 16, the window width is used in both cases. Otherwise, full selects the real
        // display size from getRealSize, which includes system decoration areas, and not full
        // selects the window width.
        WindowManager wm = (WindowManager)PlayReadyFragment.context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT < 16 ) {
            AppUtils.resizeSurface(PlayReadyFragment.playerView,PlayReadyFragment.surfaceView,wm.getDefaultDisplay().getWidth());
        } else {
            Point realSize = new Point();
            wm.getDefaultDisplay().getRealSize(realSize);
            int kRealWidth = wm.getDefaultDisplay().getWidth();

            if(full) {
                AppUtils.resizeSurface(PlayReadyFragment.playerView,PlayReadyFragment.surfaceView,realSize.x);
            }
            else {
                AppUtils.resizeSurface(PlayReadyFragment.playerView,PlayReadyFragment.surfaceView,kRealWidth);
            }
        }
    }

    public static boolean isLowProfile() {
        // True only when the flags equal exactly 1024. Any other combination, such as the 1030
        // that hideSystemUi sets, gives false. rootLayout must be non-null.
        return PlayReadyFragment.rootLayout.getSystemUiVisibility() == 1024?true:false;
    }

    public static void setMediaId(String id) {
        PlayReadyFragment.mediaId = id;
    }

    /**
     * Stops the session check, then returns the host activity to home with the toolbar shown and
     * its title cleared.
     */
    public static void closePlayer() {
        PlayReadyFragment.sessionCheckHandler.removeCallbacks(PlayReadyFragment.sessionCheckRunnable);
        ((HostActivity)SessionStore.getActivity()).showToolbar();
        ((HostActivity)SessionStore.getActivity()).goToHome();
        ((HostActivity)SessionStore.getActivity()).setToolbarTitle("");
    }

    /**
     * Receives Youbora configuration for the player. A YOUBURA_DATA_OK message stores it in
     * AnalyticsPlayer.youboraData, which startPlayer and the analytics calls read.
     */
    static final class YouboraDataHandler extends Handler {
        final PlayReadyFragment fragment;

        YouboraDataHandler(PlayReadyFragment fragment) {
            super();
            this.fragment = fragment;
        }

        public void handleMessage(Message msg) {
            try {
                // A null message, any other message code or any exception leaves youboraData
                // unchanged.
                if(msg == null) {
                    return;
                }

                switch(msg.what) {
                    case Analytics_API.YOUBURA_DATA_OK: {
                    	// The object is cast without a check. A wrong type throws before the
                    	// assignment, the catch below swallows it, and youboraData keeps its
                    	// previous value.
                    	AnalyticsPlayer.youboraData = (YouboraData)msg.obj;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            catch(Exception e) {
            }
        }
    }
}
