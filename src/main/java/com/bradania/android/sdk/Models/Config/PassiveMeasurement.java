/*
 * Resolves passive measurement settings for the running app in up to three steps. Most getters
 * first scan appSettings for the first entry whose allowForAppId accepts the Context and whose
 * matching field is non-null. Failing that, they use the top-level field when the package name is
 * in appIds, and finally a constant or null. The charging session time, the throughput limits and
 * the detail-results flag skip the appSettings step. The ping fields and maxSendLimitMB are public
 * fields read directly, with no app check.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import java.util.List;

public class PassiveMeasurement {

    @Expose
    @SerializedName("maxValidLocationTime")
    private Integer maxValidLocationTime = 30;
    @Expose
    @SerializedName("maxWorkerSessionTime")
    private Integer maxWorkerSessionTime = 540;
    @Expose
    @SerializedName("maxSendLimitMB")
    public Integer maxSendLimitMB = 100;
    @Expose
    @SerializedName("isEnablePingModule")
    public Boolean isEnablePingModule = false;
    @Expose
    @SerializedName("pingHost")
    public String pingHost = null;
    @Expose
    @SerializedName("pingTimeout")
    public Long pingTimeout = 0L;
    @Expose
    @SerializedName("pingCount")
    public Integer pingCount = 0;
    /**
     * Field initializers run in declaration order, so this copies maxWorkerSessionTime's initial
     * 540 at construction. A later change to maxWorkerSessionTime does not update it.
     */
    @Expose
    @SerializedName("maxWorkerSessionTimeInCharging")
    private Integer maxWorkerSessionTimeInCharging = maxWorkerSessionTime;
    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;
    /**
     * Takes maxValidLocationTime's initial value, 30, at construction. The next field copies this
     * one, so both throughput limits start at 30.
     */
    @Expose
    @SerializedName("throughputPercentLimitForActiveTests")
    private Integer throughputPercentLimitForActiveTests = maxValidLocationTime;
    @Expose
    @SerializedName("throughputPercentLimitForNonActiveTests")
    private Integer throughputPercentLimitForNonActiveTests = throughputPercentLimitForActiveTests;
    @Expose
    @SerializedName("sendThroughputDetailResults")
    private Integer sendThroughputDetailResults = 1;
    /**
     * Has no default, so when it is unset the getters return null rather than a constant.
     */
    @Expose
    @SerializedName("expectedCollectionTimeSec")
    private Integer expectedCollectionTimeSec = null;
    @Expose
    @SerializedName("maxCollectionTimeSec")
    private Integer maxCollectionTimeSec = null;
    @Expose
    @SerializedName("appSettings")
    private List<AppSettings> appSettings = null;

    /**
     * Matches the package name exactly against appIds and ignores null entries. A null or empty
     * list matches nothing, so the top-level values never apply.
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

    /**
     * Consults only appSettings; there is no top-level field or default, so the result is null
     * when no entry matches. The interval is multiplied by 1000, so an entry value of 5 gives
     * 5000.
     */
    public Long getActiveLocationTime(Context context) {
        if (appSettings != null) {
            for (AppSettings appSetting : appSettings) {
                if (appSetting.allowForAppId(context) && appSetting.fusedLocationRequestInterval != null) {
                    return appSetting.fusedLocationRequestInterval * 1000;
                }
            }
        }
        return null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * The per-app entry wins over the top-level field. For example, an entry holding 120 returns
     * 120 even when the top-level field holds 60 and the package is listed.
     */
    public Integer getExpectedCollectionTimeSec(Context context) {
        if (appSettings != null) {
            for (AppSettings appSetting : appSettings) {
                if (appSetting.allowForAppId(context) && appSetting.expectedCollectionTimeSec != null) {
                    return appSetting.expectedCollectionTimeSec;
                }
            }
        }
        if (expectedCollectionTimeSec != null && allowForAppId(context)) {
            return expectedCollectionTimeSec;
        }
        return null;
    }

    public Integer getMaxCollectionTimeSec(Context context) {
        if (appSettings != null) {
            for (AppSettings appSetting : appSettings) {
                if (appSetting.allowForAppId(context) && appSetting.maxCollectionTimeSec != null) {
                    return appSetting.maxCollectionTimeSec;
                }
            }
        }
        if (maxCollectionTimeSec != null && allowForAppId(context)) {
            return maxCollectionTimeSec;
        }
        return null;
    }

    /**
     * Follows the same order but ends with 30 instead of null, and the result is unboxed to int.
     */
    public int getMaxValidLocationTime(Context context) {
        if (appSettings != null) {
            for (AppSettings appSetting : appSettings) {
                if (appSetting.allowForAppId(context) && appSetting.maxValidLocationTime != null) {
                    return appSetting.maxValidLocationTime;
                }
            }
        }
        if (maxValidLocationTime != null && allowForAppId(context)) {
            return maxValidLocationTime;
        } else {
            return 30;
        }
    }

    public Integer getMaxWorkerSessionTime(Context context) {
        if (appSettings != null) {
            for (AppSettings appSetting : appSettings) {
                if (appSetting.allowForAppId(context) && appSetting.maxWorkerSessionTime != null) {
                    return appSetting.maxWorkerSessionTime;
                }
            }
        }
        if (maxWorkerSessionTime != null && allowForAppId(context)) {
            return maxWorkerSessionTime;
        } else {
            return 540;
        }
    }

    /**
     * Reads no appSettings entry; when the package is unlisted it returns 540 whatever the field
     * holds.
     */
    public int getMaxWorkerSessionTimeInCharging(Context context) {
        if (maxWorkerSessionTimeInCharging != null && allowForAppId(context)) {
            return maxWorkerSessionTimeInCharging;
        } else {
            return 540;
        }
    }

    /**
     * Like the charging time, it uses only the top-level field and then a constant of 1.
     */
    public int getSendThroughputDetailResults(Context context) {
        if (sendThroughputDetailResults != null && allowForAppId(context)) {
            return sendThroughputDetailResults;
        } else {
            return 1;
        }
    }

    /**
     * Both throughput getters fall back to 30, which matches the value their fields take from
     * maxValidLocationTime at construction.
     */
    public int getThroughputPercentLimitForActiveTests(Context context) {
        if (throughputPercentLimitForActiveTests != null && allowForAppId(context)) {
            return throughputPercentLimitForActiveTests;
        } else {
            return 30;
        }
    }

    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        if (throughputPercentLimitForNonActiveTests != null && allowForAppId(context)) {
            return throughputPercentLimitForNonActiveTests;
        } else {
            return 30;
        }
    }

}
