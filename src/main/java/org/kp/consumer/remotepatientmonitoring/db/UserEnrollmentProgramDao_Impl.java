/*
 * Stores and reads user enrollment, program, content, log and device records in SQLite tables
 * through a Room database handle. The constructor builds one insertion adapter per table, update
 * adapters for programs and devices, and a reusable delete-all statement per table. Each write
 * method runs one of these inside its own transaction, which is committed only if the statement
 * finishes without throwing. Reads acquire a pooled query, bind any arguments, and map the first
 * row (or every row, for getDevices) into an entity before closing the cursor and releasing the
 * query. List-valued columns pass through the shared converters instance on both write and read,
 * and getUserLv returns a LiveData that reruns its query whenever the user table changes.
 */
package org.kp.consumer.remotepatientmonitoring.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.kp.consumer.remotepatientmonitoring.entity.Content;
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity;
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity;
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity;
import org.kp.consumer.remotepatientmonitoring.entity.Measurement;
import org.kp.consumer.remotepatientmonitoring.entity.Program;
import org.kp.consumer.remotepatientmonitoring.entity.Programs;
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram;

/**
 * Implements UserEnrollmentProgramDao on top of a single RoomDatabase. Every adapter and statement
 * built in the constructor is bound to that same database, so all writes share its transaction
 * state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserEnrollmentProgramDao_Impl implements UserEnrollmentProgramDao {
  // Database handle used for transactions, queries and invalidation tracking. Every adapter below
  // is created against it, and it must stay open for as long as this object is in use.
  public final RoomDatabase __db;

  // Writes UserEnrollmentProgram rows with INSERT OR REPLACE, so a conflicting row is removed and
  // overwritten instead of failing the insert.
  public final EntityInsertionAdapter<UserEnrollmentProgram> __insertionAdapterOfUserEnrollmentProgram;

  // Shared converter instance used to turn program, content and measurement lists into single
  // column strings and back. The write adapters and the read methods must call matching pairs of
  // its methods, or stored rows will not read back.
  public final RoomTypeConverters converters = new RoomTypeConverters();

  // Inserts Programs rows with INSERT OR ABORT. A constraint conflict throws, and the
  // insertProgram transaction then rolls back.
  public final EntityInsertionAdapter<Programs> __insertionAdapterOfPrograms;

  public final EntityInsertionAdapter<ContentEntity> __insertionAdapterOfContentEntity;

  public final EntityInsertionAdapter<LogEntity> __insertionAdapterOfLogEntity;

  public final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;

  // Updates a Programs row in place, matched by uniqueID. It is used by updateProgram.
  public final EntityDeletionOrUpdateAdapter<Programs> __updateAdapterOfPrograms;

  public final EntityDeletionOrUpdateAdapter<DeviceEntity> __updateAdapterOfDeviceEntity;

  // Reusable compiled DELETE with no WHERE clause. It removes every user row, and the four
  // statements after it do the same for their own tables.
  public final SharedSQLiteStatement __preparedStmtOfDeleteUser;

  public final SharedSQLiteStatement __preparedStmtOfDeletePrograms;

  public final SharedSQLiteStatement __preparedStmtOfDeleteContent;

  public final SharedSQLiteStatement __preparedStmtOfDeleteLogEntity;

  public final SharedSQLiteStatement __preparedStmtOfDeleteDevices;

  // Builds every adapter and shared statement up front against the given database. Each one
  // compiles its SQL lazily from createQuery when it is first used.
  public UserEnrollmentProgramDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserEnrollmentProgram = new EntityInsertionAdapter<UserEnrollmentProgram>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound uniqueID of 0 into NULL, so an entity whose id was never set is not
        // stored with a literal key of 0. Columns are bound in the order listed here, positions 1
        // to 11.
        return "INSERT OR REPLACE INTO `UserEnrollmentProgram` (`uniqueID`,`firstName`,`lastName`,`guid`,`region`,`belnovel_org_id`,`belnovel_user_id`,`belnovel_user_uid`,`belnovel_mobile_token`,`username`,`password`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserEnrollmentProgram value) {
        // Position 1 is the id, which passes through nullif in the SQL. Each nullable String that
        // follows is bound as SQL NULL when absent, because bindString does not accept null.
        stmt.bindLong(1, value.getUniqueID());
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getGuid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGuid());
        }
        if (value.getRegion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getRegion());
        }
        if (value.getBelnovel_org_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBelnovel_org_id());
        }
        if (value.getBelnovel_user_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBelnovel_user_id());
        }
        if (value.getBelnovel_user_uid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getBelnovel_user_uid());
        }
        if (value.getBelnovel_mobile_token() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getBelnovel_mobile_token());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUsername());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPassword());
        }
      }
    };
    this.__insertionAdapterOfPrograms = new EntityInsertionAdapter<Programs>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT rather than OR REPLACE: inserting a Programs row whose key already exists
        // throws instead of overwriting it, unlike the user insert.
        return "INSERT OR ABORT INTO `Programs` (`uniqueID`,`programs`,`status`,`statusDesc`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Programs value) {
        stmt.bindLong(1, value.getUniqueID());
        final String _tmp;
        // The program list is stored as one string produced by the converter. If the converter
        // returns null, the column is written as NULL, and getPrograms passes that value back
        // through fromProgramToArray.
        _tmp = converters.fromProgramList(value.getPrograms());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // status is a primitive, so it is always bound and never NULL.
        stmt.bindLong(3, value.getStatus());
        if (value.getStatusDesc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatusDesc());
        }
      }
    };
    this.__insertionAdapterOfContentEntity = new EntityInsertionAdapter<ContentEntity>(__db) {
      @Override
      public String createQuery() {
        // Same layout as the Programs insert, with the contents list in column 2 and stored
        // through fromContentList.
        return "INSERT OR ABORT INTO `ContentEntity` (`uniqueID`,`contents`,`status`,`statusDesc`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContentEntity value) {
        stmt.bindLong(1, value.getUniqueID());
        final String _tmp;
        // Must stay the inverse of fromContenttoList in getContent, otherwise a stored content
        // list cannot be read back.
        _tmp = converters.fromContentList(value.getContents());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getStatus());
        if (value.getStatusDesc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatusDesc());
        }
      }
    };
    this.__insertionAdapterOfLogEntity = new EntityInsertionAdapter<LogEntity>(__db) {
      @Override
      public String createQuery() {
        // Same layout again, with the measurement list in column 2.
        return "INSERT OR ABORT INTO `LogEntity` (`uniqueID`,`measurements`,`status`,`statusDesc`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntity value) {
        stmt.bindLong(1, value.getUniqueID());
        final String _tmp;
        // Paired with fromMeasurementtoList in getLogEntity for the read direction.
        _tmp = converters.fromMeasurementList(value.getMeasurements());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getStatus());
        if (value.getStatusDesc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatusDesc());
        }
      }
    };
    this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // Device rows have seven columns: the id, then the six device fields in the order they are
        // bound below.
        return "INSERT OR ABORT INTO `DeviceEntity` (`uniqueID`,`deviceAddress`,`paired`,`deviceName`,`peripheralID`,`measurementName`,`programIDs`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        stmt.bindLong(1, value.getUniqueID());
        if (value.getDeviceAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceAddress());
        }
        final int _tmp;
        // SQLite has no boolean type, so paired is stored as 1 for true and 0 for false. The read
        // methods treat any non-zero value as true.
        _tmp = value.getPaired() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getDeviceName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceName());
        }
        // peripheralID is a primitive int, always bound. getDeviceByPeripheralID matches on this
        // column.
        stmt.bindLong(5, value.getPeripheralID());
        if (value.getMeasurementName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMeasurementName());
        }
        if (value.getProgramIDs() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProgramIDs());
        }
      }
    };
    this.__updateAdapterOfPrograms = new EntityDeletionOrUpdateAdapter<Programs>(__db) {
      @Override
      public String createQuery() {
        // Both the new uniqueID (position 1) and the WHERE key (position 5) come from the same
        // entity, so the id itself never changes. If no row has that id, nothing is updated and no
        // error is raised.
        return "UPDATE OR ABORT `Programs` SET `uniqueID` = ?,`programs` = ?,`status` = ?,`statusDesc` = ? WHERE `uniqueID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Programs value) {
        // Binding for positions 1 to 4 matches the Programs insert adapter exactly, so a Programs
        // object written by update serializes the same way as one written by insert.
        stmt.bindLong(1, value.getUniqueID());
        final String _tmp;
        _tmp = converters.fromProgramList(value.getPrograms());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getStatus());
        if (value.getStatusDesc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatusDesc());
        }
        // Position 5 fills the WHERE uniqueID = ? placeholder. For example, a Programs with
        // uniqueID 3 updates only the row whose key is 3.
        stmt.bindLong(5, value.getUniqueID());
      }
    };
    this.__updateAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // Eight placeholders: seven SET values followed by the WHERE key.
        return "UPDATE OR ABORT `DeviceEntity` SET `uniqueID` = ?,`deviceAddress` = ?,`paired` = ?,`deviceName` = ?,`peripheralID` = ?,`measurementName` = ?,`programIDs` = ? WHERE `uniqueID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        stmt.bindLong(1, value.getUniqueID());
        if (value.getDeviceAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceAddress());
        }
        final int _tmp;
        _tmp = value.getPaired() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getDeviceName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceName());
        }
        stmt.bindLong(5, value.getPeripheralID());
        if (value.getMeasurementName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMeasurementName());
        }
        if (value.getProgramIDs() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProgramIDs());
        }
        // Position 8 is the WHERE key, taken from the same getUniqueID as position 1.
        stmt.bindLong(8, value.getUniqueID());
      }
    };
    this.__preparedStmtOfDeleteUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lowercase table name still matches the UserEnrollmentProgram table, because SQLite
        // table names are case-insensitive.
        final String _query = "DELETE FROM userenrollmentprogram";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePrograms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every Programs row is removed.
        final String _query = "DELETE FROM Programs";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteContent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ContentEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLogEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LogEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDevices = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DeviceEntity";
        return _query;
      }
    };
  }

  // Inserts all given users in one transaction. If any row fails, none of them are kept. An empty
  // varargs call inserts nothing but still commits.
  @Override
  public void insertUser(final UserEnrollmentProgram... userEnrollmentProgram) {
    // Room's check that this blocking call is not made while a suspending transaction is active.
    // It throws instead of letting the call deadlock or interleave with that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserEnrollmentProgram.insert(userEnrollmentProgram);
      // This line is reached only if the insert did not throw. Without it, endTransaction in the
      // finally block rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when the insert throws, so the transaction is always closed and the database is
      // never left inside an open transaction.
      __db.endTransaction();
    }
  }

  // Inserts one Programs row. Because of OR ABORT, inserting an existing key throws and the
  // transaction rolls back.
  @Override
  public void insertProgram(final Programs programs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insert returns nothing here, so the row id that SQLite assigns is not reported to the
      // caller.
      __insertionAdapterOfPrograms.insert(programs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one ContentEntity row, following the same transaction pattern as insertProgram.
  @Override
  public void insertContent(final ContentEntity contentEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContentEntity.insert(contentEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one LogEntity row with its measurement list serialized into a single column.
  @Override
  public void insertLogEntity(final LogEntity logEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogEntity.insert(logEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one device row. Its paired flag is stored as 0 or 1.
  @Override
  public void insertDevice(final DeviceEntity deviceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceEntity.insert(deviceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the Programs row that has the same uniqueID. The number of rows changed is not
  // returned, so a missing row goes unnoticed by the caller.
  @Override
  public void updateProgram(final Programs programs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE once inside the surrounding transaction.
      __updateAdapterOfPrograms.handle(programs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same as updateProgram, but for devices, matched on uniqueID and not on peripheralID.
  @Override
  public void updateDevice(final DeviceEntity deviceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDeviceEntity.handle(deviceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every stored user row in one transaction.
  @Override
  public void deleteUser() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and must be released exactly
    // once, which the finally block guarantees.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUser.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, and the value is discarded.
      // Deleting from an empty table is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing hands the compiled statement back for the next call. It happens after
      // endTransaction, so the statement is still valid while the transaction closes.
      __preparedStmtOfDeleteUser.release(_stmt);
    }
  }

  // Deletes all Programs rows, following the same acquire, transaction and release order as
  // deleteUser.
  @Override
  public void deletePrograms() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePrograms.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePrograms.release(_stmt);
    }
  }

  // Deletes all ContentEntity rows.
  @Override
  public void deleteContent() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContent.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteContent.release(_stmt);
    }
  }

  // Deletes all LogEntity rows.
  @Override
  public void deleteLogEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLogEntity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLogEntity.release(_stmt);
    }
  }

  // Deletes all DeviceEntity rows.
  @Override
  public void deleteDevices() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDevices.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDevices.release(_stmt);
    }
  }

  // Returns the first stored user whose region and guid both equal the arguments, or null if none
  // matches.
  @Override
  public UserEnrollmentProgram isSameUserLoggingIn(final String region, final String En_guid) {
    final String _sql = "select * from userenrollmentprogram WHERE region = ? AND guid = ?";
    // Acquires a pooled query with two argument slots, one per placeholder. It is released in the
    // finally block and must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument is bound as SQL NULL. Because region = NULL is never true in SQL, passing
    // null for either argument always yields no row and a null result.
    if (region == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, region);
    }
    _argIndex = 2;
    if (En_guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, En_guid);
    }
    // The check happens after binding but before the query runs, so a misuse is caught before any
    // cursor is opened.
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned, without copying it into memory, and null means no
    // cancellation signal. The cursor must therefore be closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up each column position by name once, before reading any row. A column missing from
      // the table makes this throw IllegalArgumentException.
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      final int _cursorIndexOfBelnovelOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_org_id");
      final int _cursorIndexOfBelnovelUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_user_id");
      final int _cursorIndexOfBelnovelUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_user_uid");
      final int _cursorIndexOfBelnovelMobileToken = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_mobile_token");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final UserEnrollmentProgram _result;
      // Only the first row is read. The query has no ORDER BY, so if several rows match, SQL does
      // not fix which one comes back.
      if(_cursor.moveToFirst()) {
        _result = new UserEnrollmentProgram();
        _result.setUniqueID(_cursor.getInt(_cursorIndexOfUniqueID));
        _result.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
        _result.setLastName(_cursor.getString(_cursorIndexOfLastName));
        _result.setGuid(_cursor.getString(_cursorIndexOfGuid));
        _result.setRegion(_cursor.getString(_cursorIndexOfRegion));
        _result.setBelnovel_org_id(_cursor.getString(_cursorIndexOfBelnovelOrgId));
        _result.setBelnovel_user_id(_cursor.getString(_cursorIndexOfBelnovelUserId));
        _result.setBelnovel_user_uid(_cursor.getString(_cursorIndexOfBelnovelUserUid));
        _result.setBelnovel_mobile_token(_cursor.getString(_cursorIndexOfBelnovelMobileToken));
        _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _result.setPassword(_cursor.getString(_cursorIndexOfPassword));
      } else {
        // No matching row gives null, not an empty object, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Closing the cursor first and then releasing the query returns the query to Room's pool for
      // reuse.
      _statement.release();
    }
  }

  // Returns the first row of the user table, or null when the table is empty. With several rows
  // present, which one is first is not fixed by the query.
  @Override
  public UserEnrollmentProgram getUserInfo() {
    // No WHERE clause: any stored user row can be returned.
    final String _sql = "SELECT * FROM userenrollmentprogram";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      final int _cursorIndexOfBelnovelOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_org_id");
      final int _cursorIndexOfBelnovelUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_user_id");
      final int _cursorIndexOfBelnovelUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_user_uid");
      final int _cursorIndexOfBelnovelMobileToken = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_mobile_token");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final UserEnrollmentProgram _result;
      // Each column is copied through the setters by name, so adding a column means adding both an
      // index lookup above and a setter call here.
      if(_cursor.moveToFirst()) {
        _result = new UserEnrollmentProgram();
        _result.setUniqueID(_cursor.getInt(_cursorIndexOfUniqueID));
        _result.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
        _result.setLastName(_cursor.getString(_cursorIndexOfLastName));
        _result.setGuid(_cursor.getString(_cursorIndexOfGuid));
        _result.setRegion(_cursor.getString(_cursorIndexOfRegion));
        _result.setBelnovel_org_id(_cursor.getString(_cursorIndexOfBelnovelOrgId));
        _result.setBelnovel_user_id(_cursor.getString(_cursorIndexOfBelnovelUserId));
        _result.setBelnovel_user_uid(_cursor.getString(_cursorIndexOfBelnovelUserUid));
        _result.setBelnovel_mobile_token(_cursor.getString(_cursorIndexOfBelnovelMobileToken));
        _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _result.setPassword(_cursor.getString(_cursorIndexOfPassword));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a LiveData holding the first user row. It reruns the same query whenever Room reports
  // a change to the user table, and holds null while the table is empty.
  @Override
  public LiveData<UserEnrollmentProgram> getUserLv() {
    final String _sql = "SELECT * FROM userenrollmentprogram";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells the invalidation tracker which table to observe. A write to any other
    // table does not trigger a requery. false means the callable is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"userenrollmentprogram"}, false, new Callable<UserEnrollmentProgram>() {
      @Override
      public UserEnrollmentProgram call() throws Exception {
        // Runs on each recompute. A fresh cursor is opened and closed every time, while the
        // acquired statement is reused across runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfBelnovelOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_org_id");
          final int _cursorIndexOfBelnovelUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_user_id");
          final int _cursorIndexOfBelnovelUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_user_uid");
          final int _cursorIndexOfBelnovelMobileToken = CursorUtil.getColumnIndexOrThrow(_cursor, "belnovel_mobile_token");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final UserEnrollmentProgram _result;
          if(_cursor.moveToFirst()) {
            _result = new UserEnrollmentProgram();
            _result.setUniqueID(_cursor.getInt(_cursorIndexOfUniqueID));
            _result.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
            _result.setLastName(_cursor.getString(_cursorIndexOfLastName));
            _result.setGuid(_cursor.getString(_cursorIndexOfGuid));
            _result.setRegion(_cursor.getString(_cursorIndexOfRegion));
            _result.setBelnovel_org_id(_cursor.getString(_cursorIndexOfBelnovelOrgId));
            _result.setBelnovel_user_id(_cursor.getString(_cursorIndexOfBelnovelUserId));
            _result.setBelnovel_user_uid(_cursor.getString(_cursorIndexOfBelnovelUserUid));
            _result.setBelnovel_mobile_token(_cursor.getString(_cursorIndexOfBelnovelMobileToken));
            _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
            _result.setPassword(_cursor.getString(_cursorIndexOfPassword));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement cannot be released after a single run, because the LiveData may requery many
      // times. It is returned to the pool only when this callable is finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the first Programs row with its program list rebuilt by the converter, or null when
  // the table is empty.
  @Override
  public Programs getPrograms() {
    // The uppercase name still matches the Programs table, because SQLite table names are
    // case-insensitive.
    final String _sql = "SELECT * FROM PROGRAMS";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfPrograms = CursorUtil.getColumnIndexOrThrow(_cursor, "programs");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStatusDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "statusDesc");
      final Programs _result;
      if(_cursor.moveToFirst()) {
        final int _tmpUniqueID;
        _tmpUniqueID = _cursor.getInt(_cursorIndexOfUniqueID);
        final List<Program> _tmpPrograms;
        // The stored string is read as-is, including NULL, and given to fromProgramToArray. The
        // converter decides what a NULL column turns into.
        final String _tmp = _cursor.getString(_cursorIndexOfPrograms);
        _tmpPrograms = converters.fromProgramToArray(_tmp);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpStatusDesc;
        _tmpStatusDesc = _cursor.getString(_cursorIndexOfStatusDesc);
        _result = new Programs(_tmpUniqueID,_tmpPrograms,_tmpStatus,_tmpStatusDesc);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up a device by peripheralID and returns the first match or null. peripheralID is matched
  // as an integer, bound with bindLong.
  @Override
  public DeviceEntity getDeviceByPeripheralID(final int id) {
    // The parentheses around the placeholder do not change the comparison. It is still a single
    // equality test.
    final String _sql = "SELECT * FROM DeviceEntity WHERE peripheralID = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // An int argument needs no null check, so it is always bound directly.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfDeviceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceAddress");
      final int _cursorIndexOfPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "paired");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfPeripheralID = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralID");
      final int _cursorIndexOfMeasurementName = CursorUtil.getColumnIndexOrThrow(_cursor, "measurementName");
      final int _cursorIndexOfProgramIDs = CursorUtil.getColumnIndexOrThrow(_cursor, "programIDs");
      final DeviceEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpUniqueID;
        _tmpUniqueID = _cursor.getInt(_cursorIndexOfUniqueID);
        final String _tmpDeviceAddress;
        _tmpDeviceAddress = _cursor.getString(_cursorIndexOfDeviceAddress);
        final boolean _tmpPaired;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPaired);
        // Reverses the 0/1 encoding from the write adapters. For example, a stored 1 reads as true
        // and 0 as false, and any other non-zero value also reads as true.
        _tmpPaired = _tmp != 0;
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final int _tmpPeripheralID;
        _tmpPeripheralID = _cursor.getInt(_cursorIndexOfPeripheralID);
        final String _tmpMeasurementName;
        _tmpMeasurementName = _cursor.getString(_cursorIndexOfMeasurementName);
        final String _tmpProgramIDs;
        _tmpProgramIDs = _cursor.getString(_cursorIndexOfProgramIDs);
        _result = new DeviceEntity(_tmpUniqueID,_tmpDeviceAddress,_tmpPaired,_tmpDeviceName,_tmpPeripheralID,_tmpMeasurementName,_tmpProgramIDs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first device whose measurementName equals the argument, or null. A null argument
  // is bound as SQL NULL, which never matches, so the result is then null.
  @Override
  public DeviceEntity getDeviceByMeasurementName(final String measurementName) {
    final String _sql = "SELECT * FROM DeviceEntity WHERE measurementName = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Null must go through bindNull, because bindString does not accept null.
    if (measurementName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, measurementName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfDeviceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceAddress");
      final int _cursorIndexOfPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "paired");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfPeripheralID = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralID");
      final int _cursorIndexOfMeasurementName = CursorUtil.getColumnIndexOrThrow(_cursor, "measurementName");
      final int _cursorIndexOfProgramIDs = CursorUtil.getColumnIndexOrThrow(_cursor, "programIDs");
      final DeviceEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpUniqueID;
        _tmpUniqueID = _cursor.getInt(_cursorIndexOfUniqueID);
        final String _tmpDeviceAddress;
        _tmpDeviceAddress = _cursor.getString(_cursorIndexOfDeviceAddress);
        final boolean _tmpPaired;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPaired);
        _tmpPaired = _tmp != 0;
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final int _tmpPeripheralID;
        _tmpPeripheralID = _cursor.getInt(_cursorIndexOfPeripheralID);
        final String _tmpMeasurementName;
        _tmpMeasurementName = _cursor.getString(_cursorIndexOfMeasurementName);
        final String _tmpProgramIDs;
        _tmpProgramIDs = _cursor.getString(_cursorIndexOfProgramIDs);
        _result = new DeviceEntity(_tmpUniqueID,_tmpDeviceAddress,_tmpPaired,_tmpDeviceName,_tmpPeripheralID,_tmpMeasurementName,_tmpProgramIDs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first ContentEntity row with its contents list rebuilt by fromContenttoList, or
  // null when the table is empty.
  @Override
  public ContentEntity getContent() {
    final String _sql = "SELECT * FROM ContentEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStatusDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "statusDesc");
      final ContentEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpUniqueID;
        _tmpUniqueID = _cursor.getInt(_cursorIndexOfUniqueID);
        final List<Content> _tmpContents;
        final String _tmp = _cursor.getString(_cursorIndexOfContents);
        // The read half of the pair with fromContentList in the insert adapter. Both sides must
        // agree on the string format.
        _tmpContents = converters.fromContenttoList(_tmp);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpStatusDesc;
        _tmpStatusDesc = _cursor.getString(_cursorIndexOfStatusDesc);
        _result = new ContentEntity(_tmpUniqueID,_tmpContents,_tmpStatus,_tmpStatusDesc);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first LogEntity row with its measurements list rebuilt, or null when the table is
  // empty.
  @Override
  public LogEntity getLogEntity() {
    final String _sql = "SELECT * FROM LogEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfMeasurements = CursorUtil.getColumnIndexOrThrow(_cursor, "measurements");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStatusDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "statusDesc");
      final LogEntity _result;
      if(_cursor.moveToFirst()) {
        final int _tmpUniqueID;
        _tmpUniqueID = _cursor.getInt(_cursorIndexOfUniqueID);
        final List<Measurement> _tmpMeasurements;
        final String _tmp = _cursor.getString(_cursorIndexOfMeasurements);
        // Rebuilds the measurement list from the single stored string, pairing with
        // fromMeasurementList on insert.
        _tmpMeasurements = converters.fromMeasurementtoList(_tmp);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpStatusDesc;
        _tmpStatusDesc = _cursor.getString(_cursorIndexOfStatusDesc);
        _result = new LogEntity(_tmpUniqueID,_tmpMeasurements,_tmpStatus,_tmpStatusDesc);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every device row in cursor order. An empty table gives an empty list, never null.
  @Override
  public List<DeviceEntity> getDevices() {
    final String _sql = "SELECT * FROM DeviceEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUniqueID = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueID");
      final int _cursorIndexOfDeviceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceAddress");
      final int _cursorIndexOfPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "paired");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfPeripheralID = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralID");
      final int _cursorIndexOfMeasurementName = CursorUtil.getColumnIndexOrThrow(_cursor, "measurementName");
      final int _cursorIndexOfProgramIDs = CursorUtil.getColumnIndexOrThrow(_cursor, "programIDs");
      // Presizes the list to the row count, so adding the rows never triggers a resize.
      final List<DeviceEntity> _result = new ArrayList<DeviceEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row. For example, with
      // 3 rows it loops 3 times and the list ends with 3 entries.
      while(_cursor.moveToNext()) {
        final DeviceEntity _item;
        final int _tmpUniqueID;
        _tmpUniqueID = _cursor.getInt(_cursorIndexOfUniqueID);
        final String _tmpDeviceAddress;
        _tmpDeviceAddress = _cursor.getString(_cursorIndexOfDeviceAddress);
        final boolean _tmpPaired;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPaired);
        _tmpPaired = _tmp != 0;
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final int _tmpPeripheralID;
        _tmpPeripheralID = _cursor.getInt(_cursorIndexOfPeripheralID);
        final String _tmpMeasurementName;
        _tmpMeasurementName = _cursor.getString(_cursorIndexOfMeasurementName);
        final String _tmpProgramIDs;
        _tmpProgramIDs = _cursor.getString(_cursorIndexOfProgramIDs);
        _item = new DeviceEntity(_tmpUniqueID,_tmpDeviceAddress,_tmpPaired,_tmpDeviceName,_tmpPeripheralID,_tmpMeasurementName,_tmpProgramIDs);
        _result.add(_item);
      }
      // The list is built fresh on each call, so changing it has no effect on the stored rows.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
