package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

/**
 * Receives the outcome of each record the queue uploads.
 */
public interface QueueListener {
    /**
     * Called when a {@link com.belnovel.mobile.record.Record} was successfully processed
     * @param record The record that was successfully processed
     */
    void onRecordProcessed(Record record);

    /**
     * Called whenever there is an failure while queuing and uploading a
     * {@link com.belnovel.mobile.record.Record} to the servers
     * @param record The record that failed to upload
     * @param e The exception data for the failure that occurred
     */
    void onError(Record record, Throwable e);
}
