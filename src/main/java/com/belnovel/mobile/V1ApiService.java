/*
 * Retrofit interface whose calls go to
 * organizations/{organization_id}/users/{user_id}/{record_type} relative to the base url. Each
 * call carries a token in the Authorization header; postImage also takes a second token argument
 * as the access_token query parameter and sends the image as one multipart part. Retrofit
 * URL-encodes path values and throws when a path value is null as the call is built.
 */
package com.belnovel.mobile;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The device-cloud upload API, relative to the SDK's API url. */
public interface V1ApiService {
    String RECORDS = "organizations/{organization_id}/users/{user_id}/{record_type}";

    @POST(RECORDS)
    Call<SingleRecordResponse> postRecord(@Path("organization_id") String organizationId, @Path("user_id") String userId,
                                          @Path("record_type") String recordType, @Body SingleRecordRequest request,
                                          @Header("Authorization") String accessToken);

    /**
     * Updates one record by its id, e.g. ids o, u, t and r give organizations/o/users/u/t/r.
     */
    @PUT(RECORDS + "/{record_id}")
    Call<SingleRecordResponse> putRecord(@Path("organization_id") String organizationId, @Path("user_id") String userId,
                                         @Path("record_type") String recordType, @Path("record_id") String recordId,
                                         @Body SingleRecordRequest request, @Header("Authorization") String accessToken);

    /**
     * The same update, addressed by an activity id under the fixed activity segment instead of by
     * the record id.
     */
    @PUT(RECORDS + "/activity/{activity_id}")
    Call<SingleRecordResponse> putRecordByActivityId(@Path("organization_id") String organizationId, @Path("user_id") String userId,
                                                     @Path("record_type") String recordType, @Path("activity_id") String activityId,
                                                     @Body SingleRecordRequest request, @Header("Authorization") String accessToken);

    @Multipart
    @POST(RECORDS + "/{record_id}/media")
    Call<MediaResponse> postImage(@Path("organization_id") String organizationId, @Path("user_id") String userId,
                                  @Path("record_type") String recordType, @Path("record_id") String recordId,
                                  @Part MultipartBody.Part media, @Header("Authorization") String authorization,
                                  @Query("access_token") String accessToken);
}
