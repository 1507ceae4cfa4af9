/*
 * Full-screen landscape player for a VOD or live stream, gated by repeated session checks. Each
 * resume posts a session check, and its reply either closes the screen when the account is not
 * authorized, starts playback, or schedules the next check after the refresh interval. VOD plays
 * the URL passed in, while live first requests the license, manifest and custom data over a second
 * Messenger, then starts. startPlayer builds the analytics plugin and a one-item playlist for the
 * player view, and the view's state, bitrate and error callbacks feed that plugin. Pausing,
 * closing, completing, back or an error dialog end the activity with a result code.
 */
package com.raltavo.beinsports.hssplayer;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytavex.player.LgyPlayer;
import com.raltavo.beinsports.BeinSportsApplication;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.AuthDao;
import com.raltavo.beinsports.dao.MediaDao;
import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;
import com.raltavo.beinsports.hssplayer.youburaPlugin.YBPlugin;
import com.raltavo.beinsports.model.PlayerHls;
import com.raltavo.beinsports.model.PlayerPlayReady;
import com.raltavo.beinsports.response.ErrorResponse;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.Callbacks;
import unnamed.SelectionManager;
import unnamed.PlaylistItem;
import unnamed.SessionStore;

public class HSSPlayerActivity extends FragmentActivity implements Callbacks.Callback, Callbacks.EnumListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, LgyPlayer.AdaptiveStreamingListener {

    /**
     * Static, like vodUrl, license, customData and retryCount, so its value is shared by every
     * instance in the process and outlives a single activity. It names the content sent with the
     * live media request.
     */
    static String mediaContent;
    /**
     * Receives the live media reply; each live start replaces it with a new Messenger.
     */
    public static Messenger messenger;
    FirebaseAnalytics analytics;
    String streamId;

    /**
     * Queue for sessionRunnable and its dialog callbacks. It is static and replaced with a new
     * Handler in every onCreate, so the newest instance's handler takes later posts.
     */
    private static Handler sharedHandler;
    HashMap<String, String> params = new HashMap<String, String>();
    /**
     * 24 hours in milliseconds (86,400,000).
     */
    long dvrWindowMs = 86400000;
    long startPosition = 0;
    HSSPlayerView playerView = null;
    static String vodUrl = null;
    static String license = null;
    static String customData = null;
    /**
     * Counts retries of startPlayer after an exception in the live path. Only this class
     * increments it, and being static the count carries over to later instances in the process.
     */
    static int retryCount = 0;
    boolean isVod = false;
    Handler handler = new Handler();
    /**
     * Stays null until startPlayer runs; sessionRunnable treats null as "playback not started
     * yet".
     */
    YBPlugin youboraPlugin = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // license and customData are not saved in the bundle; being static, they survive only
        // while the process does.
        outState.putString("mediaContent", mediaContent);
        outState.putString("streamId", streamId);
        outState.putString("vodurl", vodUrl);
        outState.putBoolean("vod", isVod);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialogs and network checks below all take SessionStore.getActivity as their context,
        // so this must be set first.
        SessionStore.setActivity(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // Before API 11 the window goes full-screen through this flag; keep-screen-on and sensor
        // landscape apply on every version.
        if(Build.VERSION.SDK_INT < 11) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // First launch reads the intent extras, while recreation reads the saved bundle, which
        // holds the same four keys that onSaveInstanceState writes.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                mediaContent = extras.getString("mediaContent");
                streamId = extras.getString("streamId");
                // vodurl is read as a Serializable and cast, so the extra must be a String or
                // absent.
                vodUrl = (String) extras.getSerializable("vodurl");
                isVod = extras.getBoolean("vod");
            }
        }
        else {
            mediaContent = savedInstanceState.getString("mediaContent");
            streamId = savedInstanceState.getString("streamId");
            vodUrl = (String) savedInstanceState.getSerializable("vodurl");
            isVod = savedInstanceState.getBoolean("vod");
        }
        setContentView(R.layout.player);


        playerView = (HSSPlayerView) this.findViewById(R.id.mPlayerView);
        // Hands the view the object returned by onRetainCustomNonConfigurationInstance in the
        // previous instance, or null on first launch, before initPlayer runs.
        playerView.setRetainedNonInstanceStateObject(getLastCustomNonConfigurationInstance());

        playerView.setViewVisibility(playerView.overlayView, View.GONE);
        playerView.setOnCompletionListener(this);
        playerView.showControls = false;
        if (playerView.controlsView != null) {
            playerView.controlsView.setVisibility(View.GONE);
        }
        playerView.initPlayer();
        playerView.setOnErrorListener(this);
        playerView.setAdaptiveStreamingListener(this);
        playerView.setOnCloseEventListener(this);
        playerView.setOnStateChangedListener(this);
        // Options are set after initPlayer and before startPlayer begins playback.
        playerView.setOption("connect_timeout", "10000");

        if (isVod) {
            playerView.setOption("start_low_profile", "1");

        } else {
            playerView.setOption("no_hardware", "0");
        }

        // VOD shows the seek bar, duration, elapsed time and seek controls; live hides all four.
        if (isVod) {
            playerView.setViewVisibility(playerView.seekBar, View.VISIBLE);
            playerView.setViewVisibility(playerView.durationView, View.VISIBLE);
            playerView.setViewVisibility(playerView.elapsedTimeView, View.VISIBLE);
            playerView.setViewVisibility(playerView.seekControls, View.VISIBLE);
        } else {
            playerView.setViewVisibility(playerView.seekBar, View.GONE);
            playerView.setViewVisibility(playerView.durationView, View.GONE);
            playerView.setViewVisibility(playerView.elapsedTimeView, View.GONE);
            playerView.setViewVisibility(playerView.seekControls, View.GONE);
        }

        // Both handlers are created here on the main thread. sessionRunnable and its dialogs post
        // to sharedHandler, and the hash overlay uses handler.
        sharedHandler = new Handler();
        handler = new Handler();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a session check at once on every resume; the reply decides whether playback
        // starts.
        sharedHandler.post(sessionRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback, cancels both timers, stops the plugin and finishes with RESULT_OK, so
        // the player does not go on in the background and coming back means a new launch.
        playerView.stopPlayback();
        sharedHandler.removeCallbacks(sessionRunnable);
        handler.removeCallbacks(hashRunnable);
        if (youboraPlugin != null)
            youboraPlugin.stop();
        setResult(RESULT_OK);
        finish();
    }

    private boolean hashToggle = false;
    // Alternately shows and hides the session hash over the video.
    Runnable hashRunnable = new Runnable() {
        @Override
        public void run() {

            // hashToggle false means the hash is hidden. In that case the run shows it and hides
            // it again after getHashTimeOnScreen seconds; otherwise it clears it and shows it
            // again after getHashTime seconds. With 60 and 5, for example, the hash appears for 5
            // s after every 60 s gap. The first gap comes from the post in the live media reply.
            if (!hashToggle) {
                playerView.setHashText(SessionStore.getHash());
                handler.postDelayed(this, SessionStore.getHashTimeOnScreen()*1000);
                hashToggle = true;
            }else{
                playerView.setHashText("");
                handler.postDelayed(this, SessionStore.getHashTime()*1000);
                hashToggle = false;
            }
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Whatever the view returns here is handed back to it in the next onCreate through
        // setRetainedNonInstanceStateObject.
        return playerView.getRetainNonInstanceStateObject();
    }

    @Override
    public final void execute() {
        if(playerView != null)
            playerView.stopPlayback();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback reaching its end closes the screen with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onNewAudioLevelSelected(int arg0, int arg1) {}

    @Override
    public final void onEnumChanged(Enum playerState) {
        // States reported before startPlayer, while youboraPlugin is still null, are not
        // forwarded.
        if(youboraPlugin != null)
            youboraPlugin.onStateChanged(playerState);
    }

    @Override
    public void onNewVideoLevelSelected(int quality, int bitrate)
    {

        // Stores the selected level's bitrate on the plugin as a double; the quality argument is
        // not used.
        youboraPlugin.bitrate = (double) bitrate;

    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(youboraPlugin != null) {
            // Passes both error codes to the plugin as strings. Returning true is the
            // OnErrorListener signal that the error was handled, and this method does not close
            // the screen.
            youboraPlugin.setContent(Integer.toString(what), Integer.toString(extra));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK before the default back handling finishes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    // Sets up Youbora analytics for the stream and queues it in the player's playlist.
    private void startPlayer() {
        // The plugin options use the session e-mail as user name, streamId as title and the
        // current vodUrl as resource.
        String userName = SessionStore.getEmail();
        String title = streamId;
        String resource = vodUrl;
        boolean isLive = !isVod;

        Map<String, Object> options = new HashMap<>();
        options.put("enableAnalytics", true);
        options.put("httpSecure", true);
        options.put("accountCode", "YOUR_ACCOUNT_CODE");
        options.put("transactionCode", "YOUR_ACCOUNT_CODE");
        options.put("username", userName);
        options.put("enableNiceBuffer", true);
        options.put("pluginName", "HSSPlayer");
        options.put("pluginVersion", "1.0.0-HSSPlayer");

        // Picks a CDN label by case-insensitive substring match on the stream URL; the first
        // matching branch wins, and no match leaves "Unknown". vodUrl must be non-null by now,
        // since toLowerCase is called on it.
        String cdn = "Unknown";
        if (resource.toLowerCase().contains("akamai")) {
            cdn = "akamai";
        } else if (resource.toLowerCase().contains("level3")) {
            cdn = "LEVEL3";
        } else if (resource.toLowerCase().contains("lease")) {
            cdn = "LEASEWEB";
        } else if (resource.toLowerCase().contains("beinconnect")) {
            cdn = "AMAZON";
        } else if (resource.toLowerCase().contains("cloudfront")) {
            cdn = "AMAZON";
        }

        // The media map (live flag, title, URL, CDN) is nested under "media", and tracking info
        // goes under "extraParams" as param1.
        Map<String, Object> media = new HashMap<>();
        media.put("isLive", isLive);
        media.put("title", title);
        media.put("resource", resource);
        media.put("cdn", cdn);
        options.put("media", media);

        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("param1", AppUtils.getTrackingInfo());
        options.put("extraParams", extraParams);

        // Creating the plugin also marks playback as started, since sessionRunnable calls
        // startPlayer only while youboraPlugin is null.
        youboraPlugin = new YBPlugin(options);
        youboraPlugin.setPlayer(playerView.getPlayer());

        PlaylistItem item;
        // When SessionStore is ready, the item carries the license and custom data from the media
        // reply; otherwise it carries only the URL.
        if (SessionStore.isReady()) {
            item = new PlaylistItem();
            item.url = vodUrl;
            item.license = license;
            item.customData = customData;
        } else {
            item = new PlaylistItem();
            item.url = vodUrl;
        }

        // Registers this view with the application's player manager before playback starts.
        BeinSportsApplication.instance.getPlayerManager().playerView = playerView;
        // Both casts go to int: a startPosition of 0 stays 0, and the 86,400,000 ms window is
        // below Integer.MAX_VALUE (2,147,483,647), so it keeps its value.
        item.startTime = (int) startPosition;
        item.dvrWindow = (int) dvrWindowMs;
        // Every entry in the params map is copied onto the item's own params.
        for (String key : params.keySet()) {
            String value = params.get(key);
            item.params.put(key, value);
        }

        // The item is appended and notifyCleared is called. Index 0 is selected only when this is
        // the sole item, so a playlist that already held items keeps its selection.
        SelectionManager playlist = playerView.getPlaylist();
        playlist.items.add(item);
        playlist.notifyCleared();
        if (playlist.items.size() == 1) {
            playlist.selectIndex(0);
        }

        // Playback starts once the playlist is set, then MediaDao records the play time.
        playerView.startPlayback();
        MediaDao.getInstance().setPlayTime();
    }

    /**
     * Each run sends one session check and logs it. The reply handler either ends the screen or
     * posts this runnable again after getRefreshTime seconds, so checks repeat while the session
     * stays valid. A refresh time of 30, for example, gives one check roughly every 30 s plus the
     * reply time.
     */
    public Runnable sessionRunnable = new Runnable() {
        @Override
        public void run() {

            // Each check gets its own Messenger and Handler, created on the thread running this
            // runnable, which is the main thread through sharedHandler.
            Messenger messenger = new Messenger(new Handler() {

                @Override
                public void handleMessage(Message message) {
                    // A reply that comes after the screen is left is dropped.
                    if (isFinishing())
                        return;
                    // Without a network, the error dialog closes the screen with 35 and no further
                    // check is scheduled.
                    if(AppUtils.isNetworkAvailable(SessionStore.getActivity())) {
                        try {
                            switch (message.what) {
                                case AuthDao.CHECK_SESSION_OK:

                                    // Authorized 0 pauses any running playback and shows the
                                    // device-limit dialog, whose button cancels pending checks and
                                    // closes with 34. The break leaves the switch, so this branch
                                    // posts no next check.
                                    if (SessionStore.getAuthorized() == 0){
                                        if (playerView.getPlayer() != null){
                                            if (playerView.getPlayer().isPlaying()){
                                                playerView.getPlayer().pause();
                                            }
                                        }

                                        if(SessionStore.getActivity() != null)
                                            AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_video_max_devices), SessionStore.activity, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    sharedHandler.removeCallbacks(sessionRunnable);
                                                    setResult(34);
                                                    finish();
                                                }
                                            });

                                        break;
                                    } else if (SessionStore.getAuthorized() == 1 && youboraPlugin == null) {
                                        // Only an authorized reply before playback has started
                                        // (startPlayer sets youboraPlugin) starts it.
                                        if (isVod) {
                                            startPlayer();

                                        } else {
                                            if(AppUtils.isNetworkAvailable(SessionStore.getActivity())) {

                                                // Live streams need the license, manifest and custom
                                                // data before playing. The reply arrives on this
                                                // static messenger, replacing any earlier one.
                                                HSSPlayerActivity.messenger = new Messenger(new Handler() {
                                                    @Override
                                                    public void handleMessage(Message message) {
                                                        try {
                                                            super.handleMessage(message);

                                                            switch (message.what) {
                                                                // Reply 16 carries the stream data. If the license,
                                                                // manifest or custom data is null or empty, a
                                                                // network error dialog closes the player with 35.
                                                                // The HLS reply (14) carries the same stream data
                                                                // and goes on as the PlayReady one.
                                                                case MediaDao.MEDIA_HLS_OK:
                                                                    PlayerHls hls = (PlayerHls) message.obj;
                                                                    message.obj = new PlayerPlayReady();
                                                                    ((PlayerPlayReady) message.obj).setLicense(hls.getLicense());
                                                                    ((PlayerPlayReady) message.obj).setManifest(hls.getManifest());
                                                                    ((PlayerPlayReady) message.obj).setCustomdata(hls.getCustomData());
                                                                case MediaDao.MEDIA_PLAYREADY_OK:
                                                                    PlayerPlayReady playerPlayReady = (PlayerPlayReady) message.obj;

                                                                    // The reply's values go into the static fields that
                                                                    // startPlayer reads when it builds the playlist
                                                                    // item.
                                                                    license = playerPlayReady.getLicense();
                                                                    vodUrl = playerPlayReady.getManifest();

                                                                    // Starts the hash overlay cycle; the first showing
                                                                    // comes after getHashTime seconds.
                                                                    handler.postDelayed(hashRunnable,SessionStore.getHashTime()*1000);

                                                                    customData = playerPlayReady.getCustomdata();

                                                                    try {
                                                                        // License, manifest and custom data must each be
                                                                        // non-null and non-empty before playback starts.
                                                                        if (license == null || license.equals("") || vodUrl == null || vodUrl.equals("") || customData == null || customData.equals("")) {

                                                                            AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.menu_live), SessionStore.getApplication().getString(R.string.error_network),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    setResult(35);
                                                                                    finish();
                                                                                }
                                                                            });

                                                                        }else {

                                                                            startPlayer();
                                                                        }

                                                                    } catch (Exception e) {
                                                                        e.getMessage();

                                                                        // After a caught exception, startPlayer is retried
                                                                        // only once. With all three values present and
                                                                        // retryCount 0, the count becomes 1 and startPlayer
                                                                        // runs again. Missing values or a count above 0 show
                                                                        // the server error dialog, which closes with 35.
                                                                        // Since the count is static, a later failure in the
                                                                        // same process goes straight to the dialog.
                                                                        if (license == null || license.equals("") || vodUrl == null || vodUrl.equals("") || customData == null || customData.equals("") || retryCount > 0) {

                                                                            // The dialog is shown only while SessionStore's
                                                                            // current activity is this player.
                                                                            if(SessionStore.getActivity() instanceof HSSPlayerActivity) {
                                                                                AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.menu_live), SessionStore.getApplication().getString(R.string.error_server_died),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        setResult(35);
                                                                                        finish();
                                                                                    }
                                                                                });
                                                                            }
                                                                        }else{
                                                                            retryCount++;

                                                                            try {
                                                                                startPlayer();

                                                                            }catch(Exception ex){
                                                                                if(SessionStore.getActivity() instanceof HSSPlayerActivity) {
                                                                                    AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.menu_live), SessionStore.getApplication().getString(R.string.error_server_died),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            setResult(35);
                                                                                            finish();
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                    message.obj.toString();
                                                                    break;

                                                                case MediaDao.MEDIA_HLS_KO:
                                                                case MediaDao.MEDIA_PLAYREADY_KO:

                                                                    if (SessionStore.getActivity() instanceof HSSPlayerActivity) {
                                                                        ErrorResponse error = SessionStore.getError();

                                                                        // Codes 400, 503 and 403 from SessionStore's last
                                                                        // error show the unauthorized message, and any other
                                                                        // code shows the server error message; both close
                                                                        // with 35.
                                                                        if(error.getCode() == 400 || error.getCode() == 503 || error.getCode() == 403){
                                                                            AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.menu_live), SessionStore.getApplication().getString(R.string.error_video_unhautoritzed),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    setResult(35);
                                                                                    finish();
                                                                                }
                                                                            });
                                                                        }else{
                                                                            AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.menu_live), SessionStore.getApplication().getString(R.string.error_server_died),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    setResult(35);
                                                                                    finish();
                                                                                }
                                                                            });
                                                                        }
                                                                    }

                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }catch (Exception e){
                                                        }
                                                    }
                                                });

                                                // SessionStore.ready selects the PlayReady request,
                                                // otherwise HLS. Both reply to the messenger above,
                                                // and the logged label records which one was sent.
                                                Bundle params = new Bundle();
                                                if(SessionStore.ready){
                                                    MediaDao.getInstance().getMediaPlayready(HSSPlayerActivity.messenger, SessionStore.getActivity(), mediaContent);
                                                    params.putString("label","getMediaPlayready");
                                                }else {
                                                    MediaDao.getInstance().getMediaHls(HSSPlayerActivity.messenger, SessionStore.getActivity(), mediaContent);
                                                    params.putString("label","getMedialHls");
                                                }
                                                params.putString("action","/media");
                                                analytics.logEvent("ws_getMedia", params);

                                            }else{
                                                AppUtils.showAlertDialog(SessionStore.getApplication().getString(R.string.error), SessionStore.getApplication().getString(R.string.error_network),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        setResult(35);
                                                        finish();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // Authorized 1, with playback starting or already running, or
                                    // any other value reaches this line and schedules the next
                                    // check.
                                    sharedHandler.postDelayed(sessionRunnable, SessionStore.getRefreshTime() * 1000);
                                    break;

                                // A failed check schedules the next one first, so checks go on
                                // unless the 403 case below closes the screen.
                                case AuthDao.CHECK_SESSION_KO:

                                    sharedHandler.postDelayed(sessionRunnable, SessionStore.getRefreshTime() * 1000);

                                    // Only a 403 while authorized is 0 pauses playback and shows
                                    // the device-limit dialog; its button cancels the pending
                                    // check and closes with 34.
                                    if (SessionStore.getError().getCode() == 403 && SessionStore.getAuthorized() == 0){
                                        if (playerView.getPlayer() != null){
                                            if (playerView.getPlayer().isPlaying()){
                                                playerView.getPlayer().pause();
                                            }
                                        }

                                        if(SessionStore.getActivity() != null){
                                            AppUtils.showAlertDialog(SessionStore.activity.getString(R.string.atention), SessionStore.activity.getString(R.string.error_video_max_devices), SessionStore.activity, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    setResult(34);
                                                    sharedHandler.removeCallbacks(sessionRunnable);
                                                    finish();
                                                }
                                            });
                                        }
                                    }

                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // Any exception while handling a reply still schedules the next check,
                            // so checks continue.
                            sharedHandler.postDelayed(sessionRunnable, SessionStore.getRefreshTime() * 1000);
                        }
                    }else{
                        if (SessionStore.getActivity() != null) {
                            AppUtils.showAlertDialog(SessionStore.getActivity().getString(R.string.error), SessionStore.getActivity().getString(R.string.error_network),SessionStore.getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(35);
                                    finish();
                                }
                            });
                        }
                    }
                }
            });

            // The reply comes back to the per-run messenger above; the context is the activity
            // that onCreate stored in SessionStore.
            AuthDao.getInstance().checkSession(messenger, SessionStore.getActivity());

            Bundle params = new Bundle();
            params.putString("action","/auth/check");
            params.putString("label","checkSession");
            analytics.logEvent("ws_checkSession", params);
        }
    };
}
