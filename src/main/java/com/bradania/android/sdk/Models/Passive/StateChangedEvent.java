/*
 * Pairs an integer mode with a log message, and builds lists of module names by fixed rules, one
 * list from a cell ID and one for a connection change.
 */
package com.bradania.android.sdk.Models.Passive;

import java.util.ArrayList;
import java.util.List;

public class StateChangedEvent {
    public static final int CELL_ID_CHANGED = 2;
    public static final int ACTIVE_CONNECTION_WIFI_CHANGED = 4;
    /**
     * The constructor does not check the mode against the two constants above, so any int is kept.
     */
    public int mode;
    public String logMessage;

    public StateChangedEvent(int mode, String logMessage) {
        this.mode = mode;
        this.logMessage = logMessage;
    }

    /**
     * Returns a new mutable list on each call. For a cellID such as "1234" it holds nine names,
     * starting with PacketTrafficAndQuality and Throughput. For null, or for exactly "WIFI" (the
     * match is case-sensitive), those two are left out and seven names remain.
     */
    public static List<String> getModulesListCellID(String cellID) {
        List<String> modulesNeedNewCellID = new ArrayList<>();

        if (cellID != null && !cellID.contentEquals("WIFI")) {
            modulesNeedNewCellID.add("PacketTrafficAndQuality");
            modulesNeedNewCellID.add("Throughput");
        }

        modulesNeedNewCellID.add("PhoneState");
        modulesNeedNewCellID.add("PoorDominance");
        modulesNeedNewCellID.add("SignalStrength");
        modulesNeedNewCellID.add("VoiceTrafficAndQuality");

        modulesNeedNewCellID.add("Coverage");
        modulesNeedNewCellID.add("MobilityAndHOs");
        modulesNeedNewCellID.add("NeighborVisibility");

        return modulesNeedNewCellID;
    }

    /**
     * Takes no input and always returns the same three names in the same order, in a new list.
     */
    public static List<String> getModulesListActiveConn() {

        List<String> modulesNeedNewConn = new ArrayList<>();

        modulesNeedNewConn.add("PhoneState");

        modulesNeedNewConn.add("PacketTrafficAndQuality");
        modulesNeedNewConn.add("Throughput");

        return modulesNeedNewConn;
    }
}
