package com.bradania.android.sdk.Models.Config;

import M0.a_2;
import M0.c_2;

import android.content.Context;

import java.util.List;

public class AppSettings {

  @a_2
  @c_2("appIds")
  public List<String> appIds = null;

  @a_2
  @c_2("fusedLocationRequestInterval")
  public Long fusedLocationRequestInterval = null;

  @a_2
  @c_2("expectedCollectionTimeSec")
  public Integer expectedCollectionTimeSec = null;

  @a_2
  @c_2("maxCollectionTimeSec")
  public Integer maxCollectionTimeSec = null;

  @a_2
  @c_2("maxValidLocationTime")
  public Integer maxValidLocationTime = null;

  @a_2
  @c_2("maxWorkerSessionTime")
  public Integer maxWorkerSessionTime = null;

  /**
   * Empty or missing appIds denies every app; only an exact package-name match allows. Null
   * entries are skipped.
   */
  public boolean allowForAppId(Context context) {
    if (appIds == null || appIds.isEmpty()) {
      return false;
    }
    String thisAppId = context.getApplicationContext().getPackageName();
    for (String appIDString : appIds) {
      if (appIDString != null && appIDString.contentEquals(thisAppId)) {
        return true;
      }
    }
    return false;

  }

}
