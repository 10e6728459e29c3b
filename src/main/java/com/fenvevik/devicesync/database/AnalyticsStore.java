/*
 * Opens the analytics database encrypted with SQLCipher, under a key obtained from Crypto2. Record
 * reads, saves and purges are passed straight to the DAO. A shared instance lives in a static
 * field and is created on the first getInstance call, and every method blocks the calling thread
 * while its query runs.
 */
package com.fenvevik.devicesync.database;

import android.content.Context;

import androidx.room.Room;

import com.fenvevik.devicesync.util.Crypto2;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SupportFactory;

import org.threeten.bp.Instant;

public class AnalyticsStore {
    public static AnalyticsStore instance;

    public AnalyticsDatabase database;

    public AnalyticsStore(Context context) {
        String keyString = Crypto2.loadOrCreateKey(context);
        // The key string's characters become the SQLCipher key bytes, so Crypto2 must return the
        // same string on every launch or the existing file cannot be opened.
        byte[] key = SQLiteDatabase.getBytes(keyString.toCharArray());
        SupportFactory factory = new SupportFactory(key);
        database = Room.databaseBuilder(context, AnalyticsDatabase.class, "BgRecordDatabase").openHelperFactory(factory).build();
    }

    /**
     * Returns the shared store, building it with the given context on the first call; later calls
     * ignore their context argument.
     */
    public static AnalyticsStore getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsStore(context);
        }
        return instance;
    }

    public List<EventRecord> getRecordsBefore(Instant timeStamp) {
        return database.recordDao().findOlderThan(timeStamp);
    }

    /**
     * Returns whether the insert produced any row ids; the table is first trimmed so that it holds
     * at most 500 rows after the insert.
     */
    public boolean saveRecords(List<EventRecord> records) {
        return database.recordDao().insertAndTrim(records);
    }

    public void purgeRecordsBefore(Instant timeStamp) {
        database.recordDao().deleteOlderThan(timeStamp);
    }
}
