/*
 * Requests a media's stream from MediaService in one of two forms and records when the latest play
 * started in the app's SharedPreferences. Both request methods go through start and differ only in
 * the method code and their pair of reply codes; each reply reaches the caller through the DAO
 * queue. setPlayTime and getLastPlayRun write and read the same preference file and key.
 */
package com.raltavo.beinsports.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.services.BaseService;
import com.raltavo.beinsports.services.MediaService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import unnamed.SessionStore;

/**
 * The stream of a media: PlayReady (16 with the PlayerPlayReady / 17) and HLS (14 with the
 * PlayerHls / 15, the free pair). Also keeps on the device when the last play started, for the
 * rating prompt.
 */
public class MediaDao extends DAO {

    public static final int MEDIA_HLS_OK = 14;
    public static final int MEDIA_HLS_KO = 15;
    public static final int MEDIA_PLAYREADY_OK = 16;
    public static final int MEDIA_PLAYREADY_KO = 17;

    private static MediaDao singleton;

    public static MediaDao getInstance() {
        if (singleton == null)
            singleton = new MediaDao();
        return singleton;
    }

    private MediaDao() {
        parents = new LinkedList<>();
    }

    public void getMediaPlayready(Messenger m, Context c, String media) {
        start(c, MediaService.METHOD_GET_MEDIA_PLAYREADY, media, replyTo(m, MEDIA_PLAYREADY_OK, MEDIA_PLAYREADY_KO));
    }

    public void getMediaHls(Messenger m, Context c, String media) {
        start(c, MediaService.METHOD_GET_MEDIA_HLS, media, replyTo(m, MEDIA_HLS_OK, MEDIA_HLS_KO));
    }

    /**
     * Builds and starts the intent for either stream form; media is forwarded to MediaService as
     * PARAM_MEDIA.
     */
    private void start(Context c, int method, String media, Messenger reply) {
        Intent intent = new Intent(c, MediaService.class);
        intent.putExtra(BaseService.PARAM_METHOD, method);
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, reply);
        intent.putExtra(MediaService.PARAM_MEDIA, media);
        c.startService(intent);
    }

    public void setPlayTime() {
        // Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone; text
        // is stored, not a numeric timestamp.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Mode 0 is MODE_PRIVATE; commit writes synchronously on the calling thread.
        SessionStore.getApplication().getSharedPreferences(SessionStore.getApplication().getString(R.string.app_preferences), 0)
                .edit().putString(SessionStore.getApplication().getString(R.string.key_last_play_run), now).commit();
    }

    public String getLastPlayRun() {
        // Gives an empty string when no play has been recorded yet.
        return SessionStore.getApplication().getSharedPreferences(SessionStore.getApplication().getString(R.string.app_preferences), 0)
                .getString(SessionStore.getApplication().getString(R.string.key_last_play_run), "");
    }
}
