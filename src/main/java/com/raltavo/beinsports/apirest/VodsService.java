/*
 * Retrofit interface for the VOD catalogue: category lists as JSON arrays for phone and tablet,
 * VOD lists by category and subcategory, and the service call that returns a playback manifest.
 * Every method sends the version value, either as a query parameter or as a form field.
 */
package com.raltavo.beinsports.apirest;

import com.raltavo.beinsports.apirest.response.VodCategoriesResponse;
import com.raltavo.beinsports.apirest.response.VodServiceResponse;
import com.raltavo.beinsports.apirest.response.VodsResponse;
import com.raltavo.beinsports.apirest.response.VodsTabletCategoriesResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The VOD endpoints on API_BASEURL.
 */
public interface VodsService {

    @GET("vods/categories")
    Call<List<VodCategoriesResponse>> getVodCategories(@Query("version") String version);

    @GET("vods/categories/events")
    Call<List<VodsTabletCategoriesResponse>> getVodTabletCategories(@Query("version") String version);

    /**
     * The two postVods overloads differ only in the orden field; this shorter one leaves it out of
     * the form entirely instead of sending a default.
     */
    @FormUrlEncoded
    @POST("vods")
    Call<VodsResponse> postVods(@Field("version") String version, @Field("category") int category,
                                @Field("subcategory") int subcategory);

    @FormUrlEncoded
    @POST("vods")
    Call<VodsResponse> postVods(@Field("version") String version, @Field("category") int category,
                                @Field("subcategory") int subcategory, @Field("orden") int orden);

    @FormUrlEncoded
    @POST("media/vod/service")
    Call<VodServiceResponse> postVodsService(@Field("version") String version, @Field("vod") String vod,
                                             @Field("token") String token);
}
