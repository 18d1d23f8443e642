/*
 * Implements the MlsDataDao methods on the `MLSData` table of a Room database: a batch insert that
 * replaces conflicting rows, and a lookup of one row by `key`. The constructor builds an insertion
 * adapter and a delete-by-key adapter once, against the same database. Each adapter pairs a fixed
 * SQL statement with a bind step that maps entity fields to placeholders. insertAll runs the
 * insertion adapter inside a transaction. findByKey builds its own pooled query and maps the first
 * cursor row to an MlsData.
 */
package com.bradania.android.sdk.Room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MlsDataDaoImpl implements MlsDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MlsData> __insertionAdapterOfMlsData;

  private final EntityDeletionOrUpdateAdapter<MlsData> __deletionAdapterOfMlsData;

  public MlsDataDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE means an insert that breaks a uniqueness constraint on the table replaces the
    // existing row instead of failing the batch.
    this.__insertionAdapterOfMlsData = new EntityInsertionAdapter<MlsData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `MLSData` (`key`,`loc`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MlsData entity) {
        // A null field is bound as SQL NULL, so bindString never receives null.
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
        if (entity.loc == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.loc);
        }
      }
    };
    // Matches on `key` alone; `loc` is not bound, so every row with that key is deleted.
    this.__deletionAdapterOfMlsData = new EntityDeletionOrUpdateAdapter<MlsData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MLSData` WHERE `key` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MlsData entity) {
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
      }
    };
  }

  @Override
  public void insertAll(final MlsData... mlsData) {
    // Room throws here if the call is made from inside a suspending (coroutine) transaction, where
    // this blocking call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities share one transaction: if any insert throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back the whole batch.
      __insertionAdapterOfMlsData.insert(mlsData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MlsData findByKey(final String key) {
    final String _sql = "SELECT * FROM mlsdata WHERE `key`=?";
    // Takes a pooled query with one argument slot; the release in the finally block returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfLoc = CursorUtil.getColumnIndexOrThrow(_cursor, "loc");
      final MlsData _result;
      // Only the first row is read, and zero rows yield null; any further matching rows are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new MlsData();
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _result.key = null;
        } else {
          _result.key = _cursor.getString(_cursorIndexOfKey);
        }
        if (_cursor.isNull(_cursorIndexOfLoc)) {
          _result.loc = null;
        } else {
          _result.loc = _cursor.getString(_cursorIndexOfLoc);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because both columns are plain strings and need no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
