/*
 * Callback contract for being told which event records were added or removed, or that all records
 * were cleared.
 */
package com.fenvevik.devicesync.database;

import java.util.List;

public interface RecordListener {
    void onRecordsAdded(List<EventRecord> records);

    void onRecordsRemoved(List<EventRecord> records);

    void onCleared();
}
