/*
 * Implements the abstract analytics database on Room. It builds the SQLite open helper whose
 * callback creates, drops, opens and validates the single event-record table, registers that table
 * for change tracking, and lazily supplies one shared DAO. Room calls createOpenHelper when the
 * database is built. On open, the delegate stores the database handle and starts the invalidation
 * tracker before any registered callbacks run. clearAllTables and recordDao are the entry points
 * used at run time.
 */
package com.fenvevik.devicesync.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AnalyticsDatabase_Impl extends AnalyticsDatabase {
  /**
   * Volatile so that the unlocked first check in recordDao sees an instance fully published by
   * another thread.
   */
  public volatile EventRecordDao _recordDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 1 given here and the first hash string must match what createAllTables writes
    // into room_master_table, because RoomOpenHelper checks the stored identity when the database
    // opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and nullability here must agree with validateMigration's expected table
        // shape. event_generation_time holds epoch milliseconds from TimestampConverter.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `analytics_event_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_generation_time` INTEGER, `label` TEXT, `event_data` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"192a168bc08b5c858bbf14da00d95c17\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `analytics_event_record`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // The guard covers the case where no builder callbacks are registered and the list is
        // null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the tracker started before user callbacks run, so a callback
        // that queries the database finds it ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected table shape, with id as the only primary-key column (position 1) and
        // the other columns nullable, then compares it with the table actually on disk. Any
        // difference throws, so a bad migration fails when the database opens rather than at the
        // first query.
        final HashMap<String, TableInfo.Column> _columnsAnalyticsEventRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsAnalyticsEventRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAnalyticsEventRecord.put("event_generation_time", new TableInfo.Column("event_generation_time", "INTEGER", false, 0));
        _columnsAnalyticsEventRecord.put("label", new TableInfo.Column("label", "TEXT", false, 0));
        _columnsAnalyticsEventRecord.put("event_data", new TableInfo.Column("event_data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalyticsEventRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnalyticsEventRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnalyticsEventRecord = new TableInfo("analytics_event_record", _columnsAnalyticsEventRecord, _foreignKeysAnalyticsEventRecord, _indicesAnalyticsEventRecord);
        final TableInfo _existingAnalyticsEventRecord = TableInfo.read(_db, "analytics_event_record");
        if (! _infoAnalyticsEventRecord.equals(_existingAnalyticsEventRecord)) {
          throw new IllegalStateException("Migration didn't properly handle analytics_event_record(com.fenvevik.devicesync.database.AnalyticsEventRecord).\n"
                  + " Expected:\n" + _infoAnalyticsEventRecord + "\n"
                  + " Found:\n" + _existingAnalyticsEventRecord);
        }
      }
    }, "192a168bc08b5c858bbf14da00d95c17", "aa413f9962309549087fa6b8afb02eb8");
    // The helper comes from the configuration's factory, which AnalyticsStore sets to SQLCipher's
    // SupportFactory, so the file name and callback pass through to the encrypted helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Only analytics_event_record is observed for invalidation.
    return new InvalidationTracker(this, "analytics_event_record");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking SQL, so it is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete goes through Room's transaction calls rather than raw SQLite ones, so Room's
      // own transaction bookkeeping covers it.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `analytics_event_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file.
      // VACUUM, which SQLite rejects inside a transaction, is run only when no outer transaction
      // is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EventRecordDao recordDao() {
    // Double-checked locking: once the DAO is set, the fast path skips the lock, and the second
    // null check inside the lock stops two threads from each creating a DAO.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new EventRecordDaoImpl(this);
        }
        return _recordDao;
      }
    }
  }
}
