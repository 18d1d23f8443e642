package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A result whose upload failed, kept until a backup worker sends it ("logS" = speed test log).
 */
@Entity(tableName = "backup")
public class BackupEntry {
  /**
   * id stays 0 until the entry is stored; that 0 is what lets insert leave the choice of id to
   * SQLite.
   */
  @PrimaryKey(autoGenerate = true)
  public long id;

  public long timestamp;

  public String type;

  public String data;
}
