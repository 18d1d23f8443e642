package com.bradania.android.sdk.Public;

/**
 * Answer of BradaniaSDK.getCurrentNetwork: "WIFI", "2G".."5G", "UNKNOWN" or "NONE".
 */
public interface INetworkTypeCallback {
    /**
     * networkType is a plain string; compare it with equals().
     */
    void onComplete(String networkType);
}
