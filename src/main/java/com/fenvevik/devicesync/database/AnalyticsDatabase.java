/*
 * Declares the Room database, with a single table of event records whose Instant fields are stored
 * through TimestampConverter, and exposes its record DAO.
 */
package com.fenvevik.devicesync.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {EventRecord.class}, version = 1, exportSchema = false)
@TypeConverters({TimestampConverter.class})
public abstract class AnalyticsDatabase extends RoomDatabase {
    public abstract EventRecordDao recordDao();

}
