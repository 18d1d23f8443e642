package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Models.Config.AlarmWakeupIntervalPerApp;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.NetworkUtils;

import java.util.concurrent.TimeUnit;

/**
 * A repeating wake-up alarm that re-enqueues the one-time passive, config and backup workers when
 * neither their periodic nor one-time work is scheduled, as foreground mode does.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The interval is the config's general.alarmWakeupIntervalPerApp value for this package, in
     * minutes, else 30 minutes. Scheduling again replaces the alarm.
     */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager nothing is scheduled and no error is raised.
        if (alarmManager == null) return;

        long intervalMinutes = 30;
        Config config = ConfigUtils.getStoredConfig(context);
        if (config != null && config.getSettings() != null && config.getSettings().getGeneral() != null) {
            AlarmWakeupIntervalPerApp interval = config.getSettings().getGeneral().getPackageAlarmWakeupInterval(context.getPackageName());
            // A zero, negative or missing value keeps the 30-minute default.
            if (interval != null && interval.getValue() != null && interval.getValue() > 0) {
                intervalMinutes = interval.getValue();
            }
        }

        long intervalMillis = TimeUnit.MINUTES.toMillis(intervalMinutes);
        // The alarm is inexact, so the system may batch it. ELAPSED_REALTIME_WAKEUP wakes the
        // device and ignores wall-clock changes. The first alarm fires one interval from now; 30
        // minutes is 1,800,000 ms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, createAlarmIntent(context));
        EDebug.l("AlarmReceiver::scheduleAlarm() every " + intervalMinutes + " min");
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM");
        // The request code and intent are the same each time, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent. Recent Android versions require FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this receiver and is kept by the work enqueued below.
        context = context.getApplicationContext();
        EDebug.l("AlarmReceiver::onReceive()");

        // Each worker has a periodic name and a one-time name. Enqueueing only when neither is
        // scheduled avoids duplicate runs.
        if (!NetworkUtils.isWorkerScheduled(context, "PASSIVE_WORKER") && !NetworkUtils.isWorkerScheduled(context, "PASSIVE_WORKER_ONE_TIME")) {
            BradaniaSDK.Probe.startPassiveWorkerOnce(context);
        }
        if (!NetworkUtils.isWorkerScheduled(context, "CONFIG_COMMAND_WORKER") && !NetworkUtils.isWorkerScheduled(context, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
            BradaniaSDK.Probe.startConfigWorkerOnce(context);
        }
        if (!NetworkUtils.isWorkerScheduled(context, "BackupWorker") && !NetworkUtils.isWorkerScheduled(context, "BackupWorker_ONE_TIME")) {
            BradaniaSDK.Probe.startBackupWorkerOnce(context);
        }
    }
}
