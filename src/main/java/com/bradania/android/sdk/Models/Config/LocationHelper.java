/*
 * Supplies location limits (accuracy bounds, a validity window, a timeout and a type string) that
 * apply only to the listed apps. Each getter takes a Context and asks allowForAppId whether the
 * running package is in appIds. It returns the configured value only on a match with a non-null
 * field; otherwise it returns a fixed constant equal to that field's initial value. With appIds
 * null or empty, every getter therefore gives the built-in defaults.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import java.util.List;

public class LocationHelper {
    @Expose
    @SerializedName("minValidAccuracy")
    private Integer minValidAccuracy = 100;
    @Expose
    @SerializedName("maxValidAccuracy")
    private Integer maxValidAccuracy = 500;
    @Expose
    @SerializedName("maxValidTimeMs")
    private Integer maxValidTimeMs = 60000;

    @Expose
    @SerializedName("locationTimeout")
    private Integer locationTimeout = 10000;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    @Expose
    @SerializedName("type")
    private String type = "SC_MAIN";

    /**
     * Compares the application's package name exactly against each entry and skips null entries.
     * The context is dereferenced only when appIds has entries. Example: appIds ["a.b"] with
     * package "a.b" gives true; with package "a.c" it gives false.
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

    public Integer getLocationTimeout(Context context) {
        if (locationTimeout != null && allowForAppId(context)) {
            return locationTimeout;
        } else {
            return 10000;
        }
    }

    /**
     * Returns int, so the Integer field is unboxed; the null check runs first, which keeps the
     * unboxing from throwing.
     */
    public int getMaxAccuracy(Context context) {
        if (maxValidAccuracy != null && allowForAppId(context)) {
            return maxValidAccuracy;
        } else {
            return 500;
        }
    }

    public Integer getMaxValidTimeMs(Context context) {
        if (maxValidTimeMs != null && allowForAppId(context)) {
            return maxValidTimeMs;
        } else {
            return 60000;
        }
    }

    public int getMinAccuracy(Context context) {
        if (minValidAccuracy != null && allowForAppId(context)) {
            return minValidAccuracy;
        } else {
            return 100;
        }
    }

    public String getType(Context context) {
        if (type != null && allowForAppId(context)) {
            return type;
        } else {
            return "SC_MAIN";
        }
    }

    @Override
    public String toString() {
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", maxValidTimeMs=" + maxValidTimeMs +
                ", type='" + type + '\'' +
                '}';
    }
}
