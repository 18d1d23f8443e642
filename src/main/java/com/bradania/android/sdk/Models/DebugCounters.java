/*
 * Holds nine long counters in three groups (db, sent, db clear), each split into S, C and PM
 * parts. Plain getters and setters go with dash-joined string forms of each group and a full
 * toString. The Counter enum names one constant per field, but nothing here maps between the
 * constants and the fields.
 */
package com.bradania.android.sdk.Models;

public class DebugCounters {
    public enum Counter {
        DB_CLEAR_LOG_PM, DB_CLEAR_LOG_C, DB_CLEAR_LOG_S, DB_LOG_PM, DB_LOG_C, DB_LOG_S, SENT_LOG_PM, SENT_LOG_C, SENT_LOG_S
    }

    /**
     * Package-private fields that start at 0 until a setter runs.
     */
    long dbLogPM;
    long dbLogC;
    long dbLogS;

    long sentLogPM;
    long sentLogC;
    long sentLogS;

    long dbClearLogPM;
    long dbClearLogC;
    long dbClearLogS;

    public long getDbClearLogC() {
        return dbClearLogC;
    }

    public long getDbClearLogPM() {
        return dbClearLogPM;
    }

    public long getDbClearLogS() {
        return dbClearLogS;
    }

    public long getDbLogC() {
        return dbLogC;
    }

    public long getDbLogPM() {
        return dbLogPM;
    }

    public long getDbLogS() {
        return dbLogS;
    }

    public long getSentLogC() {
        return sentLogC;
    }

    public long getSentLogPM() {
        return sentLogPM;
    }

    public long getSentLogS() {
        return sentLogS;
    }

    /**
     * Joins the fields in S-C-PM order, which differs from their declaration order. For example,
     * dbLogS=5, dbLogC=2, dbLogPM=0 gives "5-2-0".
     */
    public String objDb2params() {
        return dbLogS + "-" + dbLogC + "-" + dbLogPM;
    }

    /**
     * Uses the same S-C-PM order as objDb2params, for the clear counters.
     */
    public String objDbClear2params() {
        return dbClearLogS + "-" + dbClearLogC + "-" + dbClearLogPM;
    }

    /**
     * Uses the same S-C-PM order, for the sent counters.
     */
    public String objSent2params() {
        return sentLogS + "-" + sentLogC + "-" + sentLogPM;
    }

    public void setDbClearLogC(long dbClearLogC) {
        this.dbClearLogC = dbClearLogC;
    }

    public void setDbClearLogPM(long dbClearLogPM) {
        this.dbClearLogPM = dbClearLogPM;
    }

    public void setDbClearLogS(long dbClearLogS) {
        this.dbClearLogS = dbClearLogS;
    }

    public void setDbLogC(long dbLogC) {
        this.dbLogC = dbLogC;
    }

    public void setDbLogPM(long dbLogPM) {
        this.dbLogPM = dbLogPM;
    }

    public void setDbLogS(long dbLogS) {
        this.dbLogS = dbLogS;
    }

    public void setSentLogC(long sentLogC) {
        this.sentLogC = sentLogC;
    }

    public void setSentLogPM(long sentLogPM) {
        this.sentLogPM = sentLogPM;
    }

    public void setSentLogS(long sentLogS) {
        this.sentLogS = sentLogS;
    }

    @Override
    public String toString() {
        // Lists all nine values in PM, C, S order per group, unlike the params strings.
        return "DebugCounters{" + "dbLogPM=" + dbLogPM + ", dbLogC=" + dbLogC + ", dbLogS=" + dbLogS + ", sentLogPM="
                + sentLogPM + ", sentLogC=" + sentLogC + ", sentLogS=" + sentLogS + ", dbClearLogPM=" + dbClearLogPM
                + ", dbClearLogC=" + dbClearLogC + ", dbClearLogS=" + dbClearLogS + '}';
    }
}
