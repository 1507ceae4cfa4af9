/*
 * Turns playback analytics calls into Intents for AnalyticsService. Each public method copies its
 * arguments into extras under the service's PARAM_ keys, tags the intent with a METHOD_ code and
 * starts the service through the given Context. Most methods send and forget. getYouboraData and
 * getYouboraSmartSwitch also add the caller's Messenger to the inherited parents list and attach a
 * Messenger of their own, so the service's reply comes back through a Handler and on to
 * sendMessageToParent. One shared instance from getInstance holds that handler state across calls.
 */
package com.raltavo.beinsports.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.raltavo.beinsports.dao.DAO;

import java.util.LinkedList;

import unnamed.AppUtils;

public class AnalyticsDao extends DAO{
    private static AnalyticsDao singleton;

    /**
     * Created lazily on the first call and reused afterwards, so the parents list and the handler
     * and messenger fields are shared by every caller in the process.
     */
    public static AnalyticsDao getInstance() {
        if (singleton == null)
            singleton = new AnalyticsDao();
        return singleton;
    }

    /**
     * Private, so instances come only from getInstance; parents starts empty, and in this class
     * only getYouboraData and getYouboraSmartSwitch add to it.
     */
    private AnalyticsDao() {
        parents = new LinkedList<>();
    }

    /**
     * The result is not returned; it arrives later as a message to m. The no-argument Handler
     * binds to the calling thread's Looper, so this must be called on a thread that has one, and
     * that thread receives the reply.
     */
    public void getYouboraData( Messenger m, Context c, String pluginVersion, String system) {       
    	// Appended without a duplicate check: calling twice with the same Messenger adds it twice
    	// here.
    	parents.add(m);
    	// Replaces any handler left by an earlier getYouboraData or getYouboraSmartSwitch call;
    	// each reply is forwarded as its code (what) and payload (obj) without being inspected.
    	handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);
                sendMessageToParent(msg.what, msg.obj);
            }
        };
    	// Wraps the handler so the service can post its reply back to this process.
    	messenger = new Messenger(handler);
    	
    	Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORADATA);
        // The service side must read the reply Messenger under this literal key.
        intent.putExtra("MESSENGER_SERVICE", messenger);
        intent.putExtra(AnalyticsService.PARAM_SYSTEM, system);
        // The service uses Analytics_API.PLUGINVERSION for this request instead of reading this
        // extra.
        intent.putExtra(AnalyticsService.PARAM_PLUGINVERSION, pluginVersion);
        // Returns at once; the request itself runs later in AnalyticsService.onHandleIntent.
        c.startService(intent);
    }

    /**
     * Reports the start of playback. No Messenger is attached, so the caller gets no result or
     * failure signal from this call.
     */
    public void getYouboraStart(String host, Context c, String code, String resource, String system,String live, String properties,
                                String user, String referer, String totalBytes, String pingtime, String transcode) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORASTART);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_SYSTEM, system);
        intent.putExtra(AnalyticsService.PARAM_RESOURCE,resource);
        intent.putExtra(AnalyticsService.PARAM_LIVE,live);
        intent.putExtra(AnalyticsService.PARAM_PROPERTIES,properties);
        intent.putExtra(AnalyticsService.PARAM_USER,user);
        intent.putExtra(AnalyticsService.PARAM_REFERER,referer);
        intent.putExtra(AnalyticsService.PARAM_TOTALBYTES,totalBytes);
        intent.putExtra(AnalyticsService.PARAM_PINGTIME,pingtime);
        intent.putExtra(AnalyticsService.PARAM_TRANSCODE,transcode);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    public void getYouboraJoinTime(String host, Context c, String code,String time, String eventime) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORAJOINTIME);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_TIME, time);
        intent.putExtra(AnalyticsService.PARAM_EVENTTIME,eventime);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    /**
     * Seek and buffer-underrun send the same code, time, duration and host extras; only the
     * METHOD_ code tells them apart.
     */
    public void getYouboraSeek(String host, Context c, String code,String time, String duration) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORASEEK);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_TIME, time);
        intent.putExtra(AnalyticsService.PARAM_DURATION,duration);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    public void getYouboraBufferUnderrun(String host, Context c, String code,String time, String duration) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORABUFFERUNDERRUN);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_TIME, time);
        intent.putExtra(AnalyticsService.PARAM_DURATION,duration);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    /**
     * Extras are stored by key, so the order of these parameters has no effect on the order the
     * service later passes the values on in.
     */
    public void getYouboraPing(String host, Context c, String code,String pingtime, String time, String bitrate, String diffTime) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORAPING);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_TIME, time);
        intent.putExtra(AnalyticsService.PARAM_PINGTIME,pingtime);
        intent.putExtra(AnalyticsService.PARAM_BITRATE,bitrate);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        intent.putExtra(AnalyticsService.PARAM_DIFFTIME, diffTime);
        c.startService(intent);
    }

    public void getYouboraStop(String host, Context c, String code, String diffTime) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORASTOP);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_DIFFTIME, diffTime);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    /**
     * Carries the start fields plus errorCode and msg under METHOD_YOUBORAERROR.
     */
    public void getYouboraError(String host, Context c, String code, String resource, String system,String live, String properties,
                                String user, String referer, String totalBytes, String pingtime, String pluginversion, String transcode,String errorCode, String msg) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORAERROR);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_SYSTEM, system);
        intent.putExtra(AnalyticsService.PARAM_RESOURCE,resource);
        intent.putExtra(AnalyticsService.PARAM_LIVE,live);
        intent.putExtra(AnalyticsService.PARAM_PROPERTIES,properties);
        intent.putExtra(AnalyticsService.PARAM_USER,user);
        intent.putExtra(AnalyticsService.PARAM_REFERER,referer);
        intent.putExtra(AnalyticsService.PARAM_TOTALBYTES,totalBytes);
        intent.putExtra(AnalyticsService.PARAM_PINGTIME,pingtime);
        intent.putExtra(AnalyticsService.PARAM_TRANSCODE,transcode);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        intent.putExtra(AnalyticsService.PARAM_ERRORCODE,errorCode);
        intent.putExtra(AnalyticsService.PARAM_ERRORMSG,msg);
        c.startService(intent);
    }

    /**
     * Pause and resume send only code and host.
     */
    public void getYouboraPause(String host, Context c, String code) {
        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORAPAUSE);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    public void getYouboraResume(String host, Context c, String code) {
        Intent intent = new Intent(c, AnalyticsService.class);
        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORARESUME);
        intent.putExtra(AnalyticsService.PARAM_CODE, code);
        intent.putExtra(AnalyticsService.PARAM_HOST, host);
        c.startService(intent);
    }

    /**
     * Works like getYouboraData: m is registered and the shared handler and messenger are
     * replaced, so the reply (YOUBURA_SWITCH_OK with a SmartSwitch, or YOUBURA_SWITCH_KO) reaches
     * m through sendMessageToParent.
     */
    public void getYouboraSmartSwitch( Messenger m, Context c, String type, String systemcode, String zonecode, String origincode,
                                       String resource, String nicenva, String nicenvb) {
        parents.add(m);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                sendMessageToParent(msg.what, msg.obj);
            }
        };
        messenger = new Messenger(handler);

        Intent intent = new Intent(c, AnalyticsService.class);

        intent.putExtra(AnalyticsService.PARAM_METHOD, AnalyticsService.METHOD_YOUBORASWITCH);
        intent.putExtra("MESSENGER_SERVICE", messenger);
        intent.putExtra(AnalyticsService.PARAM_TYPE, type);
        intent.putExtra(AnalyticsService.PARAM_SYSTEMCODE, systemcode);
        intent.putExtra(AnalyticsService.PARAM_ZONECODE, zonecode);
        intent.putExtra(AnalyticsService.PARAM_ORIGINCODE, origincode);
        intent.putExtra(AnalyticsService.PARAM_RESOURCE, resource);
        intent.putExtra(AnalyticsService.PARAM_NICENVA, nicenva);
        intent.putExtra(AnalyticsService.PARAM_NICENVB, nicenvb);

        // The six codes are joined in this fixed order with no separators, and type is left out.
        // For example systemcode "s", zonecode "z", origincode "", resource "r", nicenva "a" and
        // nicenvb "b" give "szrab" before hashing. A null argument adds the text "null".
        String token = systemcode+zonecode+origincode+resource+nicenva+nicenvb;
        // Only the AppUtils.md5 digest goes into the intent, not the joined text.
        intent.putExtra(AnalyticsService.PARAM_TOKEN, AppUtils.md5(token));
        c.startService(intent);
    }
}
