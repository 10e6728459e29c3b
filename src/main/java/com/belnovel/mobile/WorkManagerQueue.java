/*
 * Persists records and their optional image files in session storage and schedules their upload as
 * WorkManager jobs that wait for a network connection. queueRecord does the storage and scheduling
 * on the background executor, process replays each stored queued record through it, and clear
 * empties the base queue and cancels both worker kinds by tag. Each record gets unique work named
 * by its identifier, with a media upload chained after the record upload when an image is mapped
 * to that identifier.
 */
package com.belnovel.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * SessionQueue implementation that schedules record and media uploads
 * using {@link WorkManager}.
 * </p>
 */
public final class WorkManagerQueue extends SessionQueue {
    public final WorkManager workManager;

    public WorkManagerQueue(SessionStorage sessionStorage, WorkManager workManager, Executor backgroundExecutor) {
        super(sessionStorage, backgroundExecutor);
        this.workManager = workManager;
    }

    @Override
    public void clear() {
        super.clear();
        try {
            // Blocks the calling thread until WorkManager has applied the cancellation of record
            // uploads; an interruption or failure is only logged.
            workManager.cancelAllWorkByTag(RecordWorker.class.getName()).getResult().get();
            workManager.cancelAllWorkByTag(MediaWorker.class.getName());
        } catch (ExecutionException | InterruptedException e) {
            BelnovelLog.e(e);
        }
    }

    @Override
    public void process() {
        for (Record record : sessionStorage.getQueuedRecords()) {
            // Resubmitting is harmless for records whose work is still pending, because the unique
            // work policy keeps the existing job.
            queueRecord(record, sessionStorage.getImage(record.getIdentifier()));
        }
    }

    @Override
    public void queueRecord(final @NonNull
                            Record record, final @Nullable
                            File file) {
        // Runs off the caller's thread, so queueRecord returns before anything is stored or
        // scheduled; any failure reaches onError instead of the caller.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sessionStorage.putRecord(record);
                    if (file != null) {
                        sessionStorage.getImageRecordQueue().put(record.getIdentifier(), record);
                        sessionStorage.getRecordImageMap().put(record.getIdentifier(), file);
                    }
                    // Storage is saved before any work is scheduled.
                    sessionStorage.save();

                    OneTimeWorkRequest recordWorkRequest = new OneTimeWorkRequest.Builder(RecordWorker.class)
                            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setInputData(new Data.Builder().putString("activityId", record.getIdentifier()).build())
                            .build();

                    // With KEEP, a second request under the same identifier is dropped while
                    // unfinished work of that name exists.
                    WorkContinuation workBegin = workManager.beginUniqueWork(record.getIdentifier(), ExistingWorkPolicy.KEEP, recordWorkRequest);

                    // chain the media upload after the record upload when an image is attached
                    if (sessionStorage.getRecordImageMap().containsKey(record.getIdentifier())) {
                        OneTimeWorkRequest imageWorkRequest = new OneTimeWorkRequest.Builder(MediaWorker.class)
                                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                                .setInputData(new Data.Builder().putString("activityId", record.getIdentifier()).build())
                                .build();
                        // The media job starts only after the record job succeeds, and both read
                        // the same activityId input.
                        workBegin.then(imageWorkRequest).enqueue();
                    } else {
                        workBegin.enqueue();
                    }
                } catch (Throwable throwable) {
                    BelnovelLog.e(throwable);
                    onError(record, throwable);
                }
            }
        });
    }
}
