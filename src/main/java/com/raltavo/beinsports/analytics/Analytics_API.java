package com.raltavo.beinsports.analytics;

import com.raltavo.beinsports.BeinSportsApplication;

public class Analytics_API extends BeinSportsApplication {

    /**
     * AnalyticsService passes this value to its client for the data, start and error requests.
     */
    public static final String PLUGINVERSION = "3.1.2_Android";
    public static final String SECRETKEY = "";
    public static final String YOUBORA_SYSTEM   = "golt";
    public static final String YOUBORA_TRANSACTION_TYPE = "beIN";

    /**
     * Path segments placed after the host or base address to name each request.
     */
    private static final String METHOD_ANALYTICS = "play/result";
    private static final String METHOD_DATA = "data";
    private static final String METHOD_START = "start";
    private static final String METHOD_JOINTIME = "joinTime";
    private static final String METHOD_BUFFERUNDERRUN = "bufferUnderrun";
    private static final String METHOD_PING = "ping";
    private static final String METHOD_STOP = "stop";
    private static final String METHOD_ERROR = "error";
    private static final String METHOD_PAUSE = "pause";
    private static final String METHOD_RESUME = "resume";
    private static final String METHOD_SEEK = "seek";

    /**
     * Reply codes posted back to AnalyticsDao's handler. An OK code carries a result object, and a
     * KO code carries null.
     */
    public static final int YOUBURA_DATA_OK = 61;
    public static final int YOUBURA_DATA_KO = 62;
    public static final int YOUBURA_SWITCH_OK = 63;
    public static final int YOUBURA_SWITCH_KO = 64;

    public static final int HTTP_OK = 200;
    public static final int HTTP_ERROR_BAD_REQUEST = 400;
    public static final int HTTP_ERROR_FORBIDDEN = 403;
    public static final int HTTP_ERROR_NOT_FOUND = 404;
    public static final int HTTP_ERROR_CONFLICT = 409;
    public static final int HTTP_ERROR_INTERNAL = 500;


    /**
     * METHOD_DATA is appended directly to the inherited API_YOUBORA base; no separator is added
     * here.
     */
    public static String getData(String system, String pluginVersion) {
    	return API_YOUBORA +
                METHOD_DATA +
                "?system=" + system +
                "&pluginVersion=" + pluginVersion +
                "&outputformat=jsonp";
    }

    public static String getStart(String host, String code, String resource, String system, String live,
                                    String properties,String user, String referer, String totalBytes, String pingTime, String pluginVersion, String transcode) {

        // The query has a fixed order and ends with the constant hashTitle=true and
        // outputformat=jsonp pairs.
        return "http://" + host + "/" + METHOD_START +
                "?system=" + system +
                "&code=" + code +
                "&resource=" + resource +
                "&live=" + live +
                "&properties=" + properties +
                "&user=" + user +
                "&referer=" + referer +
                "&totalBytes=" + totalBytes +
                "&pingTime=" + pingTime +
                "&pluginVersion=" + pluginVersion +
                "&transcode=" + transcode +
                "&hashTitle=true" +
                "&outputformat=jsonp";
    }

    public static String  getJoinTime(String host, String code, String time, String eventTime) {
        return  "http://" + host + "/" + METHOD_JOINTIME +
                "?code=" + code +
                "&time=" + time +
                "&eventTime=" + eventTime +
                "&outputformat=jsonp";
    }

    public static String  getBufferUnderrun(String host, String code, String time, String duration) {
        return  "http://" + host + "/" + METHOD_BUFFERUNDERRUN +
                "?code=" + code +
                "&time=" + time +
                "&duration=" + duration +
                "&outputformat=jsonp";
    }

    /**
     * The bitRate argument goes out under the lower-case key bitrate.
     */
    public static String  getPing(String host, String code,  String pingTime, String bitRate,String time,  String diffTime) {
        return  "http://" + host + "/" + METHOD_PING +
                "?code=" + code +
                "&pingTime=" + pingTime +
                "&bitrate=" + bitRate +
                "&time=" + time +
                "&diffTime=" + diffTime +
                "&outputformat=jsonp";
    }

    public static String  getStop(String host, String code, String diffTime) {
        return  "http://" + host + "/" + METHOD_STOP +
                "?code=" + code +
                "&diffTime=" + diffTime +
                "&outputformat=jsonp";
    }

    /**
     * The query matches getStart up to transcode, then adds errorCode and msg; it has no hashTitle
     * pair.
     */
    public static String  getError(String host, String code, String resource, String system, String live,
                                            String properties,String user, String referer, String totalBytes, String pingTime,
                                            String pluginVersion, String transcode, String errorCode, String msg) {
        return   "http://" + host + "/" + METHOD_ERROR +
                "?system=" + system +
                "&code=" + code +
                "&resource=" + resource +
                "&live=" + live +
                "&properties=" + properties +
                "&user=" + user +
                "&referer=" + referer +
                "&totalBytes=" + totalBytes +
                "&pingTime=" + pingTime +
                "&pluginVersion=" + pluginVersion +
                "&transcode=" + transcode +
                "&errorCode=" + errorCode +
                "&msg=" + msg +
                "&outputformat=jsonp";

    }

    public static String  getPause(String host, String code) {
        return   "http://" + host + "/" + METHOD_PAUSE +
                "?code=" + code +
                "&outputformat=jsonp";

    }

    public static String  getResume(String host, String code) {
        return   "http://" + host + "/" + METHOD_RESUME +
                "?code=" + code +
                "&outputformat=jsonp";

    }

    /**
     * Built on the inherited API_BALANCER base rather than a host, and it has no outputformat
     * pair. origincode is included only when it is non-empty: "" drops the whole &origincode=
     * pair, and a null origincode throws NullPointerException from equals before any URL is
     * returned.
     */
    public static String  getSmartSwitch(String type, String systemcode,String zonecode, String origincode, String resource,String niceNva, String niceNvb, String token) {
        return   API_BALANCER +
                "?type=" + type +
                "&systemcode=" + systemcode +
                "&zonecode=" + zonecode +
                (!origincode.equals("") ? "&origincode=" + origincode : "") +
                "&resource=" + resource +
                "&niceNva=" + niceNva +
                "&niceNvb=" + niceNvb +
                "&token=" + token;
    }

    /**
     * Returns the inherited constant unchanged.
     */
    public static String  getDeviceType() {
        return   API_DEVICE_TYPE;
    }
    /**
     * Same query shape as getBufferUnderrun, under the seek path.
     */
    public static String getSeek(String host, String code, String time, String duration) {

        return "http://" + host + "/" + METHOD_SEEK +"?code=" + code +
                "&time=" + time +
                "&duration=" + duration +
                "&outputformat=jsonp";
    }
}
