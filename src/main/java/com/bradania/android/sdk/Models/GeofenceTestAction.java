/*
 * Gson-mapped record of a job id, grid index, command id and timestamp, stored under short JSON
 * keys.
 */
package com.bradania.android.sdk.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeofenceTestAction {
    /**
     * JSON keys are the SerializedName values ("idJ", "gInd", "idC", "t"), not the field names.
     * Expose marks each field for Gson setups that exclude unannotated fields.
     */
    @SerializedName("idJ")
    @Expose
    private String idJob;
    @SerializedName("gInd")
    @Expose
    private String gridIndex;
    @SerializedName("idC")
    @Expose
    private String idCommand;
    /**
     * A primitive long, so a missing "t" key leaves it at 0 rather than null.
     */
    @SerializedName("t")
    @Expose
    private long timestamp;

    /**
     * No-arg constructor for Gson; the strings stay null and timestamp stays 0 until set.
     */
    public GeofenceTestAction() {
    }

    public GeofenceTestAction(String idJob, String gridIndex, String idCommand, long timestamp) {
        this.idJob = idJob;
        this.gridIndex = gridIndex;
        this.idCommand = idCommand;
        this.timestamp = timestamp;
    }

    public String getGridIndex() {
        return gridIndex;
    }

    public String getIdCommand() {
        return idCommand;
    }

    public String getIdJob() {
        return idJob;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setGridIndex(String gridIndex) {
        this.gridIndex = gridIndex;
    }

    public void setIdCommand(String idCommand) {
        this.idCommand = idCommand;
    }

    public void setIdJob(String idJob) {
        this.idJob = idJob;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "GeofenceTestAction{" +
                "idJob='" + idJob + '\'' +
                ", gridIndex='" + gridIndex + '\'' +
                ", idCommand='" + idCommand + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
