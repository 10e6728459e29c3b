/*
 * Gson fills record by reflection from the response's record key; it stays null when that key is
 * absent.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;
import com.google.gson.annotations.SerializedName;

/** The stored record, as the upload API answers it. */
public class SingleRecordResponse {
    @SerializedName("record") public Record record;

    public Record getRecord() {
        return record;
    }
}
