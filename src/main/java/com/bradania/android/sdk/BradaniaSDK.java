/*
 * Static entry point an app uses to run network measurements and manage the settings behind them.
 * It requests location permissions, starts and stops background probe work, runs speed, Wi-Fi,
 * VoIP and YouTube tests, and reads and writes values kept in the SettingsStore singleton. Most
 * calls turn the given context into its application context and hand off to BaseProbe, a test
 * runner or SettingsStore. init calls BaseProbe.initSdk and, when background testing is enabled
 * and a location is known, fetches a remote config on a worker thread and sends its launch
 * commands as probe requests through executeCommand. FreeBuildCheck gates the paid test overloads
 * and some setters.
 */
package com.bradania.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.LaunchJob;
import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.core.SpeedTestRunner;
import com.bradania.android.sdk.core.WifiSpeedTestRunner;
import com.bradania.android.sdk.config.GdprChecker;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.LocationProvider;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.webprobe.CellUtils;
import com.bradania.android.sdk.webprobe.ProbeRequest;
import permissions.PermissionRequester;

import java.util.HashMap;
import java.util.Random;

public final class BradaniaSDK {
    /**
     * Shared by every paid SpeedTest overload that throws in free builds; it points callers to the
     * one-argument startTest, which is not gated.
     */
    private static final String notSupportedInFreeVersionMessage = "Not supported in free version. Use startTest(context) method or purchase license key";

    /**
     * Requests location permissions in stages. On Android 10 (Q) and above, coarse and fine are
     * requested first, and background location is requested only once both are granted, so getting
     * all three takes two calls. Below Q only coarse and fine are requested. The method does
     * nothing for a null activity or when nothing is missing. Both branches use request code 9876,
     * so a result handler cannot tell the stages apart by code.
     */
    public static void askPermissions(Activity activity) {
        if (activity == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] permissions = null;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both are requested together even if one of them is already granted.
                permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                permissions = new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            } else {
                return;
            }
            PermissionRequester.requestPermissions(activity, permissions, 9876);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, 9876);
        }
    }

    /**
     * Builds one probe request from a remote-config command and sends it through CellUtils. A
     * "mobile" command is dropped while Wi-Fi is connected, and a "wifi" command is dropped while
     * it is not. A null or any other connection type runs on either network.
     */
    private static void executeCommand(Context context, Command command) {
        // Check connection type
        if (command.getConnectionType() != null) {
            if (NetworkUtils.isWifiConnected(context)) {
                if (command.getConnectionType().equalsIgnoreCase("mobile")) return;
            } else {
                if (command.getConnectionType().equalsIgnoreCase("wifi")) return;
            }
        }

        String cmd = command.getCommand();
        // The command string must not be empty, because the last character is read without a
        // length check.
        final char lastCharacter = cmd.charAt(cmd.length() - 1);
        // The command always ends with a pipe so it closes the message like the other
        // pipe-separated fields, e.g. "ping" becomes "ping|" and "ping|" is left as is.
        if (lastCharacter != '|') {
            cmd += "|";
        }

        final ProbeRequest request = new ProbeRequest();
        request.version = "SProbeSDK-4.2.284";
        request.timestamp = String.valueOf(System.currentTimeMillis());
        // With id 7 and cmd "ping|" this gives "PROBE|id=7|type=LaunchTest<CMD>ping|".
        request.message = "PROBE|id=" + command.getId() + "|type=LaunchTest<CMD>" + cmd;
        request.category = "logc";
        // Sent at once with no delay and marked non-persistent.
        request.delay = 0;
        request.timeout = 60;
        request.persistent = false;

        CellUtils.sendRequest(context, request);
    }

    /**
     * Thin wrappers that pass the application context to BaseProbe's background work; each one
     * ignores a null context.
     */
    public static final class Probe {

        public static void startForegroundMode(Context context) {
            if (context == null) return;

            // Passing the application context keeps long-running tasks from holding on to the
            // caller's Activity.
            BaseProbe.startBackgroundTasks(context.getApplicationContext());
        }

        public static void startBackupWorkerOnce(Context context) {
            if (context == null) return;

            BaseProbe.startBackupWorkerOnce(context.getApplicationContext());
        }

        public static void startConfigWorkerOnce(Context context) {
            if (context == null) return;

            BaseProbe.startConfigJob(context.getApplicationContext());
        }

        public static void startPassiveWorkerOnce(Context context) {
            if (context == null) return;

            BaseProbe.startPassiveWorkerOnce(context.getApplicationContext());
        }

        /**
         * Needs no context, so it can be called after the caller's components are gone.
         */
        public static void stopForegroundMode() {
            BaseProbe.stopTasks();
        }
    }

    /**
     * Only the one-argument startTest works in free builds; every other overload throws a
     * RuntimeException there before touching the runner.
     */
    public static final class SpeedTest {
        public static void startTest(Context context) {
            // There is no null check here, so the context must not be null.
            SpeedTestRunner.startTest(context.getApplicationContext(), null, new SpeedTestOptions());
        }

        public static void startTest(Context context, String dnsName, String ip) {
            if (FreeBuildCheck.isFreeVersion()) {
                throw new RuntimeException(notSupportedInFreeVersionMessage);
            }
            // No options are passed, so the runner gets null for them.
            SpeedTestRunner.startTest(context.getApplicationContext(), dnsName, ip, null);
        }

        public static void startTest(Context context, SpeedTestOptions options) {
            if (FreeBuildCheck.isFreeVersion()) {
                throw new RuntimeException(notSupportedInFreeVersionMessage);
            }

            // The null binds to the Server overload, because options is a SpeedTestOptions, so
            // this runs startTest(context, (Server) null, options) and checks the free-build flag
            // a second time.
            startTest(context, null, options);
        }

        public static void startTest(Context context, String dnsName, String ip, SpeedTestOptions options) {
            if (FreeBuildCheck.isFreeVersion()) {
                throw new RuntimeException(notSupportedInFreeVersionMessage);
            }
            SpeedTestRunner.startTest(context.getApplicationContext(), dnsName, ip, options);
        }

        public static void startTest(Context context, Server server) {
            if (FreeBuildCheck.isFreeVersion()) {
                throw new RuntimeException(notSupportedInFreeVersionMessage);
            }
            SpeedTestRunner.startTest(context.getApplicationContext(), server, null);
        }

        public static void startTest(Context context, Server server, SpeedTestOptions options) {
            if (FreeBuildCheck.isFreeVersion()) {
                throw new RuntimeException(notSupportedInFreeVersionMessage);
            }
            SpeedTestRunner.startTest(context.getApplicationContext(), server, options);
        }

        public static void interruptTest() {
            SpeedTestRunner.interruptTest();
        }

        public static void setOnSpeedTestListener(SpeedTestListener listener) {
            SpeedTestRunner.setListener(listener);
        }

        /**
         * A null callback makes this a no-op. The context is passed unchanged, not converted to
         * the application context.
         */
        public static void getBestServer(Context context, SpeedTestListener.GetBestServer bestServerCallback) {
            if (bestServerCallback != null) {
                SpeedTestRunner.getBestServer(context, bestServerCallback);
            }
        }
    }

    /**
     * Each startTest ignores a null context and passes null to the runner for any threshold or
     * duration it is not given.
     */
    public static final class WifiSpeedTest {
        public static void startTest(Context context) {
            if (context == null) return;

            WifiSpeedTestRunner.startTest(context.getApplicationContext(), null, null);
        }

        public static void startTest(Context context, int thresholdSeconds) {
            if (context == null) return;

            WifiSpeedTestRunner.startTest(context.getApplicationContext(), thresholdSeconds, null);
        }

        public static void startTest(Context context, int thresholdSeconds, double testDurationSeconds) {
            if (context == null) return;

            WifiSpeedTestRunner.startTest(context.getApplicationContext(), thresholdSeconds, testDurationSeconds);
        }

        public static void startTest(Context context, double testDurationSeconds) {
            if (context == null) return;

            // Passing only a duration fixes the threshold at 60 seconds instead of passing null.
            WifiSpeedTestRunner.startTest(context.getApplicationContext(), 60, testDurationSeconds);
        }

        public static void setOnWifiSpeedTestListener(WifiSpeedTestListener listener) {
            WifiSpeedTestRunner.setListener(listener);
        }

        public static void interruptTest() {
            WifiSpeedTestRunner.interruptTest();
        }
    }

    public static final class VoIPTest {
        public static void startTest(Context context, IVoIPTestListener listener) {
            BaseProbe.startVoIPTest(context, "203.0.113.10", 2000, 3, 10000, PayloadType.G723_2, listener);
        }

        public static void startTest(Context context, long txInterval, int numOfPackets, long timeoutMs, IVoIPTestListener listener) {
            BaseProbe.startVoIPTest(context, "203.0.113.10", txInterval, numOfPackets, timeoutMs, PayloadType.G723_2, listener);
        }

        public static void startTest(Context context, String host, long txInterval, int numOfPackets, long timeoutMs, PayloadType payloadType, IVoIPTestListener listener) {
            BaseProbe.startVoIPTest(context, host, txInterval, numOfPackets, timeoutMs, payloadType, listener);
        }
    }

    public static final void getCurrentNetwork(Context context, INetworkTypeCallback callback) {
        // If either argument is null it returns without ever calling the callback.
        if (context == null || callback == null) return;

        BaseProbe.fetchNetworkType(context, callback);
    }

    /**
     * Despite the name, this stores the consent flag through GdprChecker and returns nothing.
     */
    public static final void isGDPR(Context context, boolean isGDPREnabled) {
        GdprChecker.setGdprConsent(context, isGDPREnabled);
    }

    public static void reportConnectionIssue(Context context, int errorType, String testId, String issueType, IReportConnectionIssue iReportConnectionIssue) {
        // Same as the overload below with no extra map, passing null to BaseProbe.
        BaseProbe.reportConnectionIssue(context, errorType, testId, issueType, null, iReportConnectionIssue);
    }

    public static void reportConnectionIssue(Context context, int errorType, String testId, String issueType, HashMap<String, Object> map, IReportConnectionIssue iReportConnectionIssue) {
        BaseProbe.reportConnectionIssue(context, errorType, testId, issueType, map, iReportConnectionIssue);
    }

    /**
     * Returns null for a null context; the other getters here have no such guard.
     */
    public static String getCustomerID(Context context) {
        if (context == null) return null;

        return SettingsStore.getInstance(context.getApplicationContext()).getCustomerId();
    }

    /**
     * No null check, so a null context throws when getApplicationContext is called.
     */
    public static final void setUserId(Context context, String userId) {
        SettingsStore.getInstance(context.getApplicationContext()).setUserId(userId);
    }

    public static final String getUserId(Context context) {
        return SettingsStore.getInstance(context.getApplicationContext()).getUserId();
    }

    public static final void setMSISDN(Context context, String MSISDN) {
        SettingsStore.getInstance(context.getApplicationContext()).setMsisdn(MSISDN);
    }

    /**
     * Does nothing for a null context. Otherwise BaseProbe.initSdk always runs first, and the
     * remote launch job below is only considered on some calls.
     */
    public static final void init(Context context) {
        if (context == null) return;

        final Context appContext = context.getApplicationContext();

        BaseProbe.initSdk(appContext);

        // The launch job needs background testing to be enabled and a last known location; if
        // either is missing, init stops after initSdk.
        if (SettingsStore.getInstance(appContext).isBackgroundNetworkTesting()) {
            final Location location = LocationProvider.getInstance(appContext).getLastKnownLocation();
            if (location != null) {
                // The count is raised before the thread starts and only on calls that reach this
                // point. The sampling below reads it, so it counts inits that had a location, not
                // all inits.
                SettingsStore.getInstance(appContext).incrementInitCount();
                // Config loading and command dispatch run on a new plain thread. init returns at
                // once, and nothing waits for the thread or reports a failure.
                new Thread(() -> {
                    final Config config = ConfigUtils.getConfig(appContext, location);
                    if (config != null) {
                        final LaunchJob launchJob = config.getLaunchJob(appContext);
                        if (launchJob != null && !launchJob.commands.isEmpty()) {
                            final String launchMode = launchJob.launchMode;
                            final Double launchFrequency = launchJob.launchFrequency;
                            if (launchFrequency != null && launchFrequency < 1) {
                                // A frequency below one runs the job only on every n-th launch
                                final int launchInterval = (int) (1 / launchFrequency);
                                // Worked cases: a frequency of 0.25 gives an interval of 4, so the
                                // job runs when the count is 4, 8, 12 and so on. 0.3 truncates to
                                // 3. Any value above 0.5 truncates to 1 and runs every time. A
                                // null frequency or one of 1 or more skips this check, so the job
                                // runs on every eligible init.
                                if (SettingsStore.getInstance(appContext).getInitCount() % launchInterval > 0) return;
                            }

                            // Mode "all" (any case) sends every command in list order. Any other
                            // mode, or null, sends a single command chosen at random.
                            if (launchMode != null && launchMode.equalsIgnoreCase("all")) {
                                for (Command command : launchJob.commands) {
                                    executeCommand(appContext, command);
                                }
                            } else {
                                // The list is known to be non-empty from the check above, so
                                // nextInt gets a positive bound.
                                int index = new Random().nextInt(launchJob.commands.size());
                                executeCommand(appContext, launchJob.commands.get(index));
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Stores the key as given, without the validation setLicenseKey does, and then runs the normal
     * init.
     */
    public static final void init(Context context, String key) {
        SettingsStore.getInstance(context).setLicenseKey(key);
        BradaniaSDK.init(context);
    }

    public static final String getMSISDN(Context context) {
        return SettingsStore.getInstance(context.getApplicationContext()).getMsisdn();
    }

    /**
     * The key is stored even when it fails validation; an invalid key only logs an error.
     */
    public static void setLicenseKey(Context context, String key) {
        SettingsStore.getInstance(context).setLicenseKey(key);
        if (!FreeBuildCheck.validateLicenseKey(context, key)) {
            Log.e("Bradania", "Invalid license key");
        }
    }

    public static boolean isBackgroundNetworkTesting(Context context) {
        return SettingsStore.getInstance(context.getApplicationContext()).isBackgroundNetworkTesting();
    }

    public static void setBackgroundNetworkTesting(Context context, boolean isBackgroundNetworkTesting) {
        if (context == null) return;

        // FreeBuildCheck is initialized before the flag is saved, and this happens every time the
        // flag is set.
        FreeBuildCheck.initialize(context);

        SettingsStore.getInstance(context.getApplicationContext()).setBackgroundNetworkTesting(isBackgroundNetworkTesting);
    }

    public static boolean isShareLocation(Context context) {
        return SettingsStore.getInstance(context.getApplicationContext()).isShareLocation();
    }

    public static void setShareLocation(Context context, boolean isShareLocation) {
        if (context == null) return;

        SettingsStore.getInstance(context.getApplicationContext()).setShareLocation(isShareLocation);
    }

    public static void setCustomerID(Context context, String customerID) {
        if (context == null) return;

        SettingsStore.getInstance(context.getApplicationContext()).setCustomerId(customerID);
    }

    public static String getCustomerTag(Context context) {
        if (context == null) return null;

        return SettingsStore.getInstance(context.getApplicationContext()).getCustomerTag();
    }

    public static void setCustomerTag(Context context, String tag) {
        if (context == null) return;

        SettingsStore.getInstance(context.getApplicationContext()).setCustomerTag(tag);
    }

    public static String getUniqueId(Context context) {
        return SettingsStore.getInstance(context.getApplicationContext()).getUniqueId();
    }

    /**
     * True only when both coarse and fine location are granted. Background location is not
     * checked, so this can be true while askPermissions on Q or later would still ask for
     * background access.
     */
    public static Boolean hasRequiredPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void startYoutubeTest(Context context, YouTubeTestListener listener) {
        BaseProbe.startYoutubeTest(context, listener);
    }

    public static void setSendResultsToServerEnabled(Context context, boolean isEnabled) {
        // In free builds the call is silently ignored rather than throwing, unlike the gated
        // SpeedTest overloads.
        if (!FreeBuildCheck.isFreeVersion()) {
            SettingsStore.getInstance(context.getApplicationContext()).setSendResultsToServerEnabled(isEnabled);
        }
    }

    public static void setPassiveMeasurementsEnabled(Context context, boolean isEnabled) {
        // Ignored in free builds in the same way; the setting changes only in licensed builds.
        if (!FreeBuildCheck.isFreeVersion()) {
            SettingsStore.getInstance(context.getApplicationContext()).setPassiveMeasurementsEnabled(isEnabled);
        }
    }

    public static void setClientName(Context context, String clientName) {
        // No null check, so the context must not be null.
        SettingsStore.getInstance(context.getApplicationContext()).setClientName(clientName);
    }
}
