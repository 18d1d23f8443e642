package com.bradania.android.sdk.Models.Config;

import M0.a_2;
import M0.c_2;

/**
 * Per-app override; the unit of value is set by its reader.
 */
public class AlarmWakeupIntervalPerApp {

  @a_2
  @c_2("appId")
  private String appId;

  @a_2
  @c_2("value")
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
