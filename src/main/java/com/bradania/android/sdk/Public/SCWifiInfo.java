/*
 * Takes a snapshot of the current Wi-Fi link through NetworkUtils and stores it in a plain bean
 * with getters and setters. create returns null unless Wi-Fi is connected; it always fills the
 * BSSID, and it fills signal strength, network name, link speed and frequency only when connection
 * details are available.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.bradania.android.sdk.util.NetworkUtils;

public class SCWifiInfo {

    private String bssid;
    private int rssi;
    private String ssid;
    private int linkSpeed;
    private int frequency;

    public static SCWifiInfo create(Context context) {
        if (!NetworkUtils.isWifiConnected(context)) {
            return null;
        }
        SCWifiInfo w = new SCWifiInfo();
        w.setBssid(NetworkUtils.getBssid(context));
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        // Without connection details, the object carries only the BSSID, with ssid null and the
        // numeric fields left at 0.
        if (wifiInfo == null) {
            return w;
        }
        w.setRssi(wifiInfo.getRssi());
        // Android's getSSID often wraps the network name in double quotes; the value is stored as
        // returned.
        w.setSsid(wifiInfo.getSSID());
        w.setLinkSpeed(wifiInfo.getLinkSpeed());
        w.setFrequency(wifiInfo.getFrequency());
        return w;
    }

    public String getBssid() {
        return bssid;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }


}
