/*
 * Posts one timeout callback on the given looper's thread seven seconds after construction or
 * restart. stop cancels everything pending on the current handler, and restart cancels and then
 * posts a fresh seven-second wait. The methods are synchronized, so stop, restart and isStopped
 * can be called from other threads.
 */
package com.fenvevik.devicesync.scan;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * A timer that can be stopped and restarted, and calls its {@link TimeoutTimer.Callback} when it reaches its timeout.
 */
public final class TimeoutTimer {

    public interface Callback {
        void onTimeout();
    }

    public static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(7);

    public final Looper looper;
    public final Callback callback;
    public Handler handler;
    /**
     * Set only by stop and cleared by start; the callback firing leaves it false.
     */
    public boolean stopped;

    public TimeoutTimer(@NonNull Looper looper, @NonNull Callback callback) {
        this.looper = looper;
        this.callback = callback;
        start();
    }

    private synchronized void start() {
        stopped = false;
        handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                callback.onTimeout();
            }
        }, TIMEOUT_MILLIS);
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void restart() {
        stop();
        start();
    }

    public synchronized void stop() {
        if (handler != null) {
            // A null token removes every pending callback and message posted to this handler.
            handler.removeCallbacksAndMessages(null);
        }

        stopped = true;
    }

}
