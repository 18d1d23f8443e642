/*
 * Mutable holder for nullable readings: speed and its accuracy, Wi-Fi signal, frequency and state,
 * cellular RSSI/RSRP pairs, location provider and accuracy, charging state, a timestamp, and AR_
 * fields. Every field starts null, so a reading never set stays distinct from a real zero. Each
 * field has a getter and setter that store values unchecked, and toString prints them all.
 */
package com.bradania.android.sdk.Models;

public class IndoorOutdoor {
    /**
     * Boxed types throughout. Unboxing a getter result into a primitive throws
     * NullPointerException while the field is still null.
     */
    Float speedAccuracyMetersPerSecond = null;
    Float speed = null;
    Integer wifiSignal = null;
    Integer cellRegRSSI = null;
    Integer cellMaxRSSI = null;
    Integer cellRegRSRP = null;
    Integer cellMaxRSRP = null;
    /**
     * The only String field, and the only value toString wraps in quotes.
     */
    String gpsProvider = null;
    Float gpsAccuracy = null;
    Integer wifiFrequency = null;
    Boolean isCharging = null;
    Boolean isWifiConnected = null;
    Boolean isWifi5Ghz = null;
    /**
     * The unit and clock source are decided by whoever calls setTimestamp.
     */
    Long timestamp = null;
    Integer AR_activityType = null;
    Integer AR_transitionType = null;
    /**
     * AR_ fields keep their names as declared; the nanosecond value is a Long and may stay null
     * independently of the other two.
     */
    Long AR_elapsedRealTimeNanos= null;

    @Override
    public String toString() {
        // Unset fields print as the literal text null.
        return "IndoorOutdoor{" +
                "speedAccuracyMetersPerSecond=" + speedAccuracyMetersPerSecond +
                ", speed=" + speed +
                ", wifiSignal=" + wifiSignal +
                ", cellRegRSSI=" + cellRegRSSI +
                ", cellMaxRSSI=" + cellMaxRSSI +
                ", cellRegRSRP=" + cellRegRSRP +
                ", cellMaxRSRP=" + cellMaxRSRP +
                ", gpsProvider='" + gpsProvider + '\'' +
                ", gpsAccuracy=" + gpsAccuracy +
                ", wifiFrequency=" + wifiFrequency +
                ", isCharging=" + isCharging +
                ", isWifiConnected=" + isWifiConnected +
                ", isWifi5Ghz=" + isWifi5Ghz +
                ", timestamp=" + timestamp +
                ", AR_activityType=" + AR_activityType +
                ", AR_transitionType=" + AR_transitionType +
                ", AR_elapsedRealTimeNanos=" + AR_elapsedRealTimeNanos +
                '}';
    }

    public Integer getAR_activityType() {
        return AR_activityType;
    }

    public void setAR_activityType(Integer AR_activityType) {
        this.AR_activityType = AR_activityType;
    }

    public Long getAR_elapsedRealTimeNanos() {
        return AR_elapsedRealTimeNanos;
    }

    public void setAR_elapsedRealTimeNanos(Long AR_elapsedRealTimeNanos) {
        this.AR_elapsedRealTimeNanos = AR_elapsedRealTimeNanos;
    }

    public Integer getAR_transitionType() {
        return AR_transitionType;
    }

    public void setAR_transitionType(Integer AR_transitionType) {
        this.AR_transitionType = AR_transitionType;
    }

    public Integer getWifiFrequency() {
        return wifiFrequency;
    }

    public void setWifiFrequency(Integer wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    /**
     * For the three Boolean fields, the getters and setters drop the "is" prefix of the field
     * name, e.g. isWifi5Ghz is read through getWifi5Ghz.
     */
    public Boolean getWifi5Ghz() {
        return isWifi5Ghz;
    }

    public void setWifi5Ghz(Boolean wifi5Ghz) {
        isWifi5Ghz = wifi5Ghz;
    }

    public Integer getWifiSignal() {
        return wifiSignal;
    }

    public void setWifiSignal(Integer wifiSignal) {
        this.wifiSignal = wifiSignal;
    }

    public Float getSpeedAccuracyMetersPerSecond() {
        return speedAccuracyMetersPerSecond;
    }

    public void setSpeedAccuracyMetersPerSecond(Float speedAccuracyMetersPerSecond) {
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public String getGpsProvider() {
        return gpsProvider;
    }

    public void setGpsProvider(String gpsProvider) {
        this.gpsProvider = gpsProvider;
    }

    public Float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(Float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    /**
     * Follows the same naming: isCharging is read through getCharging.
     */
    public Boolean getCharging() {
        return isCharging;
    }

    public void setCharging(Boolean charging) {
        isCharging = charging;
    }

    /**
     * Follows the same naming: isWifiConnected is read through getWifiConnected.
     */
    public Boolean getWifiConnected() {
        return isWifiConnected;
    }

    public void setWifiConnected(Boolean wifiConnected) {
        isWifiConnected = wifiConnected;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The cellular values come in Reg and Max pairs for both RSSI and RSRP, and each of the four
     * is set independently.
     */
    public Integer getCellRegRSSI() {
        return cellRegRSSI;
    }

    public void setCellRegRSSI(Integer cellRegRSSI) {
        this.cellRegRSSI = cellRegRSSI;
    }

    public Integer getCellMaxRSSI() {
        return cellMaxRSSI;
    }

    public void setCellMaxRSSI(Integer cellMaxRSSI) {
        this.cellMaxRSSI = cellMaxRSSI;
    }

    public Integer getCellRegRSRP() {
        return cellRegRSRP;
    }

    public void setCellRegRSRP(Integer cellRegRSRP) {
        this.cellRegRSRP = cellRegRSRP;
    }

    public Integer getCellMaxRSRP() {
        return cellMaxRSRP;
    }

    public void setCellMaxRSRP(Integer cellMaxRSRP) {
        this.cellMaxRSRP = cellMaxRSRP;
    }
}
