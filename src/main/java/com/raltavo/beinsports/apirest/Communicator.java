/*
 * Starts asynchronous Retrofit calls for video-on-demand lists, teams and push registration, and
 * reports each result on the shared EventBus instead of returning it. Each method gets a service
 * from Injector for the base or push URL and enqueues the call. In onResponse, a non-2xx error
 * body is first stored in SessionStore with authorized set to 0, and then a typed event holding
 * response.body() is posted. Transport or conversion failures reach onFailure, which posts an
 * ErrorEvent with -2 and the throwable's message. Subscribers must be registered before a call
 * completes, or they miss its event.
 */
package com.raltavo.beinsports.apirest;

import com.google.gson.Gson;
import com.raltavo.beinsports.BeinSportsApplication;
import com.raltavo.beinsports.apirest.response.ErrorEvent;
import com.raltavo.beinsports.apirest.response.RegisterPushEvent;
import com.raltavo.beinsports.apirest.response.RegisterPushResponse;
import com.raltavo.beinsports.apirest.response.SubscribePushEvent;
import com.raltavo.beinsports.apirest.response.SubscribePushResponse;
import com.raltavo.beinsports.apirest.response.TeamsEvent;
import com.raltavo.beinsports.apirest.response.TeamsResponse;
import com.raltavo.beinsports.apirest.response.VodCategoriesResponse;
import com.raltavo.beinsports.apirest.response.VodServiceEvent;
import com.raltavo.beinsports.apirest.response.VodServiceResponse;
import com.raltavo.beinsports.apirest.response.VodsCategoriesEvent;
import com.raltavo.beinsports.apirest.response.VodsEvent;
import com.raltavo.beinsports.apirest.response.VodsResponse;
import com.raltavo.beinsports.apirest.response.VodsTabletCategoriesEvent;
import com.raltavo.beinsports.apirest.response.VodsTabletCategoriesResponse;
import com.raltavo.beinsports.response.ErrorResponse;

import java.util.List;

import unnamed.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import unnamed.SessionStore;

public class Communicator extends BeinSportsApplication {

    private static final String TAG = "Communicator";

    /**
     * API_BASEURL is inherited from BeinSportsApplication. The slash is appended because Retrofit
     * rejects a base URL that does not end in "/".
     */
    public static String getURL(){
        return API_BASEURL + "/";
    }
    /**
     * Returned as is, so API_PUSHURL must already end in "/" for Retrofit to accept it.
     */
    public static String getPushURL(){
        return API_PUSHURL;
    }

    /**
     * Sends the app version name with the request. Each call builds a fresh service, client and
     * Retrofit through Injector, and only the disk cache is shared between them.
     */
    public void getVodCategories() {

        Call<List<VodCategoriesResponse>> call = Injector.provideVodsService(getURL()).getVodCategories(AppUtils.getAppVersionName());
        call.enqueue(new Callback<List<VodCategoriesResponse>>() {
            @Override
            public void onResponse(Call<List<VodCategoriesResponse>> call, Response<List<VodCategoriesResponse>> response) {

                // isSuccessful covers codes 200 to 299. For any other code the error body is read
                // once as a string and parsed with Gson. A body that fails to parse only prints a
                // stack trace and leaves the stored error unchanged.
                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        // Any non-2xx code resets the authorized flag, not only an authentication
                        // error, and the same holds in every method of this class.
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                // Posted in both cases. Retrofit's body() is null for a non-2xx response, so
                // subscribers must check the event's content for null.
                BusProvider.getInstance().post(new VodsCategoriesEvent(response.body()));
            }

            @Override
            public void onFailure(Call<List<VodCategoriesResponse>> call, Throwable t) {
                // Reached without an HTTP response, for example with no connection or a body the
                // Gson converter cannot read. HTTP errors do not come here; they arrive as normal
                // events with null content.
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * current and perPage are passed unchanged, for example current 2 with perPage 20. The page
     * arrives as a VodsEvent.
     */
    public void getVods(int current, int perPage) {

        Call<VodsResponse> call = Injector.provideVodsService(getURL()).postVods(AppUtils.getAppVersionName(),
                current, perPage);
        call.enqueue(new Callback<VodsResponse>() {
            @Override
            public void onResponse(Call<VodsResponse> call, Response<VodsResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new VodsEvent(response.body()));
            }

            @Override
            public void onFailure(Call<VodsResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Adds a category id to the two-argument overload. Both overloads post VodsEvent, so a
     * subscriber cannot tell a filtered page from an unfiltered one by event type.
     */
    public void getVods(int current, int perPage, int cat) {

        Call<VodsResponse> call = Injector.provideVodsService(getURL()).postVods(AppUtils.getAppVersionName(),
                current, perPage, cat);
        call.enqueue(new Callback<VodsResponse>() {
            @Override
            public void onResponse(Call<VodsResponse> call, Response<VodsResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new VodsEvent(response.body()));
            }

            @Override
            public void onFailure(Call<VodsResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Sends the vod and tech values as given, and the reply arrives as VodServiceEvent.
     */
    public void getVodService(String vod, String tech) {

        Call<VodServiceResponse> call = Injector.provideVodsService(getURL()).postVodsService(AppUtils.getAppVersionName(),
                vod, tech);
        call.enqueue(new Callback<VodServiceResponse>() {
            @Override
            public void onResponse(Call<VodServiceResponse> call, Response<VodServiceResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new VodServiceEvent(response.body()));
            }

            @Override
            public void onFailure(Call<VodServiceResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Same flow as getVodCategories, but against the tablet categories endpoint, and it posts
     * VodsTabletCategoriesEvent.
     */
    public void getVodTabletCategories() {

        Call<List<VodsTabletCategoriesResponse>> call = Injector.provideVodsService(getURL()).getVodTabletCategories(AppUtils.getAppVersionName());
        call.enqueue(new Callback<List<VodsTabletCategoriesResponse>>() {
            @Override
            public void onResponse(Call<List<VodsTabletCategoriesResponse>> call, Response<List<VodsTabletCategoriesResponse>> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new VodsTabletCategoriesEvent(response.body()));
            }

            @Override
            public void onFailure(Call<List<VodsTabletCategoriesResponse>> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Uses the push URL and the client without the 4-minute cache rewrite, so team data follows
     * the server's own cache headers. A null lang picks the service overload that sends no
     * language at all.
     */
    public void getTeams(String lang) {

        Call<TeamsResponse> call;
        if (lang != null)
            call = Injector.provideTeamsService(getPushURL()).getTeams(lang);
        else
            call = Injector.provideTeamsService(getPushURL()).getTeams();
        call.enqueue(new Callback<TeamsResponse>() {
            @Override
            public void onResponse(Call<TeamsResponse> call, Response<TeamsResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new TeamsEvent(response.body()));
            }

            @Override
            public void onFailure(Call<TeamsResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Sends user, country and language for push registration, and the result arrives as
     * RegisterPushEvent.
     */
    public void pushRegistry(String user, String country, String language) {

        // The platform parameter is always the literal "Android".
        Call<RegisterPushResponse> call = Injector.providePushServie(getPushURL()).registryPush(user, country, language, "Android");
        call.enqueue(new Callback<RegisterPushResponse>() {
            @Override
            public void onResponse(Call<RegisterPushResponse> call, Response<RegisterPushResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new RegisterPushEvent(response.body()));
            }

            @Override
            public void onFailure(Call<RegisterPushResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Sends user and team to subscribePush with platform "Android", and the result arrives as
     * SubscribePushEvent.
     */
    public void pushSubscribe(String user, String team) {

        Call<SubscribePushResponse> call = Injector.providePushServie(getPushURL()).subscribePush(user, team, "Android");
        call.enqueue(new Callback<SubscribePushResponse>() {
            @Override
            public void onResponse(Call<SubscribePushResponse> call, Response<SubscribePushResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new SubscribePushEvent(response.body()));
            }

            @Override
            public void onFailure(Call<SubscribePushResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

    /**
     * Its reply is also posted as SubscribePushEvent, so subscribers to that event receive results
     * from both this call and pushSubscribe.
     */
    public void sendNotificationRead(int notification) {

        Call<SubscribePushResponse> call = Injector.providePushServie(getPushURL()).sendNotificationRead(notification);
        call.enqueue(new Callback<SubscribePushResponse>() {
            @Override
            public void onResponse(Call<SubscribePushResponse> call, Response<SubscribePushResponse> response) {

                if (!response.raw().isSuccessful()) {

                    try {
                        Gson gson = new Gson();
                        SessionStore.setError(gson.fromJson(response.errorBody().string(), ErrorResponse.class));
                        SessionStore.setAuthorized(0);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                BusProvider.getInstance().post(new SubscribePushEvent(response.body()));
            }

            @Override
            public void onFailure(Call<SubscribePushResponse> call, Throwable t) {
                BusProvider.getInstance().post(new ErrorEvent(-2, t.getMessage()));
            }
        });
    }

}
