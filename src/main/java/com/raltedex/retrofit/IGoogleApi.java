/*
 * Retrofit call for the Directions JSON endpoint; origin, destination and key become query
 * parameters, and the body arrives as a String.
 */
package com.raltedex.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Google Directions API, JSON output.
 */
public interface IGoogleApi {

    @GET("maps/api/directions/json")
    Call<String> getDirections(@Query("origin") String origin, @Query("destination") String destination, @Query("key") String key);
}
