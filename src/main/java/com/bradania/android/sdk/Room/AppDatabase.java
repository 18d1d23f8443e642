package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The SDK's Room database. room-compiler is not used: AppDatabase_Impl and BackupDao_Impl are
 * written by hand in the form it generates.
 */
@Database(entities = {BackupEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
  private static AppDatabase instance;

  // The schema is version 1 with no migrations. A schema change needs a new version here and in
  // AppDatabase_Impl.
  public abstract BackupDao backupDao();

  // This is synchronized so that concurrent first calls build only one instance. The application
  // context keeps the singleton from holding an Activity.
  public static synchronized AppDatabase getInstance(Context context) {
    if (instance == null) {
      instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "bradania_sdk.db").build();
    }
    return instance;
  }
}
