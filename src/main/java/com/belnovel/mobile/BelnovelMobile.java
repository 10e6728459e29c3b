package com.belnovel.mobile;

import android.content.Context;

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
    public final List<BelnovelMobileListener> listeners = new CopyOnWriteArrayList<>();

    public static BelnovelMobile getInstance() {
        return instance;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** Only the first call counts; the workers and services call it again themselves. */
    public synchronized void initialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            for (BelnovelMobileListener listener : listeners) {
                listener.onInitialized();
            }
        }
    }

    public void addListener(BelnovelMobileListener listener) {
        listeners.add(listener);
    }
}
