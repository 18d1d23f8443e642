/*
 * Root of the remote configuration that Gson fills from JSON, holding jobs, launch jobs, per-app
 * data limits and a nested Settings object. Its lookup methods walk down through Settings to
 * GetServers or General and answer for the running app, a given package or a country. Whenever a
 * level of that chain is absent they fall back to null or a fixed default instead of failing, and
 * those defaults differ from method to method.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import com.bradania.android.sdk.core.FreeBuildCheck;

import java.util.List;

public class Config {

  @Expose
  @SerializedName("minBatteryPercent")
  public Integer minBatteryPercent;

  @Expose
  @SerializedName("nonAppIspMb")
  public Long nonAppIspMb;

  @Expose
  @SerializedName("smTrafficMb")
  public Long smTrafficMb;

  @Expose
  @SerializedName("sendAdID")
  private boolean sendAdID = false;

  @Expose
  @SerializedName("checkInterval")
  private long checkInterval;

  @Expose
  @SerializedName("jobs")
  private List<Job> jobs = null;

  @Expose
  @SerializedName("launchJobs")
  public List<LaunchJob> launchJobs = null;

  @Expose
  @SerializedName("lastModified")
  private long lastModified;

  @Expose
  @SerializedName("maxMobileMB")
  private long maxMobileMB;

  @Expose
  @SerializedName("settings")
  private Settings settings = null;

  @Expose
  @SerializedName("maxMobileMBPerApp")
  private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

  @Expose
  @SerializedName("version")
  private long version;

  @Expose
  @SerializedName("disabledGDPRApps")
  public List<String> disabledGDPRApps = null;

  @Expose
  @SerializedName("sendSignalStrengthDetails")
  public boolean sendSignalStrengthDetails = false;

  public Config() {

  }

  /**
   * Sets only the listed fields; launchJobs, maxMobileMBPerApp, disabledGDPRApps,
   * sendSignalStrengthDetails and the battery and traffic fields keep their defaults.
   */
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
   * Returns the first LaunchJob in list order whose appIds contain this package name, or contain
   * the "<FREE>" marker when FreeBuildCheck reports a free build; null when launchJobs is null or
   * nothing matches.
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
   * Yields the url only when settings and its GetServers exist and that GetServers lists this app;
   * any missing level gives null.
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

    // Calls getUrl again; both calls read the same fields and package name, so this returns the
    // value just checked as non-null.
    return settings.getGetServers().getUrl(context);
  }

  public Settings getSettings() {
    return settings;
  }

  public long getVersion() {
    return version;
  }

  /**
   * False when settings or its General section is missing, so location stays required unless the
   * package is explicitly listed.
   */
  public boolean isLocationOptional(String packageName) {
    return (getSettings() != null && getSettings().getGeneral() != null) && getSettings().getGeneral()
            .isLocationOptional(packageName);
  }

  /**
   * The default is the reverse of isLocationOptional: with no settings or General section every
   * country is allowed, and otherwise General's list decides, where an empty list also allows all.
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
