/*
 * Formats instants as ISO-8601 text with an offset, either in the device's zone or in UTC.
 */
package com.fenvevik.devicesync.util;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * ISO-8601 timestamps for analytics events.
 */
public class TimeFormatter {

    public static String currentTimestamp() {
        return formatLocal(Instant.now());
    }

    public static String formatLocal(Instant instant) {
        // Takes the system zone's offset at that instant, so daylight-saving changes show in the
        // offset.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()));
    }

    public static String formatMillisUtc(long millis) {
        // UTC is written as Z, and no fraction is printed when the milliseconds are zero.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }
}
