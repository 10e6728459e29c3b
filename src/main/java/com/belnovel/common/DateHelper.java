/*
 * Builds a fresh UTC formatter on each call, so callers never share one SimpleDateFormat, which is
 * not thread-safe; the US locale keeps the digits ASCII.
 */
package com.belnovel.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateHelper {
    /** ISO-8601 in UTC, as the record timestamps are sent. */
    public static DateFormat generateUTCDateFormatter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
