package com.bradania.android.sdk.core;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.bradania.android.sdk.util.SettingsStore;

/**
 * The SDK's licence check. This is the free build: no licence key is valid (validateLicenseKey stands
 * in for the licence server and always refuses), so the gated calls stay off. The services' addresses
 * come from the SettingsStore server URL setting.
 */
public class FreeBuildCheck {

    private static FreeBuildCheck instance;

    private final Context context;

    private FreeBuildCheck(Context context) {
        this.context = context;
    }

    public static synchronized FreeBuildCheck getInstance(Context context) {
        if (instance == null) {
            instance = new FreeBuildCheck(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only builds the singleton on the application context.
     */
    public static void initialize(Context context) {
        getInstance(context);
    }

    public static boolean isFreeVersion() {
        // Always true, so every !isFreeVersion() gate below is false.
        return true;
    }

    public static boolean isFreeBuild() {
        return isFreeVersion();
    }

    public static boolean validateLicenseKey(Context context, String key) {
        // Refuses every key, null included.
        return false;
    }

    /**
     * Read on each call, so a changed server URL setting applies at once. The logger and logs URLs
     * are this same value.
     */
    public String getBaseUrl() {
        return SettingsStore.getInstance(context).getServerUrl();
    }

    public String getLoggerUrl() {
        return getBaseUrl();
    }

    public String getLogsUrl() {
        return getBaseUrl();
    }

    public boolean hasPermissions() {
        // 0 is PackageManager.PERMISSION_GRANTED. Only fine location counts.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0;
    }

    public boolean isOutdoorDetectionEnabled() {
        return true;
    }

    public boolean isLogsSendingAllowed() {
        return true;
    }

    /** The VoIP and YouTube tests are licensed features: refused in the free build. */
    public boolean isVoIPTestAllowed() {
        return !isFreeVersion();
    }

    public boolean isYoutubeTestAllowed() {
        return !isFreeVersion();
    }

    /** The free build runs the config jobs meant for it ("<FREE>") in the background. */
    public boolean isBackgroundJobAllowed() {
        return true;
    }

    public boolean isConfigWorkerAllowed() {
        return true;
    }

    public boolean isPassiveWorkerAllowed() {
        return true;
    }

    /** No licence narrows tests to Wi-Fi; each config command names its own connection type. */
    public boolean isTestsWithWifiConnectionOnly() {
        return false;
    }

    /** Passive results go to the product's own logger host only under a licence. */
    public boolean isLogPmAllowed() {
        return !isFreeVersion();
    }
}
