/*
 * Two callbacks for upload outcomes; the failure one takes java.lang.Error, the supertype of the
 * SDK's Error wrapper.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

/**
 * Told on the main thread of each record the session uploaded or failed to upload.
 */
public interface SessionListener {
    void didSubmitRecord(Record record);

    void didFailToSubmitRecord(Record record, java.lang.Error error);
}
