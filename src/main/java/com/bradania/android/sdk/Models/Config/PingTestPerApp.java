/*
 * Pairs an app id with a ping interval in seconds as a plain JSON-mapped holder. intervalSeconds
 * starts at 30 and keeps that value unless a supplied value or setIntervalSeconds replaces it,
 * which may also set it to null.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PingTestPerApp {
    @Expose
    @SerializedName("appId")
    private String appId;
    @Expose
    @SerializedName("intervalSeconds")
    private Long intervalSeconds = 30L;


    public String getAppId() {
        return appId;
    }

    public Long getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIntervalSeconds(Long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public String toString() {
        return "PingTestPerApp{" +
                "appId='" + appId + '\'' +
                ", intervalSeconds=" + intervalSeconds +
                '}';
    }
}
