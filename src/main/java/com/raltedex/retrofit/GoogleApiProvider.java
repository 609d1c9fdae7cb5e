package com.raltedex.retrofit;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.raltedex.arctrasnporte.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Asks the Google Directions API for the route between two points; the reply body is the raw JSON
 * text, which the screens parse themselves.
 */
public class GoogleApiProvider {

    private static final String BASE_URL = "https://maps.googleapis.com/";
    private final Context context;
    private final IGoogleApi googleApi;

    public GoogleApiProvider(Context context) {
        this.context = context;
        this.googleApi = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(IGoogleApi.class);
    }

    public Call<String> getDirections(LatLng origin, LatLng destination) {
        return googleApi.getDirections(origin.latitude + "," + origin.longitude,
                destination.latitude + "," + destination.longitude,
                context.getResources().getString(R.string.google_maps_key));
    }
}
