/*
 * Runs one wifi care pass and offers static helpers that fetch and push the device settings.
 * doWork checks the permission, takes a process-wide running flag under a class lock, reads the
 * current BSSID and loads the cached or server DeviceConfig. It then checks the scan switch, the
 * scan interval and the BSSID allow-list before it runs a wifi scan and a speed test. The result
 * JSON is posted, or stored as a Room backup row when the post fails. Speed test outcomes arrive
 * through the WifiSpeedTestListener callbacks, which set speedTestResult and testFinished for
 * doWork's polling loop. downloadSettings and a successful uploadSettings both refresh the cached
 * config and reschedule AlarmWifiCareReceiver.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.NetworkHelper;
import com.bradania.android.sdk.Helpers.WifiUtils;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.probe.ProbeConfig;
import com.bradania.android.sdk.probe.wifi.WifiSpeedTester;
import com.bradania.android.sdk.report.ProbeSender;
import com.bradania.android.sdk.report.ResultEncoder;
import com.bradania.android.sdk.device.DeviceIdManager;
import com.bradania.android.sdk.device.DeviceUtils;
import com.bradania.android.sdk.device.ProbeStorage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiCareWorker extends Worker implements WifiSpeedTestListener {

    /**
     * Static, so it is shared by every worker instance in the process. doWork sets it under the
     * class lock, and each exit after that point clears it.
     */
    public static volatile boolean running = false; // Special flag to protect the concurrent work
    /**
     * A scheduled run may start once 80% of the scan interval has passed since the last test; a
     * 30-minute interval allows a start after 24 minutes.
     */
    private static final double WORKER_START_PROTECTION = 0.8;

    /**
     * Stays null unless the scan step runs; it is then filled with one JSON object per ScanResult.
     */
    private JSONArray wifiScanResults = null;
    private WifiSpeedTestResult speedTestResult = null;
    private String currentBssid = null;

    /**
     * Set by the listener callbacks and polled by doWork to end its two-minute wait.
     */
    private boolean testFinished = false;

    private Gson gson;

    public WifiCareWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Reports to the listener with these codes: 0 on network failure; the HTTP code for a non-200
     * reply, or 1 when the response is null; 404 when the body's own status is 404; 200 with the
     * settings on success; 2 when handling the reply throws; 3 when sending the request throws. On
     * success it caches the config with a fresh timestamp and reschedules the alarm.
     */
    public static void downloadSettings(Context context, IWifiCareDownloadUserSettings listener) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("customerDeviceID", DeviceUtils.getCustomerDeviceId(context));
            NetworkHelper.get("https://api.vendor.example/Customer/GetWifiScanCustomerDeviceConfig", params, new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    try {
                        if (listener != null)
                            listener.wifiCareDownloadSettings(null, 0);
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        if (response == null || response.code() != HttpURLConnection.HTTP_OK) {
                            int status_code = response != null ? response.code() : 1;
                            if (listener != null)
                                listener.wifiCareDownloadSettings(null, status_code);
                            return;
                        }

                        Gson gson = new Gson();
                        DeviceConfig deviceConfig = gson.fromJson(response.body().string(), DeviceConfig.class);

                        // The server can answer HTTP 200 and still carry a 404 status in the body.
                        if (deviceConfig.getStatus() != null && deviceConfig.getStatus() == 404) {
                            if (listener != null)
                                listener.wifiCareDownloadSettings(null, 404);
                            return;
                        }

                        deviceConfig.setTimestamp(System.currentTimeMillis());
                        // The re-serialized object is stored, so the cache carries the fresh
                        // timestamp.
                        ProbeStorage.getInstance(context).setDeviceConfig(gson.toJson(deviceConfig));
                        AlarmWifiCareReceiver.scheduleAlarm(context);
                        if (listener != null)
                            listener.wifiCareDownloadSettings(deviceConfig.getSettings(), 200);
                    } catch (Exception e) {
                        if (listener != null)
                            listener.wifiCareDownloadSettings(null, 2);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null)
                listener.wifiCareDownloadSettings(null, 3);
        }
    }

    /**
     * Reports 418 for null input and 400 for an empty payload. It reports 417 with the message
     * when the request fails, the server code and body otherwise, and 499 when reading the reply
     * throws. After a 200 reply it calls downloadSettings with no listener to refresh the cache
     * and the alarm.
     */
    public static void uploadSettings(Context context, Settings settings, IWifiCareUploadUserSettings listener) {
        if (settings == null || context == null) {
            if (listener != null)
                listener.wifiCareUploadSettings(418, "settings == null || context == null");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AppID", context.getPackageName());
            jsonObject.put("AppVersion", ProbeSender.getAppVersion(context));
            jsonObject.put("CustomerDeviceID", DeviceUtils.getCustomerDeviceId(context));
            jsonObject.put("Settings", new JSONObject(new Gson().toJson(settings)));
        } catch (Exception ignore) {
        }

        // All four puts share one try, so an exception stops the puts after it. The object is
        // empty only when the first put fails.
        if (jsonObject.length() <= 0) {
            if (listener != null)
                listener.wifiCareUploadSettings(400, "Prepared JSON is empty");
            return;
        }

        NetworkHelper.post("https://api.vendor.example/Customer/UpdateWifiScanCustomerDeviceConfig", jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    if (listener != null)
                        listener.wifiCareUploadSettings(417, e.getMessage());
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (listener != null)
                        listener.wifiCareUploadSettings(response.code(), response.body().string());
                } catch (Exception e) {
                    if (listener != null)
                        listener.wifiCareUploadSettings(499, e.getMessage());
                    return;
                }

                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) downloadSettings(context, null);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * A 200 reply only reports status. Any other reply, or an exception, stores the payload as a
     * backup row typed "wifiCare" with the current time.
     */
    private void sendResultOrBackup(Context context, String data) {
        Response response;
        try {
            response = NetworkHelper.post("https://api.vendor.example/Users.svc/json/InsertWifiScanResults", data);
        } catch (Exception e) {
            response = null;
        }

        // Save to backup in case fail
        try {
            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                reportStatus("Sending result: response.code() == 200");
            } else {
                reportStatus("ERROR: Sending result failed. BACKUP!");
                BackupEntity backupEntity = new BackupEntity();
                backupEntity.timestamp = System.currentTimeMillis();
                backupEntity.type = "wifiCare";
                backupEntity.data = data;
                AppDatabase.getInstance(context).backupDao().insert(new BackupEntity[]{backupEntity});
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Posts to the same endpoint as sendResultOrBackup but keeps no backup. Returns true only for
     * an HTTP 200 reply.
     */
    public static boolean sendScanResults(String jsonResult) {
        Response response;
        try {
            response = NetworkHelper.post("https://api.vendor.example/Users.svc/json/InsertWifiScanResults", jsonResult);
        } catch (Exception e) {
            response = null;
        }

        boolean success = false;

        try {
            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (Exception ignore) {
        }

        return success;
    }

    /**
     * Publishes the status as WorkManager progress, then sleeps one second, so each status report
     * adds about a second to the run.
     */
    private void reportStatus(String status) {
        Data.Builder data = new Data.Builder();
        data.putString("status", status);
        setProgressAsync(data.build());

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Early returns skip the upload. An exception caught by the outer try falls through to the
     * upload, so the posted payload may then hold only device info.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            if(!ProbeConfig.getInstance(context).isPermissionGranted()) {
                Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
                return Result.success();
            }

            DeviceIdManager.setDeviceId(DeviceUtils.getCustomerDeviceId(context));

            // Random delay of up to one second
            try {
                // The 10 to 1009 ms sleep spreads out workers that start together before the
                // running flag is checked.
                Thread.sleep(new Random().nextInt(1000) + 10);
            }catch (Exception ignore){}

            // The class lock makes the check and the set of running atomic across instances. A
            // second worker that arrives while one runs returns success at once.
            synchronized (WifiCareWorker.class) {
                if (running) return Result.success();

                running = true;
            }

            reportStatus("Worker started");

            // Check the connection & get the BSSID
            currentBssid = WifiUtils.getCurrentBssid(context);
            // With no BSSID there is nothing to match against the allow-list. Upper-casing makes
            // the later comparison case-insensitive.
            if (currentBssid == null) {
                reportStatus("ERROR: currBSSID == null");
                running = false;
                return Result.success();
            } else {
                currentBssid = currentBssid.toUpperCase();
            }

            gson = new Gson();
            reportStatus("currBSSID -> " + currentBssid);

            // Check the owner; a run requested by the user always reloads the config and skips the interval check
            String owner = getInputData().getString("owner");
            // No owner counts as "SDK". Only "USER" forces a config reload and skips the interval
            // check.
            if (owner == null) owner = "SDK";
            boolean fromUser = false;
            if (owner.contentEquals("USER")) fromUser = true;

            DeviceConfig deviceConfig = null;
            boolean shouldLoadConfig = fromUser;
            if (!fromUser) {
                // When worker runs, check the last time when config got and compare with cache time
                String cachedConfig = ProbeStorage.getInstance(context).getDeviceConfig();
                try {
                    // A null cache makes fromJson return null, and the getTimestamp call then
                    // throws. The catch leaves deviceConfig null and shouldLoadConfig false, so
                    // the run ends in the null-config branch below. 43,200,000 ms is 12 hours.
                    deviceConfig = gson.fromJson(cachedConfig, DeviceConfig.class);

                    // Get and save the config only once per 12 hours
                    if (System.currentTimeMillis() - deviceConfig.getTimestamp() > 43200000L) {
                        shouldLoadConfig = true;
                    }
                } catch (Exception ignore) {
                }
            }

            // Load the server config when the cache is stale or the run was requested by the user
            if (shouldLoadConfig) {
                HashMap<String, String> params = new HashMap<>();
                params.put("customerDeviceID", DeviceUtils.getCustomerDeviceId(context));
                Response configResponse = NetworkHelper.get("https://api.vendor.example/Customer/GetWifiScanCustomerDeviceConfig", params);

                // Get the device config from the server
                String deviceConfigStr;
                if (configResponse == null || configResponse.code() != HttpURLConnection.HTTP_OK) {
                    if (configResponse != null) configResponse.close();
                    reportStatus("ERROR: CUSTOMER_DEVICE_CONFIG == null || code != 200");
                    running = false;
                    // Result.retry() is returned here rather than Result.success(), as when the config
                    // worker fails to fetch.
                    return Result.retry();
                } else {
                    // If parsing throws, deviceConfig keeps its earlier value: the stale cached
                    // config on a scheduled run, or null on a user run.
                    try {
                        deviceConfigStr = configResponse.body().string();

                        reportStatus("DEVICE_CONFIG -> " + deviceConfigStr);

                        deviceConfig = gson.fromJson(deviceConfigStr, DeviceConfig.class);

                        // Try to save the cache
                        try {
                            deviceConfig.setTimestamp(System.currentTimeMillis());
                            ProbeStorage.getInstance(context).setDeviceConfig(gson.toJson(deviceConfig));
                        } catch (Exception ignore) {
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            // If no config - skip
            if (deviceConfig == null) {
                reportStatus("ERROR: deviceConfig == null");
                // Starts an asynchronous fetch with no listener so that a later run finds a cached
                // config.
                downloadSettings(context, null);
                running = false;
                return Result.success();
            }

            // If no Scan Enabled
            if (deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScan() != null && !deviceConfig.getSettings().getWifiCareScan()) {
                // Only an explicit false stops the run; a missing flag counts as enabled.
                running = false;
                return Result.success();
            }

            // Check if there is available test interval is finished from server configuration
            long shouldScanInterval = TimeUnit.MINUTES.toMillis(30);
            // A missing frequency, zero or a negative value keeps the 30-minute default.
            if (deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScanFrequency() != null && deviceConfig.getSettings().getWifiCareScanFrequency() > 0) {
                shouldScanInterval = TimeUnit.MINUTES.toMillis(deviceConfig.getSettings().getWifiCareScanFrequency());
            }
            long lastScanTime = ProbeStorage.getInstance(context).getLastTestTime();
            // Example: with frequency 60, the threshold is 3,600,000 × 0.8 = 2,880,000 ms. A last
            // test 40 minutes ago (2,400,000 ms) skips this run; one 50 minutes ago lets it go
            // ahead.
            if (!fromUser) // The check is only for scheduled worker
                if (System.currentTimeMillis() - shouldScanInterval * WORKER_START_PROTECTION < lastScanTime) {
                    running = false;
                    return Result.success(); // Not yet
                }

            // After checks saving last execution time
            ProbeStorage.getInstance(context).setLastTestTime(System.currentTimeMillis());

            // The last-test time was stored just above, so a run that fails the BSSID checks still
            // counts toward the interval.
            if (deviceConfig.getBSSIDs() == null || deviceConfig.getBSSIDs().isEmpty()) {
                reportStatus("ERROR: BSSID list == null");

                running = false;
                return Result.success();
            }

            // Check if current BSSID is suitable for test
            reportStatus("BSSID list -> " + Arrays.toString(deviceConfig.getBSSIDs().toArray()) + " | currBSSID -> " + currentBssid);
            boolean allowTest = false;
            // Null entries are skipped. A match with any upper-cased entry allows the test.
            for (String bssid : deviceConfig.getBSSIDs()) {
                if (bssid == null) continue;

                // Check if matches with current BSSID
                if (bssid.toUpperCase().contentEquals(currentBssid)) {
                    allowTest = true;
                    break;
                }
            }

            if (!allowTest) {
                reportStatus("ERROR: allowTest == false");
                running = false;
                return Result.success();
            }

            // Perform Wifi scan
            try {
                // Waits a fixed five seconds in one-second steps after startScan, then reads
                // whatever getScanResults returns. Each ScanResult is turned into a JSONObject
                // through Gson. An exception keeps the entries already added.
                WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wm.startScan();

                // Give the system time to scan all around
                long timeout = System.currentTimeMillis() + 5000;
                reportStatus("Scanning Wifi networks...");
                while (System.currentTimeMillis() < timeout) {
                    DeviceUtils.sleep(1000L);
                }

                Gson gson = new Gson();
                this.wifiScanResults = new JSONArray();
                if (!wm.getScanResults().isEmpty()) {
                    for (ScanResult scanResult : wm.getScanResults()) {
                        this.wifiScanResults.put( new JSONObject(gson.toJson(scanResult)) );
                    }
                }
            } catch (Exception ignore) {
            }

            // Perform speed test
            try {
                reportStatus("Wifi Speed test in progress...");
                // The tester reports through this worker's callbacks. The loop checks testFinished
                // every second for up to 120 seconds. Finished, interrupted and fatal-error
                // callbacks all end the wait, and only onTestFinished supplies a result.
                WifiSpeedTester wifiSpeedTester = new WifiSpeedTester();
                wifiSpeedTester.setListener(this);
                wifiSpeedTester.start(getApplicationContext());

                long timeout = System.currentTimeMillis() + 120000;
                while (System.currentTimeMillis() < timeout) {
                    if (testFinished) break;
                    Thread.sleep(1000);
                }
            } catch (Exception ignore) {
            }

        } catch (Exception ignore) {
        }

        // Send the result
        GsonBuilder builder = new GsonBuilder();
        builder.c();
        Gson gson = builder.create();

        // wifiNetwork is added only for a non-empty scan, and wifiTestResult only when
        // onTestFinished delivered a summary.
        JSONObject info = new JSONObject();
        try {
            info.put("osType", "android");
            info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            info.put("deviceOS", Build.VERSION.RELEASE);
            info.put("appVersion", ProbeSender.getAppVersion(context));

            if(wifiScanResults != null && wifiScanResults.length() > 0) info.put("wifiNetwork", wifiScanResults);
            if (speedTestResult != null) {
                info.put("wifiTestResult", new JSONObject(gson.toJson(speedTestResult)));
            }
        } catch (JSONException ignore) {
        }

        // Prepare JSON for sending
        JSONObject postData = new JSONObject();
        try {
            postData.put("AppID", ProbeSender.getAppId(context));
            postData.put("UniqueID", DeviceUtils.getCustomerDeviceId(context));
            postData.put("AppVersion", ProbeSender.getAppVersion(context));
            // The payload carries the info JSON only in the form ResultEncoder.encode returns.
            postData.put("ResultJSON", ResultEncoder.encode(info.toString()));
        } catch (JSONException ignore) {
        }

        sendResultOrBackup(getApplicationContext(), postData.toString());

        // Cleared here for runs that reached the upload, including those that fell through from an
        // exception.
        running = false;
        return Result.success();
    }

    /**
     * Start, progress and ping events are ignored; only the end states below affect the run.
     */
    @Override
    public void onTestStarted() {

    }

    @Override
    public void onTestProgress(int progressInPercent, double downloadSpeedKbit, double uploadSpeedKbit) {

    }

    @Override
    public void onPingStarted() {

    }

    @Override
    public void onPingFinished(int ping) {

    }

    @Override
    public void onTestFinished(WifiSpeedTestResult summary) {
        // The summary is stored before the flag is raised, so the polling loop finds it once it
        // breaks.
        speedTestResult = summary;
        testFinished = true;
    }

    @Override
    public void onTestInterrupted(WifiSpeedTestError error) {
        // Ends the wait with no result, so the payload has no wifiTestResult.
        testFinished = true;
    }

    /**
     * Warnings do not end the wait.
     */
    @Override
    public void onTestWarning(WifiSpeedTestError error) {
    }

    @Override
    public void onTestFatalError(WifiSpeedTestError error) {
        // Ends the wait with no result, the same as an interruption.
        testFinished = true;
    }
}
