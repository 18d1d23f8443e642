package com.bradania.android.sdk.Models.Config;

import M0.a_2;
import M0.c_2;

import android.content.Context;

import com.bradania.android.sdk.build.FreeBuildCheck;

import java.util.List;

public class Config {

  @a_2
  @c_2("minBatteryPercent")
  public Integer minBatteryPercent;

  @a_2
  @c_2("nonAppIspMb")
  public Long nonAppIspMb;

  @a_2
  @c_2("smTrafficMb")
  public Long smTrafficMb;

  @a_2
  @c_2("sendAdID")
  private boolean sendAdID = false;

  @a_2
  @c_2("checkInterval")
  private long checkInterval;

  @a_2
  @c_2("jobs")
  private List<Job> jobs = null;

  @a_2
  @c_2("launchJobs")
  public List<LaunchJob> launchJobs = null;

  @a_2
  @c_2("lastModified")
  private long lastModified;

  @a_2
  @c_2("maxMobileMB")
  private long maxMobileMB;

  @a_2
  @c_2("settings")
  private Settings settings = null;

  @a_2
  @c_2("maxMobileMBPerApp")
  private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

  @a_2
  @c_2("version")
  private long version;

  @a_2
  @c_2("disabledGDPRApps")
  public List<String> disabledGDPRApps = null;

  @a_2
  @c_2("sendSignalStrengthDetails")
  public boolean sendSignalStrengthDetails = false;

  public Config() {

  }

  public Config(long version, long lastModified, long checkInterval, boolean sendAdID,
                long maxMobileMB, List<Job> jobs, Settings settings) {
    super();
    this.version = version;
    this.lastModified = lastModified;
    this.checkInterval = checkInterval;
    this.maxMobileMB = maxMobileMB;
    this.sendAdID = sendAdID;
    this.jobs = jobs;
    this.settings = settings;
  }

  public long getCheckInterval() {
    return checkInterval;
  }

  public List<Job> getJobs() {
    return jobs;
  }

  public long getLastModified() {
    return lastModified;
  }

  /**
   * Returns the first launch job, in list order, that names this package, or in a free build one
   * that names "<FREE>". Null when none match. A job whose appIds is null throws.
   */
  public LaunchJob getLaunchJob(Context context) {

    String thisAppId = context.getPackageName();

    if (launchJobs != null) {
      for (LaunchJob lj : launchJobs) {
        for (String ljappId : lj.appIds) {
          if (ljappId != null && ljappId.contentEquals(thisAppId)) {
            return lj;
          } else if (FreeBuildCheck.isFreeBuild() && "<FREE>".equals(ljappId)) {
            return lj;
          }
        }
      }
    }

    return null;
  }

  public long getMaxMobileMB() {
    return maxMobileMB;
  }

  public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
    return maxMobileMBPerApp;
  }

  /**
   * Null when settings, its servers block or this app's permission is missing; getUrl runs twice
   * and both calls must agree.
   */
  public String getServersUrl(Context context) {
    if (settings == null) {
      return null;
    }

    if (settings.getGetServers() == null) {
      return null;
    }

    if (settings.getGetServers().getUrl(context) == null) {
      return null;
    }

    return settings.getGetServers().getUrl(context);
  }

  public Settings getSettings() {
    return settings;
  }

  public long getVersion() {
    return version;
  }

  /**
   * False when settings or general is missing: location stays required by default.
   */
  public boolean isLocationOptional(String packageName) {
    return (getSettings() != null && getSettings().getGeneral() != null) && getSettings().getGeneral()
            .isLocationOptional(packageName);
  }

  /**
   * True when settings or general is missing, the opposite default to isLocationOptional.
   */
  public boolean isOptionalLocationAllowedByCountry(String countryCode) {
    return !(getSettings() != null && getSettings().getGeneral() != null) || getSettings().getGeneral()
            .isLocationOptionalCountryAllowed(countryCode);
  }

  public boolean isSendAdID() {
    return sendAdID;
  }

  public void setCheckInterval(long checkInterval) {
    this.checkInterval = checkInterval;
  }

  public void setJobs(List<Job> jobs) {
    this.jobs = jobs;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public void setMaxMobileMB(long maxMobileMB) {
    this.maxMobileMB = maxMobileMB;
  }

  public void setMaxMobileMBPerApp(List<MaxMobileMBPerApp> maxMobileMBPerApp) {
    this.maxMobileMBPerApp = maxMobileMBPerApp;
  }

  public void setSendAdID(boolean sendAdID) {
    this.sendAdID = sendAdID;
  }

  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return "Config{" + "version=" + version + ", lastModified=" + lastModified + ", checkInterval="
            + checkInterval + ", maxMobileMB=" + maxMobileMB + ", sendAdID=" + sendAdID + ", jobs="
            + jobs + ", settings=" + settings + ", maxMobileMBPerApp=" + maxMobileMBPerApp + '}';
  }

}
