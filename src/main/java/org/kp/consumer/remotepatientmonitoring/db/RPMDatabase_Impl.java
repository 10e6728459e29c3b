/*
 * Database of five tables at version 2. createOpenHelper wraps a RoomOpenHelper delegate:
 * createAllTables builds the schema on a new file, onValidateSchema checks every table after a
 * migration, and onOpen binds mDatabase and starts invalidation tracking before any registered
 * callbacks run. TABLES drives dropping, clearing, tracking and validation, and COLUMNS holds each
 * table's expected columns at the same index. The DAO is built on first request and shared after
 * that.
 */
package org.kp.consumer.remotepatientmonitoring.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room's implementation of RPMDatabase, kept by hand like UserEnrollmentProgramDao_Impl. Its table
 * SQL must match the entities and MIGRATION_1_2, and the identity hash changes with it.
 */
public final class RPMDatabase_Impl extends RPMDatabase {
  /**
   * Index t here pairs with COLUMNS[t]. A new table needs an entry in both and a CREATE statement,
   * or it escapes dropping, clearing, tracking and validation.
   */
  private static final String[] TABLES = {"UserEnrollmentProgram", "Programs", "ContentEntity", "LogEntity", "DeviceEntity"};

  // Column specs per table, in TABLES order: name, type, and "!" when NOT NULL. uniqueID is the
  // primary key of every table.
  private static final String[][] COLUMNS = {
    {"uniqueID INTEGER !", "firstName TEXT", "lastName TEXT", "guid TEXT", "region TEXT", "belnovel_org_id TEXT", "belnovel_user_id TEXT", "belnovel_user_uid TEXT", "belnovel_mobile_token TEXT", "username TEXT !", "password TEXT !"},
    {"uniqueID INTEGER !", "programs TEXT !", "status INTEGER !", "statusDesc TEXT !"},
    {"uniqueID INTEGER !", "contents TEXT !", "status INTEGER !", "statusDesc TEXT !"},
    {"uniqueID INTEGER !", "measurements TEXT !", "status INTEGER !", "statusDesc TEXT !"},
    {"uniqueID INTEGER !", "deviceAddress TEXT !", "paired INTEGER !", "deviceName TEXT !", "peripheralID INTEGER !", "measurementName TEXT !", "programIDs TEXT !"}
  };

  /**
   * volatile so the double-checked lock in userEnrollmentProgramDao never hands another thread a
   * half-built DAO.
   */
  public volatile UserEnrollmentProgramDao _userEnrollmentProgramDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares 2 with the file's stored version and runs the configured migrations
    // on an older file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL here must agree with the COLUMNS specs, or validation after a
        // migration reports a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserEnrollmentProgram` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `firstName` TEXT, `lastName` TEXT, `guid` TEXT, `region` TEXT, `belnovel_org_id` TEXT, `belnovel_user_id` TEXT, `belnovel_user_uid` TEXT, `belnovel_mobile_token` TEXT, `username` TEXT NOT NULL, `password` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Programs` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `programs` TEXT NOT NULL, `status` INTEGER NOT NULL, `statusDesc` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ContentEntity` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contents` TEXT NOT NULL, `status` INTEGER NOT NULL, `statusDesc` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogEntity` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `measurements` TEXT NOT NULL, `status` INTEGER NOT NULL, `statusDesc` TEXT NOT NULL)");
        // The same table that MIGRATION_1_2 creates on an upgrade from version 1.
        MIGRATION_1_2.INSTANCE.migrate(_db);
        // Room keeps the schema identity in row 42 and compares it on each open with the hash
        // passed below; a different hash makes the open fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cce5e4e49be0c6d3d0882c0f5313af51')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops in TABLES order; IF EXISTS lets a file with only some of the tables be wiped too.
        for (String table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so the invalidation tracker and the callbacks work on this open
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // After a migration every table must have exactly the shape that the entities give.
        for (int _t = 0; _t < TABLES.length; _t++) {
          final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>();
          // Each spec splits on spaces. "username TEXT !" gives name username, type TEXT and not
          // null, while "firstName TEXT" has two parts and may be null; only uniqueID gets primary
          // key position 1.
          for (String _spec : COLUMNS[_t]) {
            final String[] _parts = _spec.split(" ");
            _columns.put(_parts[0], new TableInfo.Column(_parts[0], _parts[1], _parts.length > 2, _parts[0].equals("uniqueID") ? 1 : 0, null, TableInfo.CREATED_FROM_ENTITY));
          }
          // The expected table has no foreign keys and no indices.
          final TableInfo _info = new TableInfo(TABLES[_t], _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existing = TableInfo.read(_db, TABLES[_t]);
          // The first table that differs ends the check with both descriptions in the message, and
          // Room then fails the open.
          if (!_info.equals(_existing)) {
            return new RoomOpenHelper.ValidationResult(false, TABLES[_t] + "(org.kp.consumer.remotepatientmonitoring.entity." + TABLES[_t] + ").\n"
                    + " Expected:\n" + _info + "\n"
                    + " Found:\n" + _existing);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cce5e4e49be0c6d3d0882c0f5313af51", "cce5e4e49be0c6d3d0882c0f5313af51");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration creates the SQLite helper that carries the callback
    // above.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // assertNotMainThread throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, the checkpoint flushes the write-ahead log, and VACUUM, which
      // is allowed only outside a transaction, shrinks the file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserEnrollmentProgramDao userEnrollmentProgramDao() {
    // The unsynchronized check serves later calls cheaply, and the second check inside the lock
    // keeps two threads from both creating a DAO.
    if (_userEnrollmentProgramDao != null) {
      return _userEnrollmentProgramDao;
    } else {
      synchronized(this) {
        if(_userEnrollmentProgramDao == null) {
          _userEnrollmentProgramDao = new UserEnrollmentProgramDao_Impl(this);
        }
        return _userEnrollmentProgramDao;
      }
    }
  }
}
