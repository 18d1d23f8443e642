/*
 * Carries speed test settings: separate server lists for SIM and Wi-Fi, a roaming flag, a connect
 * timeout, a ping count, thread counts, durations, a sample interval and a dynamic-threads flag.
 * Every field has an initializer, and Gson keeps that value when the field's key is absent. Most
 * getters also fall back to the same value when the field is null, so callers get a non-null
 * result. Only connectTimeout and the two server lists are returned exactly as stored.
 */
package com.bradania.android.sdk.Models.Probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestCmd {

    /**
     * Both lists start empty, but a JSON null or a setter can replace them with null, and the
     * getters return that null unchanged.
     */
    @SerializedName("SimServers")
    @Expose
    private List<ServerSpeedTestCmd> simServers = new ArrayList<>();

    @SerializedName("WifiServers")
    @Expose
    private List<ServerSpeedTestCmd> wifiServers = new ArrayList<>();

    @SerializedName("UseRoaming")
    @Expose
    private Boolean useRoaming = false;

    /**
     * Gson matches this field only against a key spelled exactly like the escaped name. If no such
     * key arrives, the value stays at 10000.
     */
    @SerializedName("\u0421onnectTimeout") // cyr char
    @Expose
    private Integer connectTimeout = 10000;

    @SerializedName("PingCount")
    @Expose
    private Integer pingCount = 3;

    @SerializedName("DownloadThreads")
    @Expose
    private Integer downloadThreads = 3;

    @SerializedName("UploadThreads")
    @Expose
    private Integer uploadThreads = 3;

    @SerializedName("DownloadTime")
    @Expose
    private Integer downloadTime = 2500;

    @SerializedName("UploadTime")
    @Expose
    private Integer uploadTime = 2500;

    @SerializedName("SampleInterval")
    @Expose
    private Integer sampleInterval = 100;

    @SerializedName("DynamicThreads")
    @Expose
    private Boolean useDynamicThreads = true;

    /**
     * Returns the field as stored, so a null set by JSON or by the setter reaches the caller.
     */
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getDownloadThreads() {
        // Falls back to 3 when the field is null, which matches the initializer. The getters below
        // for ping count, times, sample interval and the two flags follow the same pattern with
        // their own defaults.
        return downloadThreads != null ? downloadThreads : 3;
    }

    public Integer getDownloadTime() {
        return downloadTime != null ? downloadTime : 2500;
    }

    public Integer getPingCount() {
        return pingCount != null ? pingCount : 3;
    }

    public Integer getSampleInterval() {
        return sampleInterval != null ? sampleInterval : 100;
    }

    public List<ServerSpeedTestCmd> getSimServers() {
        return simServers;
    }

    public Integer getUploadThreads() {
        return uploadThreads != null ? uploadThreads : 3;
    }

    public Integer getUploadTime() {
        return uploadTime != null ? uploadTime : 2500;
    }

    public Boolean getUseDynamicThreads() {
        return useDynamicThreads != null ? useDynamicThreads : true;
    }

    public Boolean getUseRoaming() {
        return useRoaming != null ? useRoaming : false;
    }

    public List<ServerSpeedTestCmd> getWifiServers() {
        return wifiServers;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setDownloadThreads(Integer downloadThreads) {
        this.downloadThreads = downloadThreads;
    }

    public void setDownloadTime(Integer downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setPingCount(Integer pingCount) {
        this.pingCount = pingCount;
    }

    public void setSampleInterval(Integer sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public void setSimServers(List<ServerSpeedTestCmd> simServers) {
        this.simServers = simServers;
    }

    public void setUploadThreads(Integer uploadThreads) {
        this.uploadThreads = uploadThreads;
    }

    public void setUploadTime(Integer uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUseRoaming(Boolean useRoaming) {
        this.useRoaming = useRoaming;
    }

    public void setWifiServers(List<ServerSpeedTestCmd> wifiServers) {
        this.wifiServers = wifiServers;
    }
}
