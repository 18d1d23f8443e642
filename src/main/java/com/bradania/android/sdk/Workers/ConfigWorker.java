/*
 * Runs one background configuration and probe pass under WorkManager. doWork first passes a chain
 * of gates: build permission, Wi-Fi-only testing, the user setting, the stored config's disable
 * flag, a battery floor, and a 10-minute throttle unless forced. It then records the run, enqueues
 * a forced one-time PassiveWorker and starts the probe on its own thread. It polls every 5 seconds
 * until the probe's exit callback sets succeeded, setup sets failed, 5 minutes pass or the work is
 * stopped. At the end, or from onStopped, finishPassiveService broadcasts a new passive session
 * length chosen from Wi-Fi state and mobile data use.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.passive.CollectingTimeStore;
import com.bradania.android.sdk.config.ConfigJobHelper;
import com.bradania.android.sdk.config.CrashHandler;
import com.bradania.android.sdk.config.GeofenceHelper;
import com.bradania.android.sdk.util.CounterRegistry;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.NotificationHelper;
import com.bradania.android.sdk.util.SettingsStore;

public class ConfigWorker extends Worker {
    public static int version = 1;

    /**
     * Completion flags for doWork's wait loop: failed is set only when the setup block throws, and
     * succeeded only by ConfigJobHelper's exit callback; either one ends the wait early.
     */
    private boolean failed = false;
    private boolean succeeded = false;
    /**
     * Set only after the one-time passive work is enqueued; while it is false finishPassiveService
     * sends nothing, so a run that found a passive worker already running never changes that
     * session's length.
     */
    private boolean passiveStarted = false;

    public ConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        EDebug.initWritableLogs(context);
    }

    /**
     * Completes the foreground-info future at once with notification id 101 and the SDK
     * notification; the returned string is only the debug label CallbackToFutureAdapter asks for.
     */
    private Object completeForeground(CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        completer.set(new ForegroundInfo(101, NotificationHelper.createNotification(getApplicationContext())));
        return "Completer";
    }

    private void startPassiveWorker() {
        EDebug.l("ConfigWorker::startPassiveWorker()");

        // Either the periodic or the one-time passive worker already running is enough to skip, so
        // this run does not start a second passive session beside an active one.
        if (NetworkUtils.isWorkerRunning(getApplicationContext(), "PASSIVE_WORKER")
                || NetworkUtils.isWorkerRunning(getApplicationContext(), "PASSIVE_WORKER_ONE_TIME")) {
            return; // already launched
        }

        try {
            String locationStr = getInputData().getString("LOCATION_KEY");
            EDebug.l("ConfigWorker::startPassiveWorker(): locationStr -> " + locationStr);

            // IS_FORCE_KEY true lets PassiveWorker run even when the collecting state no longer
            // asks for aggressive location requests; the location JSON is passed through unparsed
            // and may be null.
            Data data = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .putString("LOCATION_KEY", locationStr)
                    .build();

            final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(data)
                    .build();
            // Cancelling first and then enqueuing with REPLACE leaves a single pending one-time
            // passive request, carrying the newest location.
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("PASSIVE_WORKER_ONE_TIME");
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);

            passiveStarted = true;

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * PassiveWorker's state receiver picks up this PM_CLT broadcast, turns the millisecond value
     * under lt into seconds for its session limits, and forwards it to its bound service.
     */
    private void sendServiceLivingTime(long newServiceLivingTime) {
        EDebug.l("ConfigWorker::sendMsgChangeServiceLivingTimeMs() -> " + newServiceLivingTime);
        Bundle b = new Bundle();
        b.putString("state", "PM_CLT");
        b.putLong("lt", newServiceLivingTime);
        NetworkUtils.broadcastState(getApplicationContext(), b);
    }

    private void finishPassiveService() {
        EDebug.l("ConfigWorker::finishPassiveService()");
        try {
            if (!passiveStarted) {
                return;
            }
            // While the collecting state still wants aggressive location requests, the passive
            // session keeps its configured length and no message is sent.
            if (CollectingTimeStore.getInstance().getCollectingState(getApplicationContext()).aggressiveLocationRequest) {
                EDebug.l("! ConfigWorker::finishPassiveService(): isAggressiveLocationRequest == true. PM collect not enough data. No need switch it off");
                return;
            }

            // On Wi-Fi the session is set to 120000 ms, i.e. 2 minutes, whatever the mobile data
            // use.
            if (NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("ConfigWorker::finishPassiveService(): Wifi active connection");
                //Send msg to PW to change service living time
                sendServiceLivingTime(120 * 1000L);
                return;
            }

            EDebug.l("ConfigWorker::finishPassiveService(): Cellular active connection");
            // Parsed the same way as in startProbeJob: an absent, empty or malformed LOCATION_KEY
            // leaves the location null, and that null is then passed to ConfigUtils.getConfig.
            Location oneTimeLocation = null;
            try {
                Gson gson = new Gson();
                String locationStr = getInputData().getString("LOCATION_KEY");
                if (locationStr != null && !locationStr.isEmpty()) {
                    oneTimeLocation = gson.fromJson(locationStr, SimpleLocation.class).generateLocation();
                }
            } catch (Exception e) { EDebug.l(e); }

            Config config = ConfigUtils.getConfig(getApplicationContext(), oneTimeLocation);
            // On cellular the session is cut to 60 s once data used exceeds the limit, otherwise
            // it is 120 s; with a 50 MB limit, 50 MB used gives 120 s and 50.1 MB gives 60 s.
            if (SettingsStore.getInstance(getApplicationContext()).getMobileDataUsedMB() > config.getMaxMobileMB()) {
                //Send msg to PW to change service living time
                sendServiceLivingTime(60 * 1000L);
            } else {
                //Send msg to PW to change service living time
                sendServiceLivingTime(120 * 1000L);
            }

        } catch (Exception e) { EDebug.l(e); }
    }
    /**
     * Registers a geofence at the parsed location and runs initProbe on a new thread, so doWork
     * can go straight on to its polling loop; the exit callback below is the only place succeeded
     * is set.
     */
    private void startProbeJob() {
        ConfigJobHelper jobHelper = new ConfigJobHelper();
        jobHelper.setExitCallback(new ConfigJobHelper.ExitCallback() {
            @Override
            public void onExit() {
                EDebug.l("ConfigWorker::Job finished");
                EDebug.l("***************************************");


                succeeded = true;
            }
        });

        Location oneTimeLocation = null;
        try {
            Gson gson = new Gson();
            String locationStr = getInputData().getString("LOCATION_KEY");
            if (locationStr != null && !locationStr.isEmpty()) {
                oneTimeLocation = gson.fromJson(locationStr, SimpleLocation.class).generateLocation();
            }
        } catch (Exception e) { EDebug.l(e); }

        // A final copy is needed for the anonymous Runnable, because oneTimeLocation is reassigned
        // above.
        final Location jobLocation = oneTimeLocation;


        GeofenceHelper geofenceHelper = new GeofenceHelper(getApplicationContext());
        // The geofence gets the same possibly null location that the probe receives.
        geofenceHelper.addGeofence(oneTimeLocation);

        //Thread init
        new Thread(new Runnable() {
            @Override
            public void run() {
                jobHelper.initProbe(getApplicationContext(), jobLocation);
            }
        }).start();
    }
    @NonNull
    @Override
    public Result doWork() {
        try {
            EDebug.l("ConfigWorker::Start()");
            // Sets the default handler for the whole process, so it covers every thread without
            // its own handler, not only this worker's thread.
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(getApplicationContext()));

            // Each gate ends the run with success, so a skipped run is reported as complete; only
            // a run that passed every gate can end in failure.
            if (!FreeBuildCheck.getInstance(getApplicationContext()).isConfigWorkerAllowed()) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");

                return Result.success();
            }

            if (FreeBuildCheck.getInstance(getApplicationContext()).isTestsWithWifiConnectionOnly() &&
                    !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - TestsWithWifiConnectionOnly");
                return Result.success();
            }

            if (!SettingsStore.getInstance(getApplicationContext()).isBackgroundNetworkTestingEnabled()) {
                EDebug.l("ConfigWorker::doWork():BackgroundNetworkTesting:DISABLED");
                return Result.success();
            }

            Config config = ConfigUtils.getStoredConfig(getApplicationContext());
            // The disable flag is checked only when the stored config and its settings and general
            // sections all exist; a missing config lets the run go on.
            if (config != null && config.getSettings() != null &&
                    config.getSettings().getGeneral() != null) {
                if (config.getSettings().getGeneral().isConfigDisabled(getApplicationContext().getPackageName())) {
                    EDebug.l("@ ConfigWorker::doWork() isConfigDisabled == TRUE");
                    return Result.success();
                }
            }

            // With minBatteryPercent 20 and the battery at 15% the run is skipped; a null config
            // or null minimum skips this check.
            if (config != null && config.minBatteryPercent != null &&
                    config.minBatteryPercent > NetworkUtils.getBatteryPercent(getApplicationContext())) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - Battery is below min level");
                return Result.success();
            }

            //lastExecTime is ms, not more than 1 start per 10 minutes!
            boolean isForced = getInputData().getBoolean("IS_FORCE_KEY", false);
            long lastExecTime = SettingsStore.getInstance(getApplicationContext()).getLastConfigWorkerTime();
            // With the last run 4 minutes ago and no force flag, 240000 < 600000 and the run is
            // skipped; a forced run always goes on and still resets the timer below.
            if (!isForced && (System.currentTimeMillis() - lastExecTime) < (10 * 60 * 1000)) {
                double executedAgoInMin = (System.currentTimeMillis() - lastExecTime) / 1000.0 / 60.0;

                EDebug.l("! ConfigWorker::doWork: ConfigWorker finished a few minutes ago. -> " + executedAgoInMin);
                return Result.success();
            }
            CounterRegistry.getInstance().logEvent(getApplicationContext(),
                    CounterRegistry.EventType.CONFIG_WORKER_START);

            // Stamped before the work starts, so a run that later fails or times out still blocks
            // unforced runs for the next 10 minutes.
            SettingsStore.getInstance(getApplicationContext()).setLastConfigWorkerTime(System.currentTimeMillis());
            EDebug.l("***************************************");
            EDebug.l("ConfigWorker::onStartJob");

            int execCounter = SettingsStore.getInstance(getApplicationContext()).getConfigWorkerCounter();
            SettingsStore.getInstance(getApplicationContext()).setConfigWorkerCounter(execCounter + 1);

            // The passive worker is enqueued before the probe starts, so passiveStarted is settled
            // before finishPassiveService can read it.
            startPassiveWorker();
            startProbeJob();
        } catch (Exception e) {
            failed = true;
            EDebug.l("### ConfigWorker MAIN CRASH ### -> " + e.getMessage());
        }

        // Checked every 5 s; the loop ends at 5 minutes, on failure, on success from the probe
        // callback or when WorkManager stops the work, and it can overrun 5 minutes by up to one
        // sleep.
        long timeStart = System.currentTimeMillis();
        try {
            while (true) {
                if ((System.currentTimeMillis() - timeStart) < (5 * 60 * 1000) && !failed && !succeeded && !isStopped()) {
                    Thread.sleep(5000);
                    EDebug.l("ConfigWorker: working... ");
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // When the work was stopped, onStopped has already called finishPassiveService, so
        // skipping it here keeps the broadcast from going out twice.
        if (!isStopped()) finishPassiveService();

        boolean isTimeout = (System.currentTimeMillis() - timeStart) > (5 * 60 * 1000);
        EDebug.l("ConfigWorker: FINISHED! isSuccess: " + succeeded + " | isError: " + failed + " | timeout: " + isTimeout);
        // Only the probe's exit callback leads to success; a timeout, a setup exception or a stop
        // all report failure.
        return (succeeded) ? Result.success() : Result.failure();
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // The future is already complete when returned, because completeForeground sets its value
        // synchronously.
        return CallbackToFutureAdapter.getFuture(this::completeForeground);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Sends the session-length change right away, since doWork skips its own call once
        // isStopped is true.
        finishPassiveService();
    }
}
