/*
 * Wraps the backend's blocking JSON requests. Each method fills a LinkedHashMap of query
 * parameters and calls the inherited get. A what value of 200 counts as success, and the
 * MyResponse json body is then mapped with one shared Jackson ObjectMapper. Results either go back
 * to the caller or go into SessionStore (token, user data, version settings). Failures are
 * recorded through SessionStore.setError. login stores the token that check_session,
 * getLiveStreams and both media calls later send, so those calls depend on a successful login.
 */
package com.raltavo.beinsports.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltavo.beinsports.model.ChannelList;
import com.raltavo.beinsports.model.PlayerHls;
import com.raltavo.beinsports.model.PlayerPlayReady;
import com.raltavo.beinsports.model.ProductList;
import com.raltavo.beinsports.model.StreamList;
import com.raltavo.beinsports.response.AuthResponse;
import com.raltavo.beinsports.response.BroadcastResponse;
import com.raltavo.beinsports.response.ChannelListResponse;
import com.raltavo.beinsports.response.ErrorResponse;
import com.raltavo.beinsports.response.LegalAdviceResponse;
import com.raltavo.beinsports.response.MyResponse;
import com.raltavo.beinsports.response.PlayerHlsResponse;
import com.raltavo.beinsports.response.PlayerPlayReadyResponse;
import com.raltavo.beinsports.response.SessionResponse;
import com.raltavo.beinsports.response.VersionResponse;

import java.util.LinkedHashMap;

import unnamed.AppUtils;
import unnamed.SessionStore;

public class RequestWebService extends BaseWebService {
    /**
     * Reused by every method. Jackson's ObjectMapper is thread-safe once configured, and this one
     * is never reconfigured after construction.
     */
    private ObjectMapper mapper;

    public RequestWebService() {
        mapper = new ObjectMapper();
    }

    /**
     * Returns true only on a 200 reply. In that case the token, user uuid, email and hash from the
     * success block are copied into SessionStore, and the authorized flag is set to 1. On any
     * other status the server's error JSON is stored. If the request or the parsing throws, a bare
     * ErrorResponse with code 400 is stored instead. Both failure paths return false.
     */
    public boolean login(String email, String password){
        try {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("email", email);
            params.put("password", password);
            // LinkedHashMap keeps the parameters in insertion order. The device id is read from
            // the application's base context held by SessionStore.
            params.put("deviceId", AppUtils.getDeviceId(SessionStore.getApplication().getBaseContext()));
            Message msg_callback = super.get(API.login(), params);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                AuthResponse authResponse = mapper.readValue(body,AuthResponse.class);
                // These getter chains assume a success block is present in the 200 body. If any
                // part is missing, an exception jumps to the catch, which stores code 400 and
                // returns false even though the server answered 200.
                SessionStore.setToken(authResponse.getAuthDataResponse()
                        .getSuccess().getToken());
                SessionStore.setUuidUser(authResponse.getAuthDataResponse()
                        .getSuccess().getUuid());
                SessionStore.setEmail(authResponse.getAuthDataResponse()
                        .getSuccess().getEmail());
                SessionStore.setAuthorized(1);
                SessionStore.setHash(authResponse.getAuthDataResponse()
                        .getSuccess().getHash());
                return true;
            }else{
                // The error body must be JSON in the ErrorResponse shape. If it is not, readValue
                // throws and the catch replaces the stored error with a bare code-400 one.
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setCode(400);
            SessionStore.setError(errorResponse);
        }
        return false;

    }
    /**
     * Sends the stored token and, on 200, replaces it with the token the server returns, so the
     * stored token can change on every check. A non-200 answer also resets the authorized flag to
     * 0. An exception only stores code 400 and returns false, leaving the authorized flag
     * unchanged.
     */
    public boolean check_session(){
        try {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("token", SessionStore.getToken());
            Message msg_callback = super.get(API.check_session(), params);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                SessionResponse sessionResponse = mapper.readValue(body,SessionResponse.class);
                SessionStore.setToken(sessionResponse.getSessionDataResponse().getSession().getToken());
                return true;
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                SessionStore.setAuthorized(0);
                errorResponse.getMessage().getError();
                return false;
            }
        }catch (Exception ex){
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setCode(400);
            SessionStore.setError(errorResponse);
            return false;
        }
    }
    /**
     * Returns false in exactly one case: a 200 reply whose app version, read as a float, is
     * greater than the installed versionName. Every other path returns true, including a non-200
     * reply, a thrown exception and a missing package. On 200 the session time, app version, cast
     * id, hash time, player and push flag are stored first, whatever the comparison gives.
     */
    public boolean check_version(){
        try {
            Message msg_callback = super.get(API.check_version(), null);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                VersionResponse versionResponse = mapper.readValue(body,VersionResponse.class);
                SessionStore.setRefreshTime(versionResponse.getVersionDataResponse().getVersion().getSessionTime());
                SessionStore.setVapp(String.valueOf(versionResponse.getVersionDataResponse().getVersion().getAppVersion()));
                SessionStore.setChromecastId(versionResponse.getVersionDataResponse().getVersion().getCastId());
                SessionStore.setHashTime(versionResponse.getVersionDataResponse().getVersion().getHashTime());
                SessionStore.setPlayer(versionResponse.getVersionDataResponse().getVersion().getPlayer());
                SessionStore.setPush(versionResponse.getVersionDataResponse().getVersion().isPush());

                PackageInfo pInfo = null;
                try {
                    pInfo = SessionStore.getApplication().getPackageManager().getPackageInfo(SessionStore.getApplication().getPackageName(), 0);
                    // An empty stored version skips the comparison. Example: server "2.1" against
                    // installed "2.0" gives 2.1 > 2.0 and returns false, while equal values return
                    // true. Because versions are compared as floats, "1.10" parses as 1.1 and
                    // ranks below "1.9". A three-part name such as "1.2.3" throws
                    // NumberFormatException, which the outer catch turns into a stored code 400
                    // and a true result.
                    if (!SessionStore.getVapp().equals("")){
                        Float cVapp = Float.parseFloat(SessionStore.getVapp());
                        Float apVapp = Float.parseFloat(pInfo.versionName);
                        if (cVapp > apVapp){
                            return false;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setCode(400);
            SessionStore.setError(errorResponse);
        }
        return true;
    }
    /**
     * Returns the products of entry 0 of the parsed BroadcastResponse. Null comes back either
     * after a non-200 reply, whose error is stored, or after an exception. This catch stores
     * nothing, so an exception leaves the previous SessionStore error in place, and the return
     * value alone cannot tell the two cases apart.
     */
    public ProductList getBroadCasts(){
        try {
            Message msg_callback = super.get(API.getBroadCasts(), null);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                BroadcastResponse responseData = mapper.readValue(body, BroadcastResponse.class);

                return responseData.get(0).getProducts();
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
        }
        return null;
    }
    /**
     * Sends the token stored by login or check_session. The 200 body maps straight to StreamList
     * with no wrapper. Failures return null, as in getBroadCasts.
     */
    public StreamList getLiveStreams(){
        try {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("token", SessionStore.getToken());
            Message msg_callback = super.get(API.getLives(), params);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                return mapper.readValue(body,StreamList.class);
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
        }
        return null;
    }
    /**
     * Sends the stored token with the caller's media value and unwraps the PlayReady player data
     * from its data envelope. Any failure gives null.
     */
    public PlayerPlayReady get_media_playready(String media){
        try {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("token", SessionStore.getToken());
            params.put("media",media);
            Message msg_callback = super.get(API.getMediaPlayReady(), params);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                PlayerPlayReadyResponse mediaResponse = mapper.readValue(body, PlayerPlayReadyResponse.class);
                return mediaResponse.getPlayerPlayReadyDataResponse().getPlayerPlayReady();
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
        }
        return null;

    }
    /**
     * Same request shape as get_media_playready, but aimed at the HLS endpoint, and unwrapped
     * through the HLS data envelope.
     */
    public PlayerHls get_media_hls(String media){
        try {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("token", SessionStore.getToken());
            params.put("media",media);
            Message msg_callback = super.get(API.getMediaHls(), params);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                PlayerHlsResponse mediaResponse = mapper.readValue(body, PlayerHlsResponse.class);
                return mediaResponse.getPlayerHlsDataResponse().getPlayer();
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
        }
        return null;
    }
    /**
     * Needs no token and returns the whole parsed response rather than an inner model.
     */
    public LegalAdviceResponse get_legal_advice(){
        try {
            Message msg_callback = super.get(API.getLegalAdvice(), null);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                return mapper.readValue(body, LegalAdviceResponse.class);
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
        }
        return null;
    }
    /**
     * Like getBroadCasts, returns the channels of entry 0 of the parsed response, and null on any
     * failure.
     */
    public ChannelList getAllChannels (){
        try {
            Message msg_callback = super.get(API.getAllChannels(), null);
            if (msg_callback.what == 200){
                String body = ((MyResponse)msg_callback.obj).json;
                ChannelListResponse responseData = mapper.readValue(body, ChannelListResponse.class);
                return responseData.get(0).getChannels();
            }else{
                String error_body = ((MyResponse)msg_callback.obj).json;
                ErrorResponse errorResponse = mapper.readValue(error_body,ErrorResponse.class);
                SessionStore.setError(errorResponse);
                errorResponse.getMessage().getError();
            }
        }catch (Exception ex){
        }
        return null;
    }
}
