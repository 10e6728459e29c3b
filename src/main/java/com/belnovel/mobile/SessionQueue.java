package com.belnovel.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belnovel.mobile.record.Media;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Abstraction for a session queue which manages how to upload a record and when to upload one
 */
public abstract class SessionQueue {
    public QueueListener queueListener;
    public Executor backgroundExecutor;
    public SessionStorage sessionStorage;

    /**
     * Session queue constructor
     *
     * @param sessionStorage the storage location for queued data
     * @param backgroundExecutor the executor that runs tasks
     */
    public SessionQueue(SessionStorage sessionStorage, Executor backgroundExecutor) {
        this.sessionStorage = sessionStorage;
        this.backgroundExecutor = backgroundExecutor;
    }

    /**
     * Clears the queue state. Does nothing by default.
     */
    public void clear() {}

    /**
     * How to queue a new record
     *
     * @param record the new record to queue
     * @param image the image associated with the record
     */
    public abstract void queueRecord(@NonNull Record record, @Nullable File image);

    /**
     * Return the current queue listener to which events are fired
     *
     * @return the current queue listener to which events are fired
     */
    public QueueListener getQueueListener() {
        return queueListener;
    }

    /**
     * Starts a new upload process for all records stored in the storage object
     */
    public abstract void process();

    /**
     * Return an unmodifiable list of the currently queued records
     *
     * @return an unmodifiable list of the currently queued records
     */
    public List<Record> getQueuedRecords() {
        // A snapshot copy, so later queue changes do not show through the returned list.
        return Collections.unmodifiableList(new ArrayList<>(sessionStorage.getQueuedRecords()));
    }

    public void onError(Record record, Throwable e) {
        if (getQueueListener() != null) {
            getQueueListener().onError(record, e);
        }
    }

    public boolean onMediaResponse(final Record record, Response<MediaResponse> response) {
        // Any reply below 500 is final, so its stored image and queue entries are removed in the
        // background; 5xx replies keep them for a retry.
        if (response.code() <= 499) {
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sessionStorage.deleteFile(record.getIdentifier());
                    sessionStorage.getImageRecordQueue().remove(record.getIdentifier());
                    sessionStorage.getRecordImageMap().remove(record.getIdentifier());
                    sessionStorage.save();
                }
            });
        }

        // Returns true when the reply is final: success or a 4xx error. False for 5xx means retry.
        if (response.isSuccessful()) {
            MediaResponse mediaResponse = response.body();

            if (mediaResponse != null) {
                if (mediaResponse.media != null) {
                    record.setMedia(new Media[]{mediaResponse.media});
                }
            }

            if (queueListener != null) {
                queueListener.onRecordProcessed(record);
            }
            return true;
        } else if (response.code() >= 400 && response.code() <= 499) {
            onError(record, new HttpException(response));
            return true;
        }
        return false;
    }

    public boolean onRecordResponse(final Record record, Response<SingleRecordResponse> response) {
        // Any reply below 500 removes the record from storage; 5xx keeps it for a retry.
        if (response.code() <= 499) {
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sessionStorage.removeRecord(record);
                    sessionStorage.save();
                }
            });
        }

        if (response.isSuccessful()) {
            SingleRecordResponse singleRecordResponse = response.body();

            if (singleRecordResponse != null) {
                if (singleRecordResponse.getRecord() != null) {
                    Record r = singleRecordResponse.getRecord();

                    // The image queue entry is replaced with the server's record only if it
                    // already exists, so it keeps the server-assigned fields.
                    if (sessionStorage.getImageRecordQueue().containsKey(r.getIdentifier()) && r.getIdentifier() != null) {
                        sessionStorage.getImageRecordQueue().put(r.getIdentifier(), r);
                    }

                    if (getQueueListener() != null) {
                        getQueueListener().onRecordProcessed(r);
                    }
                }
            }

            return true;
        } else if (response.code() >= 400 && response.code() <= 499) {
            onError(record, new HttpException(response));
            return true;
        }
        return false;
    }

    /**
     * Set the queue listener for the session queue.
     *
     * @param queueListener the {@link QueueListener} implementation which will receive queue events.
     */
    public void setQueueListener(QueueListener queueListener) {
        this.queueListener = queueListener;
    }
}
