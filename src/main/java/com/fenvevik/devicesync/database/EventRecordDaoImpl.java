/*
 * Implements the event-record DAO against the Room database. Inserts go through an insertion
 * adapter, the two deletes reuse shared prepared statements, and reads map cursor rows back into
 * EventRecord objects. Instant values cross the boundary as epoch milliseconds via
 * TimestampConverter, and a null is bound as SQL NULL. Each write opens its own transaction, and
 * insertAndTrim wraps the inherited count, delete and insert in one outer transaction so they
 * commit or roll back together.
 */
package com.fenvevik.devicesync.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Instant;

@SuppressWarnings("unchecked")
public final class EventRecordDaoImpl extends EventRecordDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter __insertionAdapterOfEventRecord;

  /**
   * Each shared statement is acquired and released on every call, so its compiled SQL can be
   * reused from call to call.
   */
  public final SharedSQLiteStatement __deleteBeforeStatement;

  public final SharedSQLiteStatement __deleteOldestStatement;

  public EventRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventRecord = new EntityInsertionAdapter<EventRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets AUTOINCREMENT assign a new id; any
        // other id replaces the row that holds it.
        return "INSERT OR REPLACE INTO `analytics_event_record`(`id`,`event_generation_time`,`label`,`event_data`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventRecord value) {
        // The bind positions follow the column list in the query: id, time, label, data.
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        _tmp = TimestampConverter.toMillis(value.getGenerationTime());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getLabel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLabel());
        }
        if (value.getData() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getData());
        }
      }
    };
    this.__deleteBeforeStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM analytics_event_record WHERE event_generation_time <= ?";
        return _query;
      }
    };
    this.__deleteOldestStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from analytics_event_record WHERE id IN (SELECT id FROM analytics_event_record ORDER BY event_generation_time ASC LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public long[] insertAll(List<EventRecord> records) {
    // The transaction makes a batch insert all-or-nothing: if one row fails, endTransaction runs
    // without the success mark and rolls back the rows already written.
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfEventRecord.insertAndReturnIdsArray(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public boolean insertAndTrim(List<EventRecord> records) {
    __db.beginTransaction();
    try {
      // countRecords, deleteOldest and insertAll, called by the base method, each begin their own
      // transaction. These nest inside this one, so the trim and the insert commit together.
      boolean _result = super.insertAndTrim(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventRecord> findOlderThan(Instant time) {
    final String _sql = "SELECT * FROM analytics_event_record WHERE event_generation_time <= ?";
    // Acquires a pooled query object with one argument slot; the finally block must release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    final Long _tmp;
    _tmp = TimestampConverter.toMillis(time);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfGenerationTime = _cursor.getColumnIndexOrThrow("event_generation_time");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("event_data");
      // The cursor count presizes the list; an empty result gives an empty list, never null.
      final List<EventRecord> _result = new ArrayList<EventRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventRecord _item;
        _item = new EventRecord();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmp_1;
        // The NULL check comes before getLong, so a stored NULL time becomes a null Instant.
        if (_cursor.isNull(_cursorIndexOfGenerationTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfGenerationTime);
        }
        final Instant _tmpGenerationTime;
        _tmpGenerationTime = TimestampConverter.fromMillis(_tmp_1);
        _item.setGenerationTime(_tmpGenerationTime);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        _item.setLabel(_tmpLabel);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item.setData(_tmpData);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query released in the finally block, so both resources are
      // freed even when mapping a row throws.
      _statement.release();
    }
  }

  @Override
  public void deleteOlderThan(Instant time) {
    // The statement is acquired before the transaction and released in the finally block after the
    // transaction ends, so it is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __deleteBeforeStatement.acquire();
    __db.beginTransaction();
    try {
      final Long _tmp;
      _tmp = TimestampConverter.toMillis(time);
      // A null time binds NULL, and because a comparison with NULL is never true, the delete then
      // removes nothing.
      if (_tmp == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindLong(1, _tmp);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteBeforeStatement.release(_stmt);
    }
  }

  @Override
  public int countRecords() {
    final String _sql = "SELECT COUNT(*) FROM analytics_event_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) yields one row; the fallback to 0 only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteOldest(int deleteRecordCount) {
    final SupportSQLiteStatement _stmt = __deleteOldestStatement.acquire();
    __db.beginTransaction();
    try {
      // A count of 0 deletes nothing. SQLite treats a negative LIMIT as no limit, so a negative
      // count would delete every row.
      _stmt.bindLong(1, deleteRecordCount);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteOldestStatement.release(_stmt);
    }
  }
}
