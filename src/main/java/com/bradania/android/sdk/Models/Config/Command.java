package com.bradania.android.sdk.Models.Config;

import M0.a_2;
import M0.c_2;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.NetworkUtils;

import java.util.ArrayList;

public class Command {

  @a_2
  @c_2("areaInterval")
  private long areaInterval;

  @a_2
  @c_2("command")
  private String command;

  @a_2
  @c_2("connectionType")
  private String connectionType;

  @a_2
  @c_2("count")
  private long count;

  @a_2
  @c_2("excludeDateRanges")
  private ArrayList<DateRange> excludeDateRanges;

  @a_2
  @c_2("excludedHourRanges")
  private ArrayList<DateRange> excludedHourRanges;

  @a_2
  @c_2("excludedHourRangesHHmm")
  public ArrayList<DateRangeString> excludedHourRangesHHmm;

  @a_2
  @c_2("gridInterval")
  private long gridInterval;

  @a_2
  @c_2("id")
  private String id;

  @a_2
  @c_2("runInRoaming")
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
   * Returns false when now lies strictly inside any excluded range, bounds not included; otherwise
   * the hour-range check decides. A range with a null from or to throws on unboxing.
   */
  public Boolean isAllowedByDateRange() {

    long current = System.currentTimeMillis();

    if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
      for (DateRange dr : excludeDateRanges) {
        // Example: from=1000, to=2000 excludes 1001..1999; 1000 and 2000 are allowed.
        if (current > dr.from && current < dr.to) {
          EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
          return false;
        }
      }
    }

    // Reached only when no date range excluded the command; excludedHourRanges is not consulted
    // here.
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

  public static class DateRange {

    @a_2
    @c_2("from")
    public Long from;

    @a_2
    @c_2("to")
    public Long to;

  }

  public static class DateRangeString {

    @a_2
    @c_2("from")
    public String from;

    @a_2
    @c_2("to")
    public String to;

  }

}
