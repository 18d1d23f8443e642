package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BackupDao {
  @Insert
  void insert(BackupEntry... entries);

  /**
   * There is no ORDER BY, so the rows come back in no guaranteed order.
   */
  @Query("SELECT * FROM `backup`")
  List<BackupEntry> getAll();

  @Delete
  void delete(BackupEntry entry);
}
