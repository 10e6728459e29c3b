/*
 * Immutable JSON body that pairs the access token with the record, serialized under the keys
 * access_token and record by the shared Gson.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;
import com.google.gson.annotations.SerializedName;

/** Body of a record upload. */
public class SingleRecordRequest {
    @SerializedName("access_token") public final String accessToken;
    @SerializedName("record") public final Record record;

    public SingleRecordRequest(String accessToken, Record record) {
        this.accessToken = accessToken;
        this.record = record;
    }
}
