/*
 * Groups the passiveMeasurement, getServers, locationHelper, sendingResults, general and debug
 * sections, plus a foreground mode interval, into one JSON-mapped root object. It resolves nothing
 * itself: each section object is returned as stored. The per-app choices happen inside the section
 * getters that take a Context. Any section not supplied stays null, so callers must check a
 * getter's result before calling into it.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Settings {

    @Expose
    @SerializedName("passiveMeasurement")
    private PassiveMeasurement passiveMeasurement = null;
    @Expose
    @SerializedName("getServers")
    private GetServers getServers = null;
    @Expose
    @SerializedName("locationHelper")
    private LocationHelper locationHelper = null;
    @Expose
    @SerializedName("sendingResults")
    private SendingResults sendingResults = null;
    /**
     * Has no explicit initializer, unlike its neighbours, but as an object field it still starts
     * null.
     */
    @Expose
    @SerializedName("general")
    private General general;
    @Expose
    @SerializedName("debug")
    private Debug debug = null;
    /**
     * A boxed Integer, so an absent value stays null rather than 0.
     */
    @Expose
    @SerializedName("foregroundModeInterval")
    private Integer foregroundModeInterval = null;

    public Debug getDebug() {
        return debug;
    }

    public Integer getForegroundModeInterval() {
        return foregroundModeInterval;
    }

    public General getGeneral() {
        return general;
    }

    public GetServers getGetServers() {
        return getServers;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public void setDebug(Debug debug) {
        this.debug = debug;
    }

    public void setForegroundModeInterval(Integer foregroundModeInterval) {
        this.foregroundModeInterval = foregroundModeInterval;
    }

    public void setGeneral(General general) {
        this.general = general;
    }

    public void setGetServers(GetServers getServers) {
        this.getServers = getServers;
    }

    public void setLocationHelper(LocationHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    public void setPassiveMeasurement(PassiveMeasurement passiveMeasurement) {
        this.passiveMeasurement = passiveMeasurement;
    }

    public void setSendingResults(SendingResults sendingResults) {
        this.sendingResults = sendingResults;
    }

    /**
     * String concatenation prints null sections as "null" and calls toString on the others;
     * general is not included.
     */
    @Override
    public String toString() {
        return "Settings{" +
                "passiveMeasurement=" + passiveMeasurement +
                ", getServers=" + getServers +
                ", locationHelper=" + locationHelper +
                ", sendingResults=" + sendingResults +
                ", foregroundModeInterval=" + foregroundModeInterval +
                ", debug=" + debug +
                '}';
    }
}
