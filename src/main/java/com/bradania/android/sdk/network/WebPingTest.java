package com.bradania.android.sdk.network;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.bradania.android.sdk.util.NetworkUtils;

/**
 * Web ping data of the current speed test for its log, and the Wi-Fi link speed.
 */
public class WebPingTest {
    /** "" when the test has none. */
    public static String cfData = "";

    /** Mbit/s, null when not on Wi-Fi or unknown. */
    public static Integer getLinkSpeed(Context context) {
        // A negative link speed means the platform does not know it, so it is reported as null
        // like the non-Wi-Fi case.
        WifiInfo info = NetworkUtils.isWifiConnected(context) ? NetworkUtils.getWifiInfo(context) : null;
        return info == null || info.getLinkSpeed() < 0 ? null : info.getLinkSpeed();
    }
}
