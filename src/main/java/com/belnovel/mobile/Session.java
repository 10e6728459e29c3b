/*
 * Abstract base of the upload session with one lazily created shared instance: getInstance loads
 * any saved SessionData, rebuilds a UserComponent around it, wraps that in a SessionImpl and
 * registers the session as the component queue's listener. Subclasses implement starting, ending
 * and submitting; this class holds the component, the connection listeners and a weakly held
 * SessionListener. Accessors tolerate a missing component, so calls made before a user exists
 * return null or empty data rather than failing.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The signed-in device-cloud user's session: submits records and tells listeners of the results.
 * The one instance restores the stored session, if any, when it is first asked for.
 */
public abstract class Session {
    /** Told when a session starts and when it stops, with the records still queued. */
    public abstract static class SessionConnectionListener {
        public abstract void onSessionStarted(User user);

        public abstract void onSessionStopped(User user, List<Record> records);
    }

    /**
     * Public and mutable; getInstance builds a session only while this is null.
     */
    public static Session instance;
    protected UserComponent userComponent;
    protected final Set<SessionConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    /**
     * Held weakly, so the session never keeps a listener alive; the caller must hold its own
     * strong reference, or getSessionListener turns null.
     */
    protected WeakReference<SessionListener> sessionListener = new WeakReference<>(null);

    public Session(UserComponent userComponent) {
        this.userComponent = userComponent;
    }

    public static synchronized Session getInstance() {
        if (instance == null) {
            SessionData stored = SessionData.load();
            // No stored session means a null component; the session is still created, with no
            // user, and the queue wiring below is skipped.
            UserComponent component = stored == null ? null : UserComponent.builder(stored.getUser())
                    .withSessionStorage(stored)
                    .withContext(BelnovelMobile.getApplicationContext())
                    .build();
            SessionImpl session = new SessionImpl(component);
            if (component != null) {
                component.getSessionQueue().setQueueListener(session);
            }
            instance = session;
        }
        return instance;
    }

    public boolean callbacksAreSilenced() {
        return false;
    }

    public UserComponent getUserComponent() {
        return userComponent;
    }

    public User getUser() {
        return userComponent == null ? null : userComponent.getUser();
    }

    public SessionListener getSessionListener() {
        return sessionListener.get();
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = new WeakReference<>(listener);
    }

    public void addSessionConnectionListener(SessionConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(int peripheralID) {
        if (userComponent == null) {
            // Without a component a fresh empty map is returned, so writes to it are lost.
            return new ConcurrentHashMap<>();
        }
        return userComponent.getSessionStorage().getDataForBluetoothPeripheralID(peripheralID);
    }

    public void setDataForBluetoothPeripheral(int peripheralID, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data) {
        if (userComponent != null) {
            userComponent.getSessionStorage().setDataForBluetoothPeripheral(peripheralID, data);
            // Saved at once, so peripheral data survives a restart; does nothing while there is no
            // component.
            userComponent.getSessionStorage().save();
        }
    }

    public abstract void startSessionWithUser(User user);

    public abstract void endSession();

    public abstract List<Record> getQueuedRecords();

    public abstract void submitRecord(Record record);

    public abstract void submitRecords(Collection<Record> records);

    public abstract void submitRecord(Record record, Bitmap image);
}
