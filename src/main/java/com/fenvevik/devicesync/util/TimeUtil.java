/*
 * Converts between epoch milliseconds and the meter's seconds count, and checks that a time fits
 * in that count.
 */
package com.fenvevik.devicesync.util;

/**
 * The meter counts time as unsigned 32-bit seconds since 2000-01-01 00:00:00.
 */
public class TimeUtil {

    public static final long EPOCH_2000_MILLIS = 946684800000L;

    public static long fromSecondsSince2000(long seconds) {
        // The mask reads the value as unsigned 32-bit, so -1 becomes 4294967295 seconds.
        return EPOCH_2000_MILLIS + (seconds & 0xFFFFFFFFL) * 1000L;
    }

    public static long toSecondsSince2000(long millis) {
        // Division truncates toward zero, so a time up to 999 ms before the meter epoch still
        // gives 0, which isInRange accepts.
        return (millis - EPOCH_2000_MILLIS) / 1000L;
    }

    /**
     * True when the time can be written to the meter's clock.
     */
    public static boolean isInRange(Long millis) {
        if (millis == null) {
            return false;
        }
        long seconds = toSecondsSince2000(millis);
        return seconds >= 0 && seconds <= 0xFFFFFFFFL;
    }
}
