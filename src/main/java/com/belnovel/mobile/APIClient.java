/*
 * Each method returns a Retrofit Call that does nothing until the caller executes or enqueues it;
 * uploadImage pairs a file with its record.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.io.File;

import retrofit2.Call;

/** The device-cloud record calls of a user. */
public interface APIClient {
    Call<SingleRecordResponse> postRecord(Record record);

    Call<SingleRecordResponse> updateRecord(Record record);

    Call<SingleRecordResponse> upsertRecord(Record record);

    Call<MediaResponse> uploadImage(Record record, File file);
}
