/*
 * Builds one shared Retrofit instance in a static initializer, with 59-second connect, read and
 * write timeouts and Gson conversion, and creates service proxies from it.
 */
package com.zentedor.service;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceLoader {

    public static Retrofit retrofit;
    static OkHttpClient.Builder builder = new OkHttpClient.Builder();

    static {
        builder.connectTimeout(59, TimeUnit.SECONDS);
        builder.readTimeout(59, TimeUnit.SECONDS);
        builder.writeTimeout(59, TimeUnit.SECONDS);

        // The base URL is read once from the api.url system property at class load, falling back
        // to the default.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", "http://www.media-api.example/"))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * The cast is unchecked, so the caller's target type decides X.
     */
    public static <X> X createService(Class serviceClass) {
        return (X) retrofit.create(serviceClass);
    }


}
