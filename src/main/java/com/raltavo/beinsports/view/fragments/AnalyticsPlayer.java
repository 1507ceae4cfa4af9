/*
 * Holds static playback state for analytics pings, shared through the class rather than through an
 * instance. When `pingRunnable` runs and `playerView` is playing with `youboraData` set, it sends
 * a Youbora ping through `AnalyticsDao`. The ping carries the current position, `bufferTime` and
 * the milliseconds since the last ping. It then records the ping time and clears `pingPending`.
 * Afterwards it reposts itself on `handler` every `getPt()` seconds for as long as
 * `SessionStore`'s current fragment is a `PlayReadyFragment`. That rescheduling step checks only
 * `playerView`, so `handler` and `youboraData` need to be set before it runs.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Fragment;
import android.os.Handler;
import android.os.Messenger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.raltavo.beinsports.analytics.AnalyticsDao;
import com.raltavo.beinsports.analytics.model.Properties;
import com.raltavo.beinsports.analytics.model.YouboraData;
import com.renlelio.MediaPlayerViewModel;

import java.util.Calendar;

import unnamed.SessionStore;

public class AnalyticsPlayer extends Fragment{
    public static long lastPingTime = 0;
    public static Properties properties = new Properties();
    public static MediaPlayerViewModel viewModel;
    public static long lastPosition = -1;
    public static ObjectWriter jsonWriter = new ObjectMapper().writer().withDefaultPrettyPrinter();
    public static Messenger messenger;
    public static long elapsedTime = 0;
    public static Handler handler;
    public static boolean pingPending = false;
    public static MediaPlayerViewModel playerView;
    public static long startPosition = -1;
    public static long bufferTime;
    public static YouboraData youboraData;
    public static Runnable pingRunnable = new Runnable() {
        @Override public void run() {
            if(playerView != null && playerView.isPlaying() && youboraData != null) {
                // The position is narrowed to int.
                int currentPosition = (int) playerView.getCurrentPosition();
                if(playerView.isPlaying()) {
                    Calendar calendar = Calendar.getInstance();
                    // The last argument is the gap since the previous ping; while `lastPingTime`
                    // is still 0 it equals the whole current epoch time in milliseconds.
                    AnalyticsDao.getInstance()
                            .getYouboraPing(youboraData.getH(), SessionStore.getActivity(),
                                    youboraData.getC(), String.valueOf(youboraData.getPt()),
                                    String.valueOf(currentPosition), String.valueOf(bufferTime),
                                    String.valueOf(calendar.getTimeInMillis() - lastPingTime));
                    lastPingTime = calendar.getTimeInMillis();
                    pingPending = false;
                }
            }
            // The delay is the ping period in seconds times 1000, so a `getPt()` of 30 gives 30000
            // ms. The loop ends once `playerView` is null or another fragment has become current.
            if(playerView != null && SessionStore.getFragment() instanceof PlayReadyFragment) handler.postDelayed(pingRunnable, youboraData.getPt() * 1000);
        }
    };

    public boolean active = false;
}
