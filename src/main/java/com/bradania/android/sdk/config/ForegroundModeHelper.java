/*
 * Keeps the SDK's background workers running while the app is in the foreground. One shared
 * instance runs one background thread. On each pass it checks three worker names and starts a
 * one-time worker for any name that has neither a periodic nor a one-time job scheduled. start
 * replaces a running thread by calling stop first. stop ends the loop with an interrupt, which
 * makes the sleep throw so the catch exits the thread.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.NetworkUtils;

public class ForegroundModeHelper {

    /**
     * Pause between checks in milliseconds, 120000 (2 min) by default. The config's
     * foreground-mode interval replaces it when present, and because the field is static the value
     * carries over to later start calls.
     */
    private static int intervalMs = 2 * 60 * 1000; // do in every 2 min

    private static ForegroundModeHelper instance = null;

    private ForegroundModeHelper() {
    }

    private Thread thread = null;

    public static ForegroundModeHelper getInstance() {
        if (instance == null) {
            synchronized (ForegroundModeHelper.class) {
                if (instance == null) {
                    instance = new ForegroundModeHelper();
                }
            }
        }

        return instance;
    }

    public void start(final Context context) {
        EDebug.l("ForegroundModeHelper::start()");

        // Interrupting the previous thread first means repeated start calls leave a single
        // checking loop; the old loop ends at its next sleep.
        stop();

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The config is read once per start, so a changed interval only takes effect
                    // on the next start.
                    Config config = ConfigUtils.getConfig(context, null);

                    if (config != null && config.getSettings() != null && config.getSettings().getForegroundModeInterval() != null) {
                        intervalMs = config.getSettings().getForegroundModeInterval();
                    }

                    // Periodically restart any worker that is no longer scheduled
                    while (true) {
                        EDebug.l("ForegroundModeHelper::start():: in progress...");

                        // Each check covers the periodic name and its _ONE_TIME variant, and a
                        // one-time worker starts only when neither is scheduled, so an already
                        // scheduled job is not started again.
                        if (!NetworkUtils.isWorkerScheduled(context, "PASSIVE_WORKER") && !NetworkUtils.isWorkerScheduled(context, "PASSIVE_WORKER_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start PM");
                            BradaniaSDK.Probe.startPassiveWorkerOnce(context);
                        }

                        if (!NetworkUtils.isWorkerScheduled(context, "CONFIG_COMMAND_WORKER") && !NetworkUtils.isWorkerScheduled(context, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start Config");
                            BradaniaSDK.Probe.startConfigWorkerOnce(context);
                        }

                        if (!NetworkUtils.isWorkerScheduled(context, "BackupWorker") && !NetworkUtils.isWorkerScheduled(context, "BackupWorker_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start Backup");
                            BradaniaSDK.Probe.startBackupWorkerOnce(context);
                        }

                        // An interrupt from stop makes this throw InterruptedException, which the
                        // catch below turns into the end of the thread.
                        Thread.sleep(intervalMs);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                    EDebug.l("ForegroundModeHelper::start():: EXIT");
                }
            }
        });
        thread.start();
    }

    public void stop() {
        EDebug.l("ForegroundModeHelper::stop()");
        if(thread != null) {
            thread.interrupt();
        }
    }
}
