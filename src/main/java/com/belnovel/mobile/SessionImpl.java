/*
 * Session implementation that holds at most one user component and also listens to that
 * component's queue. Starting a session ends any current one, stores the user in new session data,
 * builds the component, registers itself as the queue listener and notifies the connection
 * listeners. Submitted records of type None or THIRD_PARTY are dropped, and the rest are queued,
 * optionally with an image. Queue callbacks are passed on to the session listener on the main
 * thread unless callbacks are silenced.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SessionImpl extends Session implements QueueListener {

    public SessionImpl(UserComponent userComponent) {
        super(userComponent);
        if (userComponent != null) {
            BelnovelLog.i("Loaded Belnovel user session");
            BelnovelLog.d(userComponent.getUser().toString());
        }
    }

    private void fireConnectionListeners(User user) {
        for (SessionConnectionListener sessionConnectionListener : Collections.unmodifiableSet(connectionListeners)) {
            // Null entries in the listener set are skipped.
            if (sessionConnectionListener != null) {
                sessionConnectionListener.onSessionStarted(user);
            }
        }
    }

    @Override
    public void endSession() {
        if (userComponent != null) {
            User user = userComponent.getUser();
            for (SessionConnectionListener sessionConnectionListener : Collections.unmodifiableSet(connectionListeners)) {
                if (sessionConnectionListener != null) {
                    // Listeners get the records that are still queued, read before the component
                    // is cleared below.
                    sessionConnectionListener.onSessionStopped(user, userComponent.getSessionQueue().getQueuedRecords());
                }
            }
            userComponent.clear();
            BelnovelLog.i("Belnovel user session ended");
            BelnovelLog.d(user.toString());
        }
        // These steps run even when no session is active, so the session data file is always
        // removed.
        userComponent = null;
        SessionData.deleteSessionDataFile();
    }

    @Override
    public List<Record> getQueuedRecords() {
        if (getUserComponent() != null) {
            return getUserComponent().getSessionQueue().getQueuedRecords();
        }
        return Collections.emptyList();
    }

    @Override
    public void onError(final Record record, final Throwable error) {
        // The listener is read once, so the posted task calls the same instance that was checked
        // for null.
        final SessionListener listener = sessionListener.get();

        if(listener != null && !callbacksAreSilenced()) {
            // Posting to the main looper makes the listener run on the main thread, whichever
            // thread reported the result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.didFailToSubmitRecord(record, new com.belnovel.mobile.Error(error));
                }
            });
        }
    }

    @Override
    public void onRecordProcessed(final Record record) {
        final SessionListener listener = sessionListener.get();

        if (listener != null && !callbacksAreSilenced()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.didSubmitRecord(record);
                }
            });
        }
    }

    @Override
    public void startSessionWithUser(User user) {
        if (user != null) {
            // Ending the old session first fires its stop callbacks and deletes its data file
            // before this user is stored.
            if (getUserComponent() != null) {
                endSession();
            }

            SessionData storage = new SessionData();
            storage.storeUser(user);

            userComponent = UserComponent.builder(user)
                .withSessionStorage(storage)
                .withContext(BelnovelMobile.getApplicationContext())
                .build();

            // Registered before any record is queued, so upload results reach onRecordProcessed
            // and onError here.
            userComponent.getSessionQueue().setQueueListener(this);
            fireConnectionListeners(user);
            BelnovelLog.i("Belnovel User session started");
            BelnovelLog.d(user.toString());
        }
    }

    @Override
    public void submitRecord(Record record) {

        if (getUser() == null) {
            onError(record, new InvalidUserException("Invalid User"));
        }

        // A single record is wrapped in a one-element list and follows the same path as a batch.
        if (record != null && record.getRecordType() != Record.RecordType.None && record.getRecordType() != Record.RecordType.THIRD_PARTY) {
            submitRecords(Collections.singletonList(record));
        }
    }

    @Override
    public void submitRecords(Collection<Record> records) {
        if (records != null) {
            // With no session, nothing is queued and no error is reported.
            if (getUserComponent() != null) {
                BelnovelLog.d("submitted records size is " + records.size());
                for (Record record : records) {

                    if (getUser() == null) {
                        onError(record, new InvalidUserException("Invalid User"));
                        // Returning here stops at the first record when the user is missing, and
                        // records before it stay queued.
                        return;
                    }

                    if (record.getRecordType() != Record.RecordType.None && record.getRecordType() != Record.RecordType.THIRD_PARTY) {
                        // Records submitted this way are queued without an image.
                        getUserComponent().getSessionQueue().queueRecord(record, null);
                    }
                }
                BelnovelLog.d("Queued records size is " + getUserComponent().getSessionQueue().getQueuedRecords().size());
            }
        }
    }

    @Override
    public void submitRecord(Record record, Bitmap image) {
        if (getUser() == null) {
            onError(record, new InvalidUserException("Invalid User"));
        } else if (record == null || image == null) {
            // Nothing to submit without both a record and an image
        } else if (record.getRecordType() != Record.RecordType.None && record.getRecordType() != Record.RecordType.THIRD_PARTY) {
            // The bitmap is saved through session storage first, and the returned File is queued
            // with the record.
            File file = getUserComponent().getSessionStorage().saveImageForRecord(record, image);
            getUserComponent().getSessionQueue().queueRecord(record, file);
        }
    }
}
