/*
 * Declares the queries over the event table plus insertAndTrim, which runs in one transaction and
 * removes the oldest rows before inserting, so the table does not grow past 500 rows.
 */
package com.fenvevik.devicesync.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import org.threeten.bp.Instant;

@Dao
public abstract class EventRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long[] insertAll(List<EventRecord> records);

    @Transaction
    public boolean insertAndTrim (List<EventRecord> records) {
        int recordCount = countRecords();
        // Example: 480 stored rows plus 30 new ones gives 510, so deleteOldest(10) leaves 470 and
        // the insert brings the table to 500.
        if (records.size() + recordCount > 500) {
            int deleteCount = (records.size() + recordCount) - 500;
            deleteOldest(deleteCount);
        }
        long[] result = insertAll(records);
        // True when at least one row id came back, so an empty list returns false.
        return result.length > 0;
    }

    /**
     * The bound is inclusive, so rows at exactly the given time match; rows whose time is NULL
     * never match.
     */
    @Query("SELECT * FROM analytics_event_record WHERE event_generation_time <= :time")
    public abstract List<EventRecord> findOlderThan(Instant time);

    @Query("DELETE FROM analytics_event_record WHERE event_generation_time <= :time")
    public abstract void deleteOlderThan(Instant time);

    @Query("SELECT COUNT(*) FROM analytics_event_record")
    public abstract int countRecords();

    /**
     * Oldest means the smallest generation time. SQLite sorts NULL times first in ascending order,
     * so rows without a time are removed before any timed row.
     */
    @Query("Delete from analytics_event_record WHERE id IN (SELECT id FROM analytics_event_record ORDER BY event_generation_time ASC LIMIT :deleteRecordCount)")
    public abstract void deleteOldest(int deleteRecordCount);
}
