/*
 * Background worker that uploads one stored record, named by the activityId input, by choosing an
 * upsert, an update or a new post, and then passes the server's reply to the session queue. A
 * missing session or record fails the work. An I/O error, or a reply the queue rejects, such as a
 * 503, asks WorkManager to retry.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.annotation.VisibleForTesting;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belnovel.mobile.record.Record;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Response;

public final class RecordWorker extends Worker {

    public final UserComponent userComponent;

    public RecordWorker(Context appContext, WorkerParameters workerParams) {
        this(appContext, workerParams, Session.getInstance().getUserComponent());
    }

    @VisibleForTesting
    public RecordWorker(Context appContext, WorkerParameters workerParams, UserComponent userComponent) {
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
        Record record = userComponent.getSessionStorage().getRecord(activityId);

        if (record == null) {
            return Result.failure();
        }

        try {
            Call<SingleRecordResponse> recordCall;

            // Routine records, and S Health records marked as updated, go through upsertRecord,
            // which upserts Routine records by activity ID and routes the rest by record ID.
            if (record.getRecordType() == Record.RecordType.Routine || (record.isSHealthRecord() && record.getExtra("shealth_is_updated") != null)) {
                record.getExtras().remove("shealth_is_updated");
                recordCall = userComponent.getApiClient().upsertRecord(record);
            } else if (record.getRecordID() != null) {
                recordCall = userComponent.getApiClient().updateRecord(record);
            } else {
                recordCall = userComponent.getApiClient().postRecord(record);
            }

            // Runs the call synchronously on the worker thread.
            Response<SingleRecordResponse> response = recordCall.execute();

            if (!userComponent.getSessionQueue().onRecordResponse(record, response)) {
                return Result.retry();
            }
        } catch (IOException e) {
            return Result.retry();
        }

        return Result.success();
    }
}
