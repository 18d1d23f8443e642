package com.bradania.android.sdk.Room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of BackupDao (what room-compiler would generate).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BackupDao_Impl implements BackupDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BackupEntry> __insertionAdapterOfBackupEntry;

  private final EntityDeletionOrUpdateAdapter<BackupEntry> __deletionAdapterOfBackupEntry;

  public BackupDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBackupEntry = new EntityInsertionAdapter<BackupEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0, the default of a new entry, into NULL so that SQLite assigns
        // the next AUTOINCREMENT id. Any other id is stored as given, and a duplicate id aborts
        // the insert.
        return "INSERT OR ABORT INTO `backup` (`id`,`timestamp`,`type`,`data`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final BackupEntry entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.timestamp);
        if (entity.type == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.type);
        }
        if (entity.data == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.data);
        }
      }
    };
    this.__deletionAdapterOfBackupEntry = new EntityDeletionOrUpdateAdapter<BackupEntry>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `backup` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final BackupEntry entity) {
        // Rows are matched by id only, so an entry still at id 0 deletes nothing.
        statement.bindLong(1, entity.id);
      }
    };
  }

  @Override
  public void insert(final BackupEntry... entries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBackupEntry.insert(entries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BackupEntry> getAll() {
    __db.assertNotSuspendingTransaction();
    final List<BackupEntry> _result = new ArrayList<>();
    // Column indexes are looked up by name, so the column order doesn't matter. NULL type or data
    // come back as null. The cursor is closed even if reading throws.
    try (Cursor _cursor = __db.query("SELECT * FROM `backup`", null)) {
      while (_cursor.moveToNext()) {
        final BackupEntry _item = new BackupEntry();
        _item.id = _cursor.getLong(_cursor.getColumnIndexOrThrow("id"));
        _item.timestamp = _cursor.getLong(_cursor.getColumnIndexOrThrow("timestamp"));
        _item.type = _cursor.getString(_cursor.getColumnIndexOrThrow("type"));
        _item.data = _cursor.getString(_cursor.getColumnIndexOrThrow("data"));
        _result.add(_item);
      }
    }
    return _result;
  }

  @Override
  public void delete(final BackupEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBackupEntry.handle(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
