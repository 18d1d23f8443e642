package com.bradania.android.sdk.Models;

import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import org.json.JSONObject;

/**
 * Summary (count, min, max, average) of the signal level and dBm of the signal strengths seen
 * during a test.
 */
public class SignalStrengthValues {
    private int count;
    /**
     * Min starts at MAX_VALUE and max at MIN_VALUE, so the first sample replaces both.
     */
    private int minLevel = Integer.MAX_VALUE;
    private int maxLevel = Integer.MIN_VALUE;
    private long levelSum;
    private int dbmCount;
    private int minDbm = Integer.MAX_VALUE;
    private int maxDbm = Integer.MIN_VALUE;
    private long dbmSum;

    /**
     * Each call adds one level but one dBm per cell, so dbmCount can differ from count.
     */
    public synchronized void insertSignalStrengthValue(SignalStrength signalStrength) {
        if (signalStrength == null) return;
        int level = signalStrength.getLevel();
        count++;
        levelSum += level;
        minLevel = Math.min(minLevel, level);
        maxLevel = Math.max(maxLevel, level);
        for (CellSignalStrength cell : signalStrength.getCellSignalStrengths()) {
            int dbm = cell.getDbm();
            // Integer.MAX_VALUE is the platform's "unavailable" dBm value; counting it would skew
            // min, max and sum.
            if (dbm == Integer.MAX_VALUE) continue;
            dbmCount++;
            dbmSum += dbm;
            minDbm = Math.min(minDbm, dbm);
            maxDbm = Math.max(maxDbm, dbm);
        }
    }

    public synchronized JSONObject getJsonValue() throws Exception {
        JSONObject json = new JSONObject();
        json.put("Count", count);
        // With no samples, min and max still hold their start values, so only Count is written.
        // Levels 2 and 4 give LevelAvg 3.0.
        if (count > 0) {
            json.put("LevelMin", minLevel);
            json.put("LevelMax", maxLevel);
            json.put("LevelAvg", (double) levelSum / count);
        }
        if (dbmCount > 0) {
            json.put("DbmMin", minDbm);
            json.put("DbmMax", maxDbm);
            json.put("DbmAvg", (double) dbmSum / dbmCount);
        }
        return json;
    }
}
