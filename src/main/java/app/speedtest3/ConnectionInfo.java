package app.speedtest3;

/**
 * One reading of the Wi-Fi connection taken by WifiPollTask.
 */
public class ConnectionInfo {
    /**
     * Fields stay null or 0 until set, so a reading of 0 can't be told apart from one that was
     * never taken.
     */
    private String ssid;
    private String bssid;
    private int linkSpeed;
    private int rssi;
    private int frequency;
    private int channel;

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public void setBssid(String bssid) { this.bssid = bssid; }
    public int getLinkSpeed() { return linkSpeed; }
    public void setLinkSpeed(int linkSpeed) { this.linkSpeed = linkSpeed; }
    public int getRssi() { return rssi; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    public int getFrequency() { return frequency; }
    public void setFrequency(int frequency) { this.frequency = frequency; }
    public int getChannel() { return channel; }
    public void setChannel(int channel) { this.channel = channel; }
}
