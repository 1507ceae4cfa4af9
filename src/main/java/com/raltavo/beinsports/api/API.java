/*
 * Static URL builders that append fixed paths to API_BASEURL. Each call reads the field again, so
 * results are valid only after the application's onCreate has loaded it; before that they begin
 * with "null", as in "null/auth/login". Extending the application class lets these methods use the
 * inherited field without qualifying it.
 */
package com.raltavo.beinsports.api;

import com.raltavo.beinsports.BeinSportsApplication;

/**
 * The URLs of the API calls RequestWebService makes, on API_BASEURL.
 */
public class API extends BeinSportsApplication {

    public static String login() {
        return API_BASEURL + "/auth/login";
    }

    public static String check_session() {
        return API_BASEURL + "/auth/check";
    }

    public static String check_version() {
        return API_BASEURL + "/version";
    }

    public static String getBroadCasts() {
        return API_BASEURL + "/broadcasts";
    }

    public static String getLives() {
        return API_BASEURL + "/livestreams";
    }

    public static String getMediaPlayReady() {
        return API_BASEURL + "/media";
    }

    public static String getMediaHls() {
        return API_BASEURL + "/media/hls";
    }

    public static String getLegalAdvice() {
        return API_BASEURL + "/legal";
    }

    public static String getAllChannels() {
        return API_BASEURL + "/channels/mobile";
    }
}
