/*
 * Acts as the SDK's package-internal entry point. It starts initialization on a background thread,
 * schedules the periodic WorkManager jobs, launches the on-demand YouTube and VoIP tests, and runs
 * UPnP discovery with a connectivity receiver that can restart it. When settings enable the SDK,
 * startup schedules the config, passive and backup workers, then starts UPnP discovery, sets the
 * alarm and logs an init event. The two test methods share static thread fields that allow only
 * one run of each test at a time, and they report through listener callbacks on their own threads.
 * The one-time methods force an immediate run of the same worker classes the periodic jobs use,
 * under separate unique work names.
 */
package com.bradania.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.VoIP.VoIPTask;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.config.ConnectionIssueReporter;
import com.bradania.android.sdk.config.ForegroundModeHelper;
import com.bradania.android.sdk.config.GeofenceHelper;
import com.bradania.android.sdk.config.UPnPDiscovery;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.speedtest.SpeedTestTask;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.CounterRegistry;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.webprobe.CellUtils;
import com.bradania.android.sdk.webprobe.ProbeCommandRunner;
import com.bradania.android.sdk.webprobe.ProbeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class BaseProbe {

    /**
     * Static, so initUPnP can unregister and register the same receiver object; it is only ever
     * registered there, after a new discovery starts. On each connectivity broadcast it calls
     * initUPnP while Wifi is connected, which starts a fresh discovery only if the previous one
     * has stopped. Registered receivers get onReceive on the main thread, so initUPnP then runs
     * there too.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

                if (NetworkUtils.isWifiConnected(context)) {
                    EDebug.l("!!! connectivityBroadcastReceiver::onReceive: Wifi connected");
                    initUPnP(context);
                } else {
                    EDebug.l("!!! connectivityBroadcastReceiver::onReceive: No Wifi connection");
                }
        }
    };

    /**
     * Holds the current or last VoIP test thread; startVoIPTest treats any state other than
     * TERMINATED as busy and rejects a new test.
     */
    static Thread voipThread = null;
    /**
     * Plays the same role for the YouTube test: a thread here that has not terminated makes
     * startYoutubeTest report an error instead of starting another run.
     */
    private static Thread youtubeThread;

    /**
     * Only stops the foreground-mode helper; the periodic WorkManager jobs and the alarm scheduled
     * by initSdk are left as they are.
     */
    static void stopTasks() {
        ForegroundModeHelper.getInstance().stop();
    }

    /**
     * Returns at once; the work runs on a new thread so settings reads and WorkManager scheduling
     * stay off the caller's thread. Calling it again does not reset the periodic jobs, because
     * they are enqueued with KEEP.
     */
    static final void initSdk(final Context context) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Log setup failures are swallowed so that the scheduling below still runs.
                try {
                    EDebug.initWritableLogs(context);
                    EDebug.setSDKUserID(SettingsStore.getInstance(context).getUserId());
                } catch (Exception ignored) {
                }

                // Nothing is scheduled while settings mark the SDK as disabled. The three worker
                // methods and initUPnP each catch their own exceptions, so a failure in one does
                // not stop the later steps.
                if (SettingsStore.getInstance(context).isEnabled()) {
                    initConfigWorker(context);
                    initPassiveWorker(context);
                    initBackupWorker(context);
                    initUPnP(context);
                    AlarmReceiver.scheduleAlarm(context);
                    CounterRegistry.getInstance().logEvent(context, CounterRegistry.EventType.INIT_SDK);
                }
            }
        }).start();

    }

    /**
     * Logs the start event before any work, so the counter records the attempt even if the report
     * fails. A fresh reporter is built per call, and the listener is handed to it for the outcome.
     */
    static void reportConnectionIssue(Context context, int errorType, String testId, String issueType, HashMap<String, Object> customTestParameters, IReportConnectionIssue listener) {
        CounterRegistry.getInstance().logEvent(context, CounterRegistry.EventType.REPORT_CONN_ISSUE_START);
        ConnectionIssueReporter reporter = new ConnectionIssueReporter(context);
        reporter.report(errorType, testId, issueType, customTestParameters, listener);
    }

    /**
     * The network type is resolved on a new thread, and the callback is invoked on that thread
     * rather than the caller's, so a UI caller must switch threads before touching views.
     */
    static void fetchNetworkType(final Context context, final INetworkTypeCallback listener) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String networkType = NetworkUtils.getNetworkType(context, SubscriptionHelper.getInstance().getTelephonyManager(context));
                listener.onComplete(networkType);
            }
        });
        thread.start();
    }

    static void startYoutubeTest(final Context context, final YouTubeTestListener listener) {
        EDebug.l("BaseProbe:startYoutubeTest()");

        // A null context is reported through the listener instead of by throwing.
        if (context == null) {
            listener.onError("Context is null.");
            return;
        }

        // When the build does not allow the test, it only logs and the listener is never called.
        if (FreeBuildCheck.getInstance(context).isYoutubeTestAllowed()) {
            if (listener == null) {
                return;
            }

            // Only one test task may run at a time
            if (youtubeThread != null && youtubeThread.getState() != Thread.State.TERMINATED) {
                listener.onError("The previous task is not completed. Closing... Please, wait and start the new test later.");
                return;
            }

            youtubeThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The command is a pipe-separated list: the command word first, then
                        // key=value fields for the page to load, the script to run, whether to
                        // collect domains and the wait after the frame loads.
                        String request = "PAGELOADWPTCEF|" +
                                "url=http://videotest.example/YoutubeVideoTestAndroid.html?v=kTJczUoc26U" +
                                "|script=H4sIAAAAAAAEAIWUy07DMBBF1yDxD2bT2KpUsa+ygDRSeUhAW4FYusmktTBO5NipKui/k4cb3OCku3jmzj1jZ2ycaBEplgpM0PfV5UVBJZKQa66Qj7yfPJIsU4s64H+kWuk1eNNSxxKEsdpnkCa4YDGk9zOCrv2yRosYEiYg9ggajVCbJWXVhbEeV94m4XtojMx31znjdA/yncVq2+NuK/4RrGRNsdZu0hzYZqsGUUbSw2qyFqwJuGhrGn2+asqZ2g8AbZWTaQlarBUryc6dDu6xJlXTUBee1E02oAItJQi1Yl9AUOVynCGv7vCkxehPa51KxwWTaS9spiWtvM+SYiPsYI71Q4zbgjJO1xzMoT1BATw/S6TOsg7f7d10c2h/jmkpV2n2Vl0FF7tN4oTyHEjfUDW39cxMGVFnpE6zzezsmIjT3WT5EoazYB4Gj+Hi+e4hDFaTJZiXATcOdUcSlJbCvCFl4EDKvRYpi/FNlf8FN5eA4nAEAAA=" +
                                "|getDomains=1" +
                                "|afterFrameLoadTimeout=15000";

                        // Runs synchronously on this thread and returns a string; the whole string
                        // is checked for the word ERROR before it is parsed.
                        String result = ProbeCommandRunner.run(context, request);

                        EDebug.l("BaseProbe:youTubeTestResult: result str -> " + result);

                        // bypass bad result
                        if (result.contains("ERROR")) {
                            listener.onError("Error during the test");
                            return;
                        }

                        // Attach the current cell info of every SIM
                        YouTubeTestResult youTubeTestResult = new YouTubeTestResult(result);
                        List<SCellInfo> sCellInfoList = new ArrayList<>();
                        // Each SIM's state is refreshed with generateNewState before its cell info
                        // is read, so the cell data reflects the moment the test finished. With
                        // two SIMs the list holds two entries, in the order getPStatePerSIMList
                        // returns them.
                        for (PState pState : PState.getPStatePerSIMList(context)) {
                            pState.generateNewState(context);
                            sCellInfoList.add(pState.getSCellInfo());
                        }
                        youTubeTestResult.setCellInfoList(sCellInfoList);
                        EDebug.l("BaseProbe:youTubeTestResult: " + youTubeTestResult);

                        // return result
                        listener.onResult(youTubeTestResult);
                    } catch (Exception e) {

                        // Any exception, including one from parsing the result or from the
                        // listener's onResult, is logged and turned into an onError call carrying
                        // the exception message.
                        EDebug.l(e);
                        listener.onError("FATAL ERROR: " + e.getMessage());
                    }
                }
            });
            youtubeThread.start();

        } else {
            EDebug.l("StartYoutubeTest - permission denied");
            Log.d("NETPROBE_SDK_LOG", "08 - permission denied!");
        }

    }

    static void startVoIPTest(final Context context, final String serverIP, final long callDuration, final int callAttemptCount, final long timeout, final PayloadType payloadType, final IVoIPTestListener listener) {

        // A null context returns silently, with no listener callback.
        if (context == null) {
            return;
        }

        // Keeps the application context so the long-running thread does not hold on to an Activity
        // passed in.
        final Context appContext = context.getApplicationContext();

        // When the build does not allow VoIP tests, it only logs and the listener is never called.
        if (FreeBuildCheck.getInstance(appContext).isVoIPTestAllowed()) {
            // Only one test task may run at a time
            if (voipThread != null && voipThread.getState() != Thread.State.TERMINATED) {
                listener.onFatalError("The VoIP task has already been launched. " +
                        "Please, wait until finish the previous job and try again.");
                return;
            }

            voipThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // A one-element array lets the anonymous listener below store the result,
                    // because Java requires captured locals to be effectively final.
                    final VoIPCallTaskResult[] taskResult = {null};

                    try {

                        // Builds the VOIP command from the arguments; the single timeout is used
                        // for both the SIP and RTP phases. For example, 3 attempts of duration 30
                        // with timeout 5 give
                        // "VOIP|serverIP=<ip>|callAttemptCount=3|callDuration=30|payloadTypeValue=<v>|sipTimeout=5|rtpTimeout=5".
                        String params = "VOIP|" +
                                "serverIP=" + serverIP +
                                "|callAttemptCount=" + callAttemptCount +
                                "|callDuration=" + callDuration +
                                "|payloadTypeValue=" + payloadType.getValue() +
                                "|sipTimeout=" + timeout +
                                "|rtpTimeout=" + timeout;

                        // The VOIP command is wrapped in a PROBE request with a fixed id, placed
                        // after the <CMD> marker; the timestamp is the current time in
                        // milliseconds as a string.
                        ProbeRequest request = new ProbeRequest();
                        request.clientVersion = "SProbeSDK-4.2.284";
                        request.timestamp = "" + System.currentTimeMillis();
                        request.command = "PROBE|id=VOIP-UI-TEST<CMD>" + params;
                        request.logType = "logc";
                        request.flags = 0;
                        request.timeout = 60;

                        // The result is read right after runTask returns, so only a result
                        // delivered through onResult during this call is passed on. A result
                        // arriving later would find the listener already told onFatalError.
                        CellUtils.runTask(appContext, request, new VoIPTask.VoIPTaskListener() {

                            @Override
                            public void onProgress(int value) {
                                EDebug.l("VoIPActivity::startVoIPTest(): progress: " + value);
                                if (listener != null) {
                                    listener.onProgress(value);
                                }
                            }

                            @Override
                            public void onResult(VoIPCallTaskResult result) {
                                // Only stores the result; the listener is notified after runTask
                                // returns, outside this callback.
                                taskResult[0] = result;
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions are only logged; with no stored result, the code below
                        // reports onFatalError.
                        EDebug.l(e);
                    }

                    // Prepare and pass the results
                    if (taskResult[0] != null) {
                        if (listener != null) {
                            listener.onResult(taskResult[0]);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFatalError("Something went wrong. Result is empty.");
                        }
                    }
                }
            });
            voipThread.start();

        } else {
            EDebug.l("BaseProbe::startVoIPTest: VoIPTest - permission denied");
            Log.d("NETPROBE_SDK_LOG", "08 - permission denied!");
        }
    }

    /**
     * Forces one immediate PassiveWorker run under the same build check as the periodic job. It
     * marks the run with IS_FORCE_KEY=true, an input the periodic requests in this class never
     * set.
     */
    static void startPassiveWorkerOnce(Context context) {

        try {

                if (FreeBuildCheck.getInstance(context).isPassiveWorkerAllowed()) {

                    OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                            .addTag("PASSIVE_WORKER_ONE_TIME")
                            .setInputData(new Data.Builder().putBoolean("IS_FORCE_KEY", true).build())
                            .build();
                    // Cancelling and then enqueuing with REPLACE under one unique name means
                    // repeated calls leave at most one pending forced run, instead of queuing
                    // duplicates.
                    WorkManager.getInstance(context).cancelUniqueWork("PASSIVE_WORKER_ONE_TIME");
                    WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);

                } else {
                    EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                    Log.d("NETPROBE_SDK_LOG", "06 - permission denied!");
                }

        } catch (Exception e) {
            EDebug.l(e);
        }

    }

    /**
     * Uses the same forced-run pattern for BackupWorker, but without a build check or network
     * constraint, unlike the periodic backup job, which waits for an unmetered network.
     */
    static void startBackupWorkerOnce(Context context) {

        try {

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .addTag("BackupWorker_ONE_TIME")
                    .setInputData(new Data.Builder().putBoolean("IS_FORCE_KEY", true).build())
                    .build();
            WorkManager.getInstance(context).cancelUniqueWork("BackupWorker_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);

            Log.d("NETPROBE_SDK_LOG", "NetProbeSDK - 07 successfully initialized");

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Uses the same pattern for ConfigWorker; unlike the periodic config job, it has no build
     * check, no connected-network constraint and no backoff.
     */
    static void startConfigJob(Context context) {
        try {

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .setInputData(new Data.Builder().putBoolean("IS_FORCE_KEY", true).build())
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .build();
            WorkManager.getInstance(context).cancelUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);

        } catch (Exception e) {
            EDebug.l("### BASE:startJobManually() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Counterpart of stopTasks; only starts the foreground-mode helper with the given context.
     */
    static void startBackgroundTasks(Context context){
        ForegroundModeHelper.getInstance().start(context);
    }

    private static void initUPnP(final Context context) {
        EDebug.l("BaseProbe::initUPnP");

        try {

                // A discovery that exists but has not finished initializing is left alone, so a
                // burst of connectivity broadcasts cannot start overlapping discoveries.
                if (SpeedTestTask.upnpStats != null && !SpeedTestTask.upnpStats.isInitFinished()) {
                    EDebug.l("BaseProbe::initUPnP: !isInitFinished()");
                    return;
                }

                // Initialise UPnP Discovery
                if (SpeedTestTask.upnpStats == null || !SpeedTestTask.upnpStats.isRunning()) {
                    SpeedTestTask.upnpStats = new UPnPDiscovery(context, new UPnPDiscovery.UPnPResultListener() {
                        @Override
                        public void onResult(int statusCode, Object result) {
                            // Only status code 300 is logged as an error; every other status is
                            // ignored here.
                            if (statusCode == 300) {
                                EDebug.l("BaseProbe::initUPnP:Error: " + result);
                            }
                        }
                    });
                    SpeedTestTask.upnpStats.start();

                    // The receiver is registered again, on the application context, every time a
                    // new discovery starts, and its earlier registration is dropped first. The
                    // IllegalArgumentException is caught on its own so a failed registration is
                    // logged without undoing the discovery that already started.
                    try {
                        try {
                            context.getApplicationContext().unregisterReceiver(connectivityReceiver);
                        } catch (IllegalArgumentException ignored) {
                        }

                        // On Android 8.0 and later the overload that takes flags is used with
                        // RECEIVER_EXPORTED; older versions use the two-argument call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.getApplicationContext().registerReceiver(connectivityReceiver,
                                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                                    Context.RECEIVER_EXPORTED);
                        } else {
                            context.getApplicationContext().registerReceiver(connectivityReceiver,
                                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        }

                    } catch (IllegalArgumentException e){
                        EDebug.l(e);
                    }
                }

        } catch (Exception e) {
            // Any other failure during discovery setup is logged and the method returns normally,
            // so initSdk and the receiver carry on.
            EDebug.l(e);
        }
    }

    private static void initConfigWorker(Context context) {

        try {
            // Geofencing and the periodic config job start only when the build allows background
            // jobs.
            if (FreeBuildCheck.getInstance(context).isBackgroundJobAllowed()) {

                // Geofence failures are caught separately, so the config job is still scheduled.
                try {
                    GeofenceHelper geofenceHelper = new GeofenceHelper(context);
                    geofenceHelper.start();
                } catch (Exception e) {
                    EDebug.l(e);
                }

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                // Runs every 15 minutes, the shortest period WorkManager accepts, and only with a
                // connected network. A failed run is retried with exponential backoff starting at
                // 10 seconds, roughly 10, 20 and then 40 seconds for successive retries.
                PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(ConfigWorker.class, 15, TimeUnit.MINUTES)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .addTag("CONFIG_COMMAND_WORKER")
                        .build();
                // KEEP leaves an already scheduled job and its timing untouched, so each initSdk
                // call does not restart the 15-minute cycle.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);

                EDebug.l("BaseProbe::initConfigWorker() - job initialized");
                Log.d("NETPROBE_SDK_LOG", "NetProbeSDK - 03 successfully initialized");

            } else {
                EDebug.l("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                Log.d("NETPROBE_SDK_LOG", "03 - permission denied!");
            }
        } catch (Exception e) {
            EDebug.l("### BASE:initConfigWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    private static void initBackupWorker(Context context) {

        try {

            // Backup has no build check and runs only on an unmetered network, so on mobile data a
            // due run waits until such a connection appears.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .build();

            // Runs every 30 minutes, twice the config and passive periods; KEEP preserves an
            // existing schedule as with the other jobs.
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 30, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("BackupWorker")
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);

            EDebug.l("BaseProbe::initBackupWorker() - job initialized");

        } catch (Exception e) {
            EDebug.l("### BASE:initBackupWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    private static void initPassiveWorker(Context context) {
        try {
            if (FreeBuildCheck.getInstance(context).isPassiveWorkerAllowed()) {

                // The passive job has no constraints, so it runs every 15 minutes regardless of
                // network; KEEP again preserves an existing schedule.
                PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(PassiveWorker.class, 15, TimeUnit.MINUTES)
                        .addTag("PASSIVE_WORKER")
                        .build();
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("PASSIVE_WORKER", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);

                EDebug.l("BaseProbe::initPassiveWorker() - worker initialized");
                Log.d("NETPROBE_SDK_LOG", "NetProbeSDK - 02 successfully initialized");

            } else {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("NETPROBE_SDK_LOG", "02 - permission denied!");
            }
        } catch (Exception e) {
            EDebug.l("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

}
