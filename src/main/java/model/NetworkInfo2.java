package model;

/**
 * One stored test result; every field holds the text of a column of the "results" table.
 */
public class NetworkInfo2 {

    /**
     * The id is the only numeric field; it can be set but this class offers no getter for it.
     */
    private int id;
    private String ssid;
    /**
     * Measurements such as latency, speed and transfer are kept as text, so any arithmetic or
     * comparison on them needs parsing by the caller, and any column never set stays null.
     */
    private String latency;
    private String speed;
    private String transfer;
    private String configuredDataSize;
    private String blockSize;
    private String target;
    private String mode;
    private String status;
    private String runTime;
    private String linkSpeed;
    private String linkRssi;
    private String sentDataSize;
    /**
     * The graph list fields hold whatever text the column holds; no structure is parsed or checked
     * here.
     */
    private String avgGraphListItems;
    private String currentGraphListItems;
    /**
     * Channel, frequency and overlap count are text too, so "6" and "06" compare unequal as
     * strings.
     */
    private String wifiChannel;
    private String wifiFrequency;
    private String wifiOverlappingChannelsCount;
    private String bssid;
    private String dataRateUnit;
    /**
     * Both timestamp fields are set independently, and nothing here keeps them consistent with
     * each other.
     */
    private String timestampInMs;
    private String timestamp;
    private String comment;
    private String testId;

    public void setId(int id) { this.id = id; }
    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public String getLatency() { return latency; }
    public void setLatency(String latency) { this.latency = latency; }
    public String getSpeed() { return speed; }
    public void setSpeed(String speed) { this.speed = speed; }
    public String getTransfer() { return transfer; }
    public void setTransfer(String transfer) { this.transfer = transfer; }
    public String getConfiguredDataSize() { return configuredDataSize; }
    public void setConfiguredDataSize(String configuredDataSize) { this.configuredDataSize = configuredDataSize; }
    public String getBlockSize() { return blockSize; }
    public void setBlockSize(String blockSize) { this.blockSize = blockSize; }
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getRunTime() { return runTime; }
    public void setRunTime(String runTime) { this.runTime = runTime; }
    public String getLinkSpeed() { return linkSpeed; }
    public void setLinkSpeed(String linkSpeed) { this.linkSpeed = linkSpeed; }
    public String getLinkRssi() { return linkRssi; }
    public void setLinkRssi(String linkRssi) { this.linkRssi = linkRssi; }
    public String getSentDataSize() { return sentDataSize; }
    public void setSentDataSize(String sentDataSize) { this.sentDataSize = sentDataSize; }
    public String getAvgGraphListItems() { return avgGraphListItems; }
    public void setAvgGraphListItems(String avgGraphListItems) { this.avgGraphListItems = avgGraphListItems; }
    public String getCurrentGraphListItems() { return currentGraphListItems; }
    public void setCurrentGraphListItems(String currentGraphListItems) { this.currentGraphListItems = currentGraphListItems; }
    public String getWifiChannel() { return wifiChannel; }
    public void setWifiChannel(String wifiChannel) { this.wifiChannel = wifiChannel; }
    public String getWifiFrequency() { return wifiFrequency; }
    public void setWifiFrequency(String wifiFrequency) { this.wifiFrequency = wifiFrequency; }
    public String getWifiOverlappingChannelsCount() { return wifiOverlappingChannelsCount; }
    public void setWifiOverlappingChannelsCount(String wifiOverlappingChannelsCount) { this.wifiOverlappingChannelsCount = wifiOverlappingChannelsCount; }
    public String getBssid() { return bssid; }
    public void setBssid(String bssid) { this.bssid = bssid; }
    public String getDataRateUnit() { return dataRateUnit; }
    public void setDataRateUnit(String dataRateUnit) { this.dataRateUnit = dataRateUnit; }
    public String getTimestampInMs() { return timestampInMs; }
    public void setTimestampInMs(String timestampInMs) { this.timestampInMs = timestampInMs; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    /**
     * Comment and testId, like id, are write-only here: they can be stored into the object but not
     * read back through it.
     */
    public void setComment(String comment) { this.comment = comment; }
    public void setTestId(String testId) { this.testId = testId; }
}
