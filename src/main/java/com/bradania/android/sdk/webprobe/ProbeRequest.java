package com.bradania.android.sdk.webprobe;

import com.bradania.android.sdk.Models.Config.Command;

import java.util.ArrayList;

/**
 * A probe request: "PROBE|id=<id>[|type=...]<CMD><COMMAND>|k=v|...|" and how its result is logged.
 * Its three fillers name the same fields differently (version, clientVersion and clientName;
 * message and command; category, logType and type); CellUtils reads whichever is set.
 */
public class ProbeRequest {
    public String version;
    public String clientVersion;
    public String clientName;
    public String timestamp;
    public String message;
    /**
     * CellUtils takes command before message. Whichever it takes must hold "<CMD>".
     */
    public String command;
    public String category;
    /**
     * CellUtils reads logType, then type, then category. The one it takes names the logs endpoint.
     */
    public String logType;
    public String type;
    public int delay;
    public int delaySeconds;
    public int attempt;
    public int flags;
    public int timeout;
    public boolean persistent;
    public boolean runInRoaming;
    public ArrayList<Command.DateRangeString> excludedHourRanges;
}
