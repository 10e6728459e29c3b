package org.kp.kpnetworking;

/**
 * Logging facade for the networking library. Every level is a no-op.
 *
 * It supports these levels of logs: verbose, debug, info, warn, error, wtf
 */

public class KPNetworkLog {

    /**
     * Verbose log (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void v(final String TAG, final String msg) {
    }

    /**
     * Debug log (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void d(final String TAG, final String msg) {
    }

    /**
     * Info log (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void i(final String TAG, final String msg) {
    }

    /**
     * Warning log (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void w(final String TAG, final String msg) {
    }

    /**
     * Error log (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void e(final String TAG, final String msg) {
    }

    /**
     * Error log with throwable (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void e(final String TAG, final String msg, final Throwable throwable) {
    }

    /**
     * Terrible failure log (no-op).
     * @param TAG tag string to print in log
     * @param msg message string to print in log
     */
    public static void wtf(final String TAG, final String msg) {
    }
}
