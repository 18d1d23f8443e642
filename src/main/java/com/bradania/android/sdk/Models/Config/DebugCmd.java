package com.bradania.android.sdk.Models.Config;

import M0.a_2;
import M0.c_2;

import android.content.Context;

import com.bradania.android.sdk.util.SettingsStore;

import java.util.Arrays;
import java.util.List;

public class DebugCmd {

  @a_2
  @c_2("appIds")
  private List<String> appIds = null;

  @a_2
  @c_2("uniqueIds")
  private List<String> uniqueIds = null;

  /**
   * Empty or missing appIds denies every app.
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
   * The reverse default to allowForAppId: empty or missing uniqueIds allows every device;
   * otherwise the stored id must match exactly.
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
    return "DebugCmd{" + "appIds=" + Arrays.toString(
            new List[]{this.appIds}) + ", uniqueIds=" + Arrays.toString(new List[]{this.uniqueIds})
            + '}';
  }

}
