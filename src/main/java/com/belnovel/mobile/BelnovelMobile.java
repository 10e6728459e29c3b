/*
 * Process-wide holder of the SDK's application context and API url, both kept in static fields
 * that initialize fills on the shared instance. Storage and Retrofit setup read them, so they must
 * run after initialize; before it the context is null. Listeners registered before the first
 * initialize are told when it completes, and ones added later are not called back.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the SDK: holds the application context and tells its listeners once it is
 * initialized.
 */
public final class BelnovelMobile {
    public interface BelnovelMobileListener {
        void onInitialized();
    }

    public static final BelnovelMobile instance = new BelnovelMobile();
    public static Context applicationContext;
    /** The device-cloud upload API url; from the string resource belnovel_api_url at initialize. */
    public static String apiUrl;
    /**
     * Copy-on-write, so a listener can be added while initialize is iterating without a
     * ConcurrentModificationException.
     */
    public final List<BelnovelMobileListener> listeners = new CopyOnWriteArrayList<>();

    public static BelnovelMobile getInstance() {
        return instance;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Only the first call for an application counts; the workers and services call it again
     * themselves. The record uploads need WorkManager, which is started here unless the app
     * started it.
     */
    public synchronized void initialize(Context context) {
        if (applicationContext != context.getApplicationContext()) {
            applicationContext = context.getApplicationContext();
            apiUrl = applicationContext.getString(R.string.belnovel_api_url);
            try {
                // getInstance throws IllegalStateException when WorkManager has not been
                // initialized, and that exception is the signal to initialize it here with a
                // default configuration.
                WorkManager.getInstance(applicationContext);
            } catch (IllegalStateException notInitialized) {
                WorkManager.initialize(applicationContext, new Configuration.Builder().build());
            }
            for (BelnovelMobileListener listener : listeners) {
                listener.onInitialized();
            }
        }
    }

    public void addListener(BelnovelMobileListener listener) {
        listeners.add(listener);
    }
}
