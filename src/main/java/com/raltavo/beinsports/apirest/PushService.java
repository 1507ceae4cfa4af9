/*
 * Retrofit interface for three form-encoded POSTs: registering a user with country, language and
 * platform, subscribing a user to a team, and marking a notification read by id. The paths are
 * relative, so they resolve against whatever base URL the Retrofit instance is built with.
 */
package com.raltavo.beinsports.apirest;

import com.raltavo.beinsports.apirest.response.RegisterPushResponse;
import com.raltavo.beinsports.apirest.response.SubscribePushResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The push registration and subscription endpoints on API_PUSHURL.
 */
public interface PushService {

    @FormUrlEncoded
    @POST("api/register")
    Call<RegisterPushResponse> registryPush(@Field("user") String user, @Field("country") String country,
                                            @Field("language") String language, @Field("platform") String platform);

    @FormUrlEncoded
    @POST("api/subscribe")
    Call<SubscribePushResponse> subscribePush(@Field("user") String user, @Field("team") String team,
                                              @Field("platform") String platform);

    @FormUrlEncoded
    @POST("api/notification/read")
    Call<SubscribePushResponse> sendNotificationRead(@Field("id") int id);
}
