/*
 * Describes one configured command mapped from JSON by Gson and decides whether it may run at the
 * current moment. isAllowedByDateRange first rejects the current time if it lies inside any
 * excluded epoch-millisecond range, then hands the hour-of-day decision to NetworkUtils using the
 * text ranges in excludedHourRangesHHmm. Primitive fields read as 0 or false when their key is
 * absent.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.NetworkUtils;

import java.util.ArrayList;

public class Command {

  @Expose
  @SerializedName("areaInterval")
  private long areaInterval;

  @Expose
  @SerializedName("command")
  private String command;

  @Expose
  @SerializedName("connectionType")
  private String connectionType;

  @Expose
  @SerializedName("count")
  private long count;

  @Expose
  @SerializedName("excludeDateRanges")
  private ArrayList<DateRange> excludeDateRanges;

  @Expose
  @SerializedName("excludedHourRanges")
  private ArrayList<DateRange> excludedHourRanges;

  @Expose
  @SerializedName("excludedHourRangesHHmm")
  public ArrayList<DateRangeString> excludedHourRangesHHmm;

  @Expose
  @SerializedName("gridInterval")
  private long gridInterval;

  @Expose
  @SerializedName("id")
  private String id;

  @Expose
  @SerializedName("runInRoaming")
  private boolean runInRoaming;

  public long getAreaInterval() {
    return areaInterval;
  }

  public String getCommand() {
    return command;
  }

  public String getConnectionType() {
    return connectionType;
  }

  public long getCount() {
    return count;
  }

  public long getGridInterval() {
    return gridInterval;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns false as soon as the current time falls inside one excluded range, checked in list
   * order; otherwise the hour-range check alone decides.
   */
  public Boolean isAllowedByDateRange() {

    long current = System.currentTimeMillis();

    if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
      for (DateRange dr : excludeDateRanges) {
        // Both bounds are exclusive: with from=1000 and to=2000, times 1000 and 2000 pass while
        // 1500 is skipped.
        if (current > dr.from && current < dr.to) {
          EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
          return false;
        }
      }
    }

    // Reached only when no date range matched or the date list is null or empty; the hour list is
    // passed on as is, even when null.
    return NetworkUtils.isAllowedByHourRange(excludedHourRangesHHmm);
  }

  public boolean isRunInRoaming() {
    return runInRoaming;
  }

  public void setAreaInterval(long areaInterval) {
    this.areaInterval = areaInterval;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public void setConnectionType(String connectionType) {
    this.connectionType = connectionType;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public void setGridInterval(long gridInterval) {
    this.gridInterval = gridInterval;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setRunInRoaming(boolean runInRoaming) {
    this.runInRoaming = runInRoaming;
  }

  @Override
  public String toString() {

    return "Command{" + "id='" + id + '\'' + ", command='" + command + '\'' + ", connectionType='"
            + connectionType + '\'' + ", count=" + count + ", areaInterval=" + areaInterval
            + ", gridInterval=" + gridInterval + ", runInRoaming=" + runInRoaming + '}';
  }

  /**
   * One excluded period as epoch-millisecond bounds, compared with System.currentTimeMillis().
   */
  public static class DateRange {

    @Expose
    @SerializedName("from")
    public Long from;

    @Expose
    @SerializedName("to")
    public Long to;

  }

  /**
   * One excluded period as text bounds, handed unparsed to NetworkUtils.isAllowedByHourRange.
   */
  public static class DateRangeString {

    @Expose
    @SerializedName("from")
    public String from;

    @Expose
    @SerializedName("to")
    public String to;

  }

}
