package com.bradania.android.sdk.Models;

import M0.a_2;
import M0.c_2;

/**
 * One test action: job id, grid index, command id and a timestamp.
 */
public class GeofenceTestAction {
    @c_2("idJ")
    @a_2
    private String idJob;
    @c_2("gInd")
    @a_2
    private String gridIndex;
    @c_2("idC")
    @a_2
    private String idCommand;
    @c_2("t")
    @a_2
    private long timestamp;

    /**
     * Leaves the three ids null and the timestamp 0 until the setters fill them.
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
