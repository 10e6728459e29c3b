package com.fenvevik.devicesync.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A utility class for accessing exposed {@link ApiService}s.
 *
 */
public class RetrofitClient {

    /**
     * A JSON to Java object converter.
     */
    public static GsonConverterFactory gsonFactory = GsonConverterFactory.create();

    /**
     * An (HTTP and HTTPS) request generator.
     */
    public static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    /**
     * Instance of DefaultClientConfigurator that allows to add/modify default OkHttpClient Builder.
     */
    public static DefaultClientConfigurator clientConfigurator = new DefaultClientConfigurator();

    /** The SDK's API url; from the string resource fenvevik_api_url when a sync helper is made. */
    public static String apiUrl = "https://app.glucosesync.example/";

    public static Retrofit apiRetrofit;

    public static Retrofit analyticsRetrofit;

    /**
     * Returns exposed {@link ApiService} for backend API calls.
     *
     * @return an {@link ApiService} implementation
     */
    public static ApiService getApiService() {
        // The configurator runs on every call, even after the Retrofit instance is built, so later
        // changes only reach clients built afterwards.
        clientConfigurator.configure(clientBuilder);
        // Built lazily and kept for the life of the process. The check is not synchronized, so two
        // threads calling at once may each build one.
        if (apiRetrofit == null) {
            apiRetrofit = new Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .addConverterFactory(gsonFactory)
                    .client(clientBuilder.build())
                    .build();
        }

        // Each call creates a new service proxy, but all proxies share the cached Retrofit
        // instance and its client.
        return apiRetrofit.create(ApiService.class);
    }

    /**
     * Returns exposed {@link ApiService} for Google Analytics API calls.
     *
     * @return an {@link ApiService} implementation
     */
    public static ApiService getAnalyticsService() {
        // Uses the same builder as the API client, so any configuration also applies to analytics
        // traffic.
        clientConfigurator.configure(clientBuilder);
        if (analyticsRetrofit == null) {
            // The client is built from the builder when this instance is first created. Changes
            // made to the builder later don't reach it.
            analyticsRetrofit = new Retrofit.Builder()
                    .baseUrl("https://www.google-analytics.com/")
                    .addConverterFactory(gsonFactory)
                    .client(clientBuilder.build())
                    .build();
        }

        return analyticsRetrofit.create(ApiService.class);
    }
}
