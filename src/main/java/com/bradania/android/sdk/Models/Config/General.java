/*
 * Holds per-app switches from the settings section: the app id lists configDisabledPerApp,
 * passiveDisabledPerApp and optionalLocationPerApp, per-app alarm wake-up intervals, and the
 * countries in optionalLocationCountries. Each lookup scans its list linearly, skips null entries
 * and treats a null list like an empty one. App id matches are exact and case-sensitive, and the
 * caller's id must be non-null because contentEquals is called on it.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class General {

  @Expose
  @SerializedName("alarmWakeupIntervalPerApp")
  private List<AlarmWakeupIntervalPerApp> alarmWakeupIntervalPerApp = null;

  @Expose
  @SerializedName("configDisabledPerApp")
  private List<String> configDisabledPerApp = null;

  @Expose
  @SerializedName("passiveDisabledPerApp")
  private List<String> passiveDisabledPerApp = null;

  @Expose
  @SerializedName("optionalLocationPerApp")
  private List<String> optionalLocationPerApp = null;

  @Expose
  @SerializedName("optionalLocationCountries")
  private List<String> optionalLocationCountries = null;

  /**
   * Returns the first entry whose app id equals appID, skipping null entries and entries without
   * an id; null when nothing matches.
   */
  public AlarmWakeupIntervalPerApp getPackageAlarmWakeupInterval(String appID) {
    if (alarmWakeupIntervalPerApp != null && !alarmWakeupIntervalPerApp.isEmpty()) {
      for (AlarmWakeupIntervalPerApp interval : alarmWakeupIntervalPerApp) {
        if (interval != null && interval.getAppId() != null && appID.contentEquals(interval.getAppId())) {
          return interval;
        }
      }
    }

    return null;
  }

  /**
   * True only when appID appears in configDisabledPerApp; a missing list disables config for no
   * app.
   */
  public boolean isConfigDisabled(String appID) {

    if (configDisabledPerApp != null && !configDisabledPerApp.isEmpty()) {
      for (String listedAppId : configDisabledPerApp) {
        if (listedAppId != null && appID.contentEquals(listedAppId)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Backs Config.isLocationOptional; a missing list leaves location required for every app.
   */
  public boolean isLocationOptional(String appID) {
    if (optionalLocationPerApp != null && !optionalLocationPerApp.isEmpty()) {
      for (String listedAppId : optionalLocationPerApp) {
        if (listedAppId != null && appID.contentEquals(listedAppId)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * The reverse default: an empty or missing list means no country restriction; otherwise the
   * match ignores case, so "de" matches "DE".
   */
  public boolean isLocationOptionalCountryAllowed(String country) {
    if (optionalLocationCountries == null || optionalLocationCountries.isEmpty()) {
      return true;
    }
    for (String allowedCountry : optionalLocationCountries) {
      if (country.equalsIgnoreCase(allowedCountry)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same exact scan as isConfigDisabled, over passiveDisabledPerApp.
   */
  public boolean isPassiveDisabled(String appID) {
    if (passiveDisabledPerApp != null && !passiveDisabledPerApp.isEmpty()) {
      for (String listedAppId : passiveDisabledPerApp) {
        if (listedAppId != null && appID.contentEquals(listedAppId)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public String toString() {
    return "General{" + "alarmWakeupIntervalPerApp=" + alarmWakeupIntervalPerApp + '}';
  }
}
