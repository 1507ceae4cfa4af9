/*
 * Runs the analytics requests that AnalyticsDao queues. onHandleIntent reads the METHOD code from
 * the intent, pulls the matching extras by their PARAM_ keys and hands them to one Analytics_RW
 * client. Only the data and smart-switch cases report back, through SendMessage: an OK code with
 * the result object, or a KO code with null. The other cases report nothing. The public constants
 * are used by both AnalyticsDao and this service, so changing one changes both sides.
 */
package com.raltavo.beinsports.analytics;

import android.content.Intent;

import com.raltavo.beinsports.analytics.model.SmartSwitch;
import com.raltavo.beinsports.analytics.model.YouboraData;
import com.raltavo.beinsports.services.BaseService;

public class AnalyticsService extends BaseService {

    /**
     * The extra that holds one of the METHOD_ codes below; it picks the branch in onHandleIntent.
     */
    public static final String PARAM_METHOD = "METHOD";

    /**
     * Codes 0 to 3, 14 and 15 have no case in onHandleIntent, so an intent carrying one of them
     * does nothing beyond the superclass call.
     */
    public static final int METHOD_CONNECTING = 0;
    public static final int METHOD_BUFFERING = 1;
    public static final int METHOD_ONERROR = 2;
    public static final int METHOD_ONSTOP = 3;
    public static final int METHOD_YOUBORADATA = 4;
    public static final int METHOD_YOUBORASTART = 5;
    public static final int METHOD_YOUBORAJOINTIME = 6;
    public static final int METHOD_YOUBORABUFFERUNDERRUN = 7;
    public static final int METHOD_YOUBORAPING = 8;
    public static final int METHOD_YOUBORASTOP = 9;
    public static final int METHOD_YOUBORAERROR = 10;
    public static final int METHOD_YOUBORAPAUSE = 11;
    public static final int METHOD_YOUBORARESUME = 12;
    public static final int METHOD_YOUBORASWITCH = 13;
    public static final int METHOD_BURL = 14;
    public static final int METHOD_URL = 15;
    public static final int METHOD_YOUBORASEEK = 16;

    /**
     * The PARAM_ values are intent extra keys and are kept distinct; two constants with the same
     * text would overwrite each other's extra.
     */
    public static final String PARAM_CODE = "code";

    public static final String PARAM_id = "id";
    public static final String PARAM_URL = "url";
    public static final String PARAM_PBID = "pbid";
    public static final String PARAM_ERROR = "err";
    public static final String PARAM_BUFFERS = "buffers";
    public static final String PARAM_SYSTEM = "system";
    public static final String PARAM_PLUGINVERSION = "pluginVersion";
    public static final String PARAM_RESOURCE = "resource";
    public static final String PARAM_LIVE = "live";
    public static final String PARAM_PROPERTIES = "properties";
    public static final String PARAM_USER = "user";
    public static final String PARAM_REFERER = "referer";
    public static final String PARAM_TOTALBYTES = "totalBytes";
    public static final String PARAM_PINGTIME = "pingtime";
    public static final String PARAM_TRANSCODE = "transcode";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_DURATION = "duration";
    public static final String PARAM_BITRATE = "bitrate";
    public static final String PARAM_DIFFTIME = "diffTime";
    public static final String PARAM_ERRORCODE = "errorCode";
    public static final String PARAM_ERRORMSG = "msg";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_SYSTEMCODE = "systemcode";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_ZONECODE = "zonecode";
    public static final String PARAM_ORIGINCODE = "origincode";
    public static final String PARAM_NICENVA = "nicenva";
    public static final String PARAM_NICENVB = "nicenvb";
    public static final String PARAM_EVENTTIME = "eventTime";
    public static final String PARAM_HOST = "host";

    /**
     * One client per service object, reused for every intent it handles.
     */
    private Analytics_RW youboraClient = new Analytics_RW();

    @Override
    protected void onHandleIntent(Intent intent) {

        // The superclass handles every intent first, before the method code is read.
        super.onHandleIntent(intent);
        YouboraData youburaData = null;
        SmartSwitch smartswitch = null;


        // A missing METHOD extra gives -1, which matches no case, so the intent is ignored.
        switch (intent.getIntExtra(PARAM_METHOD, -1)) {
            case METHOD_YOUBORADATA:
                // The plugin version comes from Analytics_API.PLUGINVERSION, not from the
                // PARAM_PLUGINVERSION extra the sender attaches.
                youburaData = youboraClient.getYouburaData(intent.getStringExtra(PARAM_SYSTEM), Analytics_API.PLUGINVERSION);
                // A null from the client is the only failure signal. It becomes YOUBURA_DATA_KO
                // with no payload; otherwise the YouboraData object travels as the message
                // payload.
                if (youburaData != null) {
                    SendMessage(Analytics_API.YOUBURA_DATA_OK, youburaData);

                } else {
                    SendMessage(Analytics_API.YOUBURA_DATA_KO, null);

                }
                break;
           //------------------- YOUBORA DATA  ------------------//
            case METHOD_YOUBORASTART:
                // Any absent extra is passed as null. The plugin version again comes from the
                // constant rather than from the intent.
                youboraClient.getYouburaStart(intent.getStringExtra(PARAM_HOST), intent.getStringExtra(PARAM_CODE), intent.getStringExtra(PARAM_RESOURCE), intent.getStringExtra(PARAM_SYSTEM),
                        intent.getStringExtra(PARAM_LIVE),intent.getStringExtra(PARAM_PROPERTIES),intent.getStringExtra(PARAM_USER),intent.getStringExtra(PARAM_REFERER),
                        intent.getStringExtra(PARAM_TOTALBYTES),intent.getStringExtra(PARAM_PINGTIME), Analytics_API.PLUGINVERSION,
                        intent.getStringExtra(PARAM_TRANSCODE));
                break;
            case METHOD_YOUBORAJOINTIME:
                youboraClient.getYouburaJoinTime(intent.getStringExtra(PARAM_HOST),intent.getStringExtra(PARAM_CODE),  intent.getStringExtra(PARAM_TIME),
                        intent.getStringExtra(PARAM_EVENTTIME));
                break;
            case METHOD_YOUBORABUFFERUNDERRUN:
                youboraClient.getYouburaBufferUnderrun(intent.getStringExtra(PARAM_HOST),intent.getStringExtra(PARAM_CODE),  intent.getStringExtra(PARAM_TIME),
                        intent.getStringExtra(PARAM_DURATION));
                break;
            case METHOD_YOUBORAPING:
                // The values go in the order pingtime, bitrate, time, diffTime, which matches
                // Analytics_API.getPing rather than the parameter order of
                // AnalyticsDao.getYouboraPing.
                youboraClient.getYouburaPing(intent.getStringExtra(PARAM_HOST), intent.getStringExtra(PARAM_CODE),  intent.getStringExtra(PARAM_PINGTIME),
                        intent.getStringExtra(PARAM_BITRATE), intent.getStringExtra(PARAM_TIME), intent.getStringExtra(PARAM_DIFFTIME));
                break;
            case METHOD_YOUBORASTOP:
                youboraClient.getYouburaStop(intent.getStringExtra(PARAM_HOST), intent.getStringExtra(PARAM_CODE),  intent.getStringExtra(PARAM_DIFFTIME));
                break;
            case METHOD_YOUBORAERROR:
                // Same values as the start case, followed by the error code and message.
                youboraClient.getYouburaError(intent.getStringExtra(PARAM_HOST),intent.getStringExtra(PARAM_CODE),intent.getStringExtra(PARAM_RESOURCE), intent.getStringExtra(PARAM_SYSTEM),
                        intent.getStringExtra(PARAM_LIVE),intent.getStringExtra(PARAM_PROPERTIES),intent.getStringExtra(PARAM_USER),intent.getStringExtra(PARAM_REFERER),
                        intent.getStringExtra(PARAM_TOTALBYTES),intent.getStringExtra(PARAM_PINGTIME),Analytics_API.PLUGINVERSION,intent.getStringExtra(PARAM_TRANSCODE),
                        intent.getStringExtra(PARAM_ERRORCODE),intent.getStringExtra(PARAM_ERRORMSG));
                break;
            case METHOD_YOUBORAPAUSE:
                youboraClient.getYouburaPause(intent.getStringExtra(PARAM_HOST), intent.getStringExtra(PARAM_CODE));
                break;
            case METHOD_YOUBORARESUME:
                youboraClient.getYouburaResume(intent.getStringExtra(PARAM_HOST), intent.getStringExtra(PARAM_CODE));
                break;
            case METHOD_YOUBORASEEK:
                youboraClient.getYouburaSeek(intent.getStringExtra(PARAM_HOST),intent.getStringExtra(PARAM_CODE),  intent.getStringExtra(PARAM_TIME),
                        intent.getStringExtra(PARAM_DURATION));
                break;

            //---------------------------- SMART SWITCH -------------------------//
            case METHOD_YOUBORASWITCH:
                // The token is passed on as the sender computed it; this side does not rebuild it
                // from the other codes.
                smartswitch = youboraClient.getYouburaSmartSwitch(intent.getStringExtra(PARAM_TYPE),intent.getStringExtra(PARAM_SYSTEMCODE), intent.getStringExtra(PARAM_ZONECODE),intent.getStringExtra(PARAM_ORIGINCODE),
                        intent.getStringExtra(PARAM_RESOURCE),intent.getStringExtra(PARAM_NICENVA),intent.getStringExtra(PARAM_NICENVB),intent.getStringExtra(PARAM_TOKEN));
                // Mirrors the data case: a non-null SmartSwitch goes out with YOUBURA_SWITCH_OK,
                // and null goes out as YOUBURA_SWITCH_KO.
                if (smartswitch != null) {
                    SendMessage(Analytics_API.YOUBURA_SWITCH_OK, smartswitch);
                } else {
                    SendMessage(Analytics_API.YOUBURA_SWITCH_KO, null);

                }
                break;
        }
    }
}
