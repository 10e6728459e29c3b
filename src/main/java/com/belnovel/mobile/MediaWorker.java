/*
 * Background worker that uploads the image of one queued record, named by the activityId input,
 * and hands the server's reply to the session queue. A missing session, record or image file ends
 * the work as failed. An I/O error, or a reply the queue does not accept, asks WorkManager to
 * retry.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Response;

public final class MediaWorker extends Worker {

    public final UserComponent userComponent;

    public MediaWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        // Takes the user component from the current Session, which is null when no session is
        // running.
        this(appContext, workerParams, Session.getInstance().getUserComponent());
    }

    @VisibleForTesting
    public MediaWorker(Context appContext, WorkerParameters workerParams, UserComponent userComponent) {
        super(appContext, workerParams);
        BelnovelMobile.getInstance().initialize(appContext);
        this.userComponent = userComponent;
    }

    @NotNull
    @Override
    public Result doWork() {
        if (userComponent == null) {
            return Result.failure();
        }

        String activityId = getInputData().getString("activityId");
        // The image queue is looked up by the activityId input, while the image file is found by
        // the record's identifier.
        Record record = userComponent.getSessionStorage().getImageRecordQueue().get(activityId);

        if (record == null) {
            return Result.failure();
        }

        File image = userComponent.getSessionStorage().getImage(record.getIdentifier());

        if (image == null) {
            return Result.failure();
        }

        try {
            Call<MediaResponse> recordCall = userComponent.getApiClient().uploadImage(record, image);
            Response<MediaResponse> response = recordCall.execute();

            // The queue returns false for replies that are neither successful nor in the 400 to
            // 499 range, such as 503, so those are retried.
            if (!userComponent.getSessionQueue().onMediaResponse(record, response)) {
                return Result.retry();
            }
        } catch (IOException e) {
            return Result.retry();
        }

        return Result.success();
    }
}
