/*
 * Holds one job entry from the configuration: target app ids, countries, SDK version strings, test
 * and ignore areas, a grid size, a command list and an hourly frequency. Gson's @SerializedName
 * maps each field to a JSON key. The class runs no logic of its own. The six-argument constructor
 * and the setters fill fields, and the getters return the stored references rather than copies, so
 * a caller that changes a returned list changes the job itself.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Job {

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;
    /**
     * Public and without an accessor. As a boxed Double it stays null when no value is supplied,
     * unlike the primitive gridSize, which stays 0.
     */
    @Expose
    @SerializedName("hourlyFrequency")
    public Double hourlyFrequency ;
    @Expose
    @SerializedName("commands")
    private List<Command> commands = null;
    @Expose
    @SerializedName("countries")
    private List<String> countries = null;
    @Expose
    @SerializedName("gridSize")
    private long gridSize;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("ignoreAreas")
    private List<IgnoreArea> ignoreAreas = null;
    @Expose
    @SerializedName("sdkVersions")
    private List<String> sdkVersions = null;
    @Expose
    @SerializedName("testAreas")
    private List<TestArea> testAreas = null;
    /**
     * Deprecated and has no getter or setter here; it keeps 0 unless a parsed value overwrites it.
     */
    @Expose
    @SerializedName("actionBufferExpireTime")
    @Deprecated
    private long actionBufferExpireTime = 0;

    /**
     * Sets six fields only, so countries, sdkVersions and hourlyFrequency stay null and
     * actionBufferExpireTime stays 0.
     */
    public Job(String id, List<String> appIds, List<TestArea> testAreas, List<IgnoreArea> ignoreAreas, long gridSize, List<Command> commands) {
        this.id = id;
        this.appIds = appIds;
        this.testAreas = testAreas;
        this.ignoreAreas = ignoreAreas;
        this.gridSize = gridSize;
        this.commands = commands;
    }

    /**
     * Leaves every list null and gridSize at 0, so readers of the list getters must be ready for
     * null.
     */
    public Job() {

    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getCountries() {
        return countries;
    }

    public long getGridSize() {
        return gridSize;
    }

    public String getId() {
        return id;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public void setAppIds(List<String> appIds) {
        this.appIds = appIds;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public void setGridSize(long gridSize) {
        this.gridSize = gridSize;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIgnoreAreas(List<IgnoreArea> ignoreAreas) {
        this.ignoreAreas = ignoreAreas;
    }

    public void setSdkVersions(List<String> sdkVersions) {
        this.sdkVersions = sdkVersions;
    }

    public void setTestAreas(List<TestArea> testAreas) {
        this.testAreas = testAreas;
    }
}
