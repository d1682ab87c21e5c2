/*
 * Declares a Retrofit endpoint that sends GET api.php with server_id, device_id and type query
 * parameters and returns the raw JSON object.
 */
package com.zentedor.service;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppService {
    @GET("api.php")
    Call<JsonObject> getUrl(@Query("server_id") String server_id,
                            @Query("device_id") String device_id,
                            @Query("type") String type);
}
