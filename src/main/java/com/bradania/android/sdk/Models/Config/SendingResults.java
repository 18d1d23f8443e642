/*
 * Holds result-sending options: a wifiOnly flag exposed as a public field with no app check, and a
 * url that getUrl releases only when the running package name is in appIds.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import java.util.List;

public class SendingResults{

    @Expose
    @SerializedName("wifiOnly")
    public Boolean wifiOnly = null;
    @Expose
    @SerializedName("url")
    private String url = null;
    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    /**
     * Makes an exact, case-sensitive match against the package name and skips null entries; a null
     * or empty list matches nothing.
     */
    private boolean allowForAppId(Context context) {
        if (getAppIds() != null && !getAppIds().isEmpty()) {
            String packageName = context.getApplicationContext().getPackageName();
            for (String appId : getAppIds()) {
                if (appId != null && appId.contentEquals(packageName)) return true;
            }
        }
        return false;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Returns null both for unlisted apps and when url itself is unset, so callers cannot tell
     * those two cases apart.
     */
    public String getUrl(Context context) {
        if (allowForAppId(context)) {
            return url;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
