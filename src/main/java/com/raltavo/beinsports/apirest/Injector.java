/*
 * Builds Retrofit services, each over a new OkHttpClient sharing one 10 MiB disk cache. Both
 * client kinds add a silent logging interceptor and an offline interceptor. With no network, the
 * offline interceptor lets the cache answer with responses up to 7 days stale. The default kind
 * also adds a network interceptor that makes every network response cacheable for 4 minutes.
 * provideTeamsService uses the kind without that rewrite, while the vods and push services use the
 * default.
 */
package com.raltavo.beinsports.apirest;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

import unnamed.AppUtils;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Response;
import okhttp3.Interceptor;
import retrofit2.converter.gson.GsonConverterFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import unnamed.SessionStore;

public class Injector {

    private static final String CACHE_CONTROL = "Cache-Control";

    /**
     * Runs on every service request, so each call gets a fresh Retrofit and OkHttpClient. The Gson
     * converter maps JSON bodies to the service's return types.
     */
    public static Retrofit provideRetrofit(String BASEURL) {
        return new Retrofit.Builder()
                .baseUrl(BASEURL)
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
    private static OkHttpClient provideOkHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor
                (provideHttpLoggingInterceptor())
                .addInterceptor(provideOfflineCacheInterceptor());

        Interceptor cacheIntercep = provideCacheInterceptor();
        // Added as a network interceptor so it runs only when a request actually reaches the
        // server; cache hits skip it. The cache then stores the response with the rewritten
        // header.
        builder.networkInterceptors().add(cacheIntercep);

        // provideCache can return null if creating the cache failed, and OkHttp then runs this
        // client without a cache.
        builder.cache(provideCache());

        return builder.build();
    }

    public static Retrofit provideRetrofitNoSoftCache(String BASEURL) {
        return new Retrofit.Builder()
                .baseUrl(BASEURL)
                .client(provideOkHttpClientNoSoftCache())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static OkHttpClient provideOkHttpClientNoSoftCache() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor
                (provideHttpLoggingInterceptor())
                .addInterceptor(provideOfflineCacheInterceptor());

        builder.cache(provideCache());

        return builder.build();
    }

    // One cache on the directory, shared by every client
    private static Cache cache = null;

    // Define file for cache
    private static synchronized Cache provideCache (){
        // Synchronized so that concurrent first calls create only one Cache on the directory. The
        // size 10 * 1024 * 1024 is 10,485,760 bytes. If creation throws, cache stays null and the
        // next call tries again.
        if (cache == null) try {
            cache = new Cache(new File(SessionStore.getApplication().getCacheDir(), "http-cache"), 10 * 1024 * 1024);
        } catch (Exception e) {
            e.getMessage();
        }
        return cache;
    }

    private static HttpLoggingInterceptor provideHttpLoggingInterceptor(){
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {

            }
        });
        // Level NONE together with the empty log method means nothing is logged. Raising the level
        // alone would still print nothing while log stays empty.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return httpLoggingInterceptor;
    }

    // Define cache interceptor
    public static Interceptor provideCacheInterceptor (){
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The request goes out unchanged, and only its response is altered: whatever
                // Cache-Control the server sent is replaced by max-age=240.
                Response originalResponse = chain.proceed(chain.request());

                // Responses may be reused from the cache for 4 minutes
                int maxAge = (int) TimeUnit.MINUTES.toSeconds(4);

                CacheControl.Builder builder = new CacheControl.Builder();

                builder.maxAge(maxAge, TimeUnit.SECONDS);

                CacheControl cacheControl = builder.build();

                return originalResponse.newBuilder()
                        .header(CACHE_CONTROL, cacheControl.toString())
                        .build();
            }
        };
    }

    // Define off line cache interceptor
    public static Interceptor provideOfflineCacheInterceptor (){
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request request = chain.request();

                // Checked on every request. With network available, the request passes through
                // unchanged.
                if(!AppUtils.isNetworkAvailable(SessionStore.getApplication())) {
                    int maxStale = 7; // valid for 7 days when off line

                    CacheControl.Builder builder = new CacheControl.Builder();

                    builder.maxStale(maxStale, TimeUnit.DAYS);

                    CacheControl tempCacheControl = builder.build();

                    // Only the request's Cache-Control changes. A max-stale of 7 days lets the
                    // shared cache return a stored response up to 7 days past its expiry. If
                    // nothing is cached, the request still goes to the network.
                    request = request.newBuilder()
                            .cacheControl(tempCacheControl)
                            .build();
                }

                return chain.proceed(request);
            }
        };
    }

    public static TeamsService provideTeamsService(String BASEURL) {
        return provideRetrofitNoSoftCache(BASEURL).create(TeamsService.class);
    }
    public static VodsService provideVodsService(String BASEURL) {
        return provideRetrofit(BASEURL).create(VodsService.class);
    }
    public static PushService providePushServie(String BASEURL) {
        return provideRetrofit(BASEURL).create(PushService.class);
    }

}
