/*
 * Builds Retrofit calls against the remote record service to create, update and upsert records and
 * to upload a record's image. Each call is addressed by the current user's organization ID, user
 * ID and the record type's name, and carries the user's access token. Calls are returned without
 * being run, so the caller chooses when and how to execute them.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * Implementation of APIClient that connects to the real remote server
 */
public final class ApiController implements APIClient {
    public final V1ApiService apiService;
    public final User user;

    /**
     * Constructor for the {@link ApiController}
     *
     * @param api the service used for performing the API calls
     * @param user the user the calls are being made against
     */
    public ApiController(V1ApiService api, User user) {
        apiService = api;
        this.user = user;
    }

    @Override
    public Call<SingleRecordResponse> postRecord(Record record) {
        // The access token goes both inside the request body and as a separate call argument.
        SingleRecordRequest request = new SingleRecordRequest(user.getAccessToken(), record);
        return apiService.postRecord(
            user.getOrganizationID(),
            user.getBelnovelUserID(),
            record.getRecordType().getTypeName(),
            request,
                user.getAccessToken()
        );
    }

    @Override
    public Call<SingleRecordResponse> updateRecord(Record record) {
        SingleRecordRequest request = new SingleRecordRequest(user.getAccessToken(), record);
        // An update targets an existing server record, so the record's ID is part of the address.
        return apiService.putRecord(
            user.getOrganizationID(),
            user.getBelnovelUserID(),
            record.getRecordType().getTypeName(),
            record.getRecordID(),
            request,
                user.getAccessToken()
        );
    }

    @Override
    public Call<MediaResponse> uploadImage(Record record, File file) {
        // The file is sent as a form part named media, under the file's own name.
        RequestBody mediaFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part fileUpload = MultipartBody.Part.createFormData("media", file.getName(), mediaFile);
        return apiService.postImage(
            user.getOrganizationID(),
            user.getBelnovelUserID(),
            record.getRecordType().getTypeName(),
            record.getRecordID(),
            fileUpload,
            user.getAccessToken(),
            user.getAccessToken()
        );
    }

    @Override
    public Call<SingleRecordResponse> upsertRecord(Record record) {
        // Routine records are upserted by activity ID, so they need no server record ID.
        if (record.getRecordType().equals(Record.RecordType.Routine)) {
            SingleRecordRequest request = new SingleRecordRequest(user.getAccessToken(), record);
            return apiService.putRecordByActivityId(
                user.getOrganizationID(),
                user.getBelnovelUserID(),
                record.getRecordType().getTypeName(),
                record.getActivityID(),
                request,
                user.getAccessToken()
            );
        } else {
            // Other types are routed by record ID: "abc" gives an update, while null or "" gives a
            // new post.
            return record.getRecordID() != null && ! record.getRecordID().isEmpty() ? updateRecord(record) : postRecord(record);
        }
    }
}
