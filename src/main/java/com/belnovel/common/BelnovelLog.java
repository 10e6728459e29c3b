/*
 * Static SDK logger: every overload funnels into log, which writes one logcat line under the fixed
 * tag only when the global switch is on and the level is at least logLevel. Both settings are
 * plain static fields, so output stays off until globalLoggingEnabled(true) and then shows only
 * warnings and errors unless setLogLevel lowers the bar.
 */
package com.belnovel.common;

import android.util.Log;

/**
 * The SDK's logger: writes to logcat under one tag when global logging is enabled and the
 * message's level is at or above the set level.
 */
public final class BelnovelLog {
    public static final String TAG = "Belnovel";
    public static int logLevel = Log.WARN;
    public static boolean enabled = false;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void globalLoggingEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(int level, String message, Throwable throwable) {
        if (enabled && level >= logLevel) {
            // A null message still prints as the text null, and a throwable's stack trace follows
            // on the next line.
            Log.println(level, TAG, throwable == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(throwable));
        }
    }

    public static void d(String message) { log(Log.DEBUG, message, null); }

    public static void d(byte[] bytes) { log(Log.DEBUG, ByteUtil.bytesToString(bytes), null); }

    public static void i(String message) { log(Log.INFO, message, null); }

    public static void w(String message) { log(Log.WARN, message, null); }

    public static void w(Throwable throwable, String message) { log(Log.WARN, message, throwable); }

    public static void e(String message) { log(Log.ERROR, message, null); }

    public static void e(Throwable throwable) { log(Log.ERROR, String.valueOf(throwable), throwable); }

    public static void e(Throwable throwable, String message) { log(Log.ERROR, message, throwable); }

    public static void e(String message, Throwable throwable) { log(Log.ERROR, message, throwable); }
}
