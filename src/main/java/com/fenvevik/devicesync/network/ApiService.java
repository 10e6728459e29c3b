/*
 * Declares three Retrofit calls: a license fetch and an analytics upload, both sent with
 * caller-built headers, and a form-encoded POST to the path collect. Each path is relative, so it
 * resolves against the base URL of the Retrofit instance that creates the service.
 */
package com.fenvevik.devicesync.network;

import java.util.List;
import java.util.Map;

import com.fenvevik.devicesync.license2.LicenseResponse;
import com.fenvevik.devicesync.network.analytics.UploadRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * The {@link retrofit2.Retrofit} api service interface for the network calls.
 *
 */
public interface ApiService {

    @GET("mck/v1/license/bundleId")
    Call<LicenseResponse> fetchLicense(@HeaderMap final Map<String, String> header);

    @POST("mck/v1/analytics")
    Call<Void> sendAnalytics(@HeaderMap final Map<String, String> header,
                             @Body final List<UploadRequest> body);

    @FormUrlEncoded
    @POST("collect")
    Call<Void> sendCollect(@QueryMap final Map<String, String> query,
                           @Field(value = "ul") final String value);
}
