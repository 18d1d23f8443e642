package com.bradania.android.sdk.Room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room implementation of AppDatabase (what room-compiler would generate); Room finds it by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile BackupDao _backupDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 must match the version in @Database. Room stores the identity hash "backup-v1" when
    // the file is created and compares it on every open. Changing the hash without changing the
    // version makes Room refuse to open the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT, `data` TEXT)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `backup`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Room's base class keeps the open connection in mDatabase, and the invalidation tracker
        // is then set up on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // This always reports the schema as valid, so a `backup` table with different columns goes
        // unnoticed at open.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "backup-v1", "backup-v1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name).callback(_openCallback).build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // `backup` is the only table, so observers learn of every write to it.
    return new InvalidationTracker(this, "backup");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread. The delete runs in a transaction, so it happens in full or
    // not at all.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `backup`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BackupDao backupDao() {
    // Double-checked locking on the volatile field gives one BackupDao_Impl per database, with no
    // lock taken after the first call.
    if (_backupDao == null) {
      synchronized (this) {
        if (_backupDao == null) {
          _backupDao = new BackupDao_Impl(this);
        }
      }
    }
    return _backupDao;
  }
}
