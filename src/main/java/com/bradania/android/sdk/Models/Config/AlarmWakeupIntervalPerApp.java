/*
 * Holds one app's alarm wake-up interval as a Gson-mapped pair of an app id and a boxed Long
 * value, which stays null when the JSON omits it; General looks entries up by exact app id.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlarmWakeupIntervalPerApp {

  @Expose
  @SerializedName("appId")
  private String appId;

  @Expose
  @SerializedName("value")
  private Long value;

  public String getAppId() {
    return appId;
  }

  public Long getValue() {
    return value;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setValue(Long value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "AlarmWakeupIntervalPerApp{" + "appId='" + appId + '\'' + ", value=" + value + '}';
  }
}
