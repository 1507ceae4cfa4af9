/*
 * Two overloads of the same GET: with a token, it is sent as the token query parameter; without
 * one, the request carries no query.
 */
package com.raltavo.beinsports.apirest;

import com.raltavo.beinsports.apirest.response.TeamsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The competitions and teams on API_PUSHURL, marked with the subscriptions of the given push token.
 */
public interface TeamsService {

    @GET("api/teams")
    Call<TeamsResponse> getTeams(@Query("token") String token);

    @GET("api/teams")
    Call<TeamsResponse> getTeams();
}
