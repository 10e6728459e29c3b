/*
 * Converts Instants to epoch milliseconds and back for Room, passing null through unchanged. For
 * example, 1.5 seconds after the epoch is stored as 1500, and any sub-millisecond precision is
 * dropped.
 */
package com.fenvevik.devicesync.database;

import androidx.room.TypeConverter;

import org.threeten.bp.Instant;

public class TimestampConverter {
    @TypeConverter
    public static Long toMillis(Instant timestamp) {
        return timestamp == null ? null : timestamp.toEpochMilli();
    }

    @TypeConverter
    public static Instant fromMillis(Long epochMilliseconds) {
        return epochMilliseconds == null ? null : Instant.ofEpochMilli(epochMilliseconds);
    }
}
