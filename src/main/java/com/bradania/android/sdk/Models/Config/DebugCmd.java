/*
 * Targets a debug command at particular apps and devices by comparing its two lists with this
 * app's package name and with the unique id held by SettingsStore. The two checks default
 * oppositely on an empty list.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import com.bradania.android.sdk.util.SettingsStore;

import java.util.Arrays;
import java.util.List;

public class DebugCmd {

  @Expose
  @SerializedName("appIds")
  private List<String> appIds = null;

  @Expose
  @SerializedName("uniqueIds")
  private List<String> uniqueIds = null;

  /**
   * Requires an explicit listing: a null or empty appIds list denies every app, and matching is
   * exact and case-sensitive.
   */
  public boolean allowForAppId(Context context) {
    if (getAppIds() == null || getAppIds().isEmpty()) {
      return false;
    }
    String thisAppId = context.getApplicationContext().getPackageName();
    for (String appId : getAppIds()) {
      if (appId != null && appId.contentEquals(thisAppId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * A null or empty uniqueIds list allows every device; otherwise the stored unique id must equal
   * one entry exactly.
   */
  public boolean allowForUniqueId(Context context) {
    if (getUniqueIds() == null || getUniqueIds().isEmpty()) {
      return true;
    }
    String thisUniqueId = SettingsStore.getInstance(context).getUniqueId();
    for (String uniqueId : getUniqueIds()) {
      if (uniqueId != null && uniqueId.contentEquals(thisUniqueId)) {
        return true;
      }
    }

    return false;
  }

  public List<String> getAppIds() {
    return appIds;
  }

  public List<String> getUniqueIds() {
    return uniqueIds;
  }

  @Override
  public String toString() {
    // Wrapping each list in a one-element array prints it inside extra brackets, so ["a","b"]
    // shows as [[a, b]] and a null list as [null].
    return "DebugCmd{" + "appIds=" + Arrays.toString(
            new List[]{this.appIds}) + ", uniqueIds=" + Arrays.toString(new List[]{this.uniqueIds})
            + '}';
  }

}
