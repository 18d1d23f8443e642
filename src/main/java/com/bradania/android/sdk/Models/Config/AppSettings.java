/*
 * Carries per-app collection settings that Gson fills from JSON, with each field left null when
 * its key is missing, plus a check that the running app is named in appIds.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import java.util.List;

public class AppSettings {

  @Expose
  @SerializedName("appIds")
  public List<String> appIds = null;

  @Expose
  @SerializedName("fusedLocationRequestInterval")
  public Long fusedLocationRequestInterval = null;

  @Expose
  @SerializedName("expectedCollectionTimeSec")
  public Integer expectedCollectionTimeSec = null;

  @Expose
  @SerializedName("maxCollectionTimeSec")
  public Integer maxCollectionTimeSec = null;

  @Expose
  @SerializedName("maxValidLocationTime")
  public Integer maxValidLocationTime = null;

  @Expose
  @SerializedName("maxWorkerSessionTime")
  public Integer maxWorkerSessionTime = null;

  /**
   * Returns true only when appIds holds an entry exactly equal to the application context's
   * package name; a null or empty list denies every app, and null entries are skipped.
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
