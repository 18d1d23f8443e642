/*
 * Schedules a repeating wakeup alarm that fires back into this receiver, which then starts a
 * one-time WifiCareWorker unless wifi care work is already pending. scheduleAlarm reads the cached
 * DeviceConfig JSON from ProbeStorage to pick the interval. cancelAlarm and scheduleAlarm both go
 * through createAlarmIntent, so they build an equal PendingIntent and a cancel matches the alarm
 * set earlier. onReceive drops broadcasts that arrive within ten seconds of the last handled one,
 * using a receive time kept in ProbeStorage.
 */
package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.probe.ProbeConfig;
import com.bradania.android.sdk.device.DeviceIdManager;
import com.bradania.android.sdk.device.DeviceUtils;
import com.bradania.android.sdk.device.ProbeStorage;

import java.util.concurrent.TimeUnit;

public class AlarmWifiCareReceiver extends BroadcastReceiver {

    /**
     * Removes the alarm whose PendingIntent equals the one createAlarmIntent builds. Returns
     * quietly when no AlarmManager is available.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        alarmManager.cancel(createAlarmIntent(context));
    }

    /**
     * Does nothing without the ProbeConfig permission. Otherwise it cancels first, so repeated
     * calls leave only one repeating alarm. Interval examples: frequency 15 gives 15 minutes;
     * frequency 0 or no value gives 30; WifiCareScan set to false gives 720 whatever the
     * frequency.
     */
    public static void scheduleAlarm(Context context) {
        if(!ProbeConfig.getInstance(context).isPermissionGranted()) {
            Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
            return;
        }

        cancelAlarm(context);

        setBootReceiverEnabled(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        DeviceConfig deviceConfig = null;
        try {
            // A missing or unparsable cache leaves deviceConfig null, and the defaults below
            // apply.
            deviceConfig = new Gson().fromJson(ProbeStorage.getInstance(context).getDeviceConfig(), DeviceConfig.class);
        }catch (Exception ignore){}

        // Check the config for the frequency. If not present use default (30 min.)
        long intervalMinutes = 30;
        try {
            if (deviceConfig != null && deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScanFrequency() != null) {
                intervalMinutes = deviceConfig.getSettings().getWifiCareScanFrequency();
            }

            if(intervalMinutes == 0) {
                intervalMinutes = 30;
            }

            // Check the config for the schedule
            if (deviceConfig != null && deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScan() != null) {
                if(!deviceConfig.getSettings().getWifiCareScan()) {
                    intervalMinutes = 720; // scanning disabled: check back every 12 hours
                }
            }

            // The first fire comes one interval after now, then it repeats every interval; 30
            // minutes becomes 1,800,000 ms. ELAPSED_REALTIME_WAKEUP counts time since boot and
            // wakes the device.
            long intervalMillis = TimeUnit.MINUTES.toMillis(intervalMinutes);
            PendingIntent pendingIntent = createAlarmIntent(context);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + intervalMillis,
                    intervalMillis,
                    pendingIntent);
        }catch (Exception ignore){}
    }

    /**
     * Enables BootReceiver through PackageManager; DONT_KILL_APP keeps the running app alive while
     * the setting changes.
     */
    private static void setBootReceiverEnabled(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * A fixed action, request code 0 and the same target make every call return an equal
     * PendingIntent, which is what AlarmManager.cancel matches on.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmWifiCareReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM_WIFI_CARE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // Switches to the application context before it is handed to storage and WorkManager.
        context = context.getApplicationContext();

        try {
            DeviceIdManager.setDeviceId(DeviceUtils.getCustomerDeviceId(context));
        }catch (Exception ignore){}

        // The receive time is stored only at the end, so a dropped duplicate does not move the
        // ten-second window forward.
        long lastAlarmTime = ProbeStorage.getInstance(context).getLastReceiveTime();

        // Ignore duplicates received within 10 seconds
        if (System.currentTimeMillis() - lastAlarmTime < 10000) return;

        // Start the worker if none is scheduled
        if(!AlarmReceiver.isWorkScheduled(context, "WifiCareWorker") && !AlarmReceiver.isWorkScheduled(context, "WifiCareWorker_ONE_TIME")) {
            // Owner "SDK" marks this as a scheduled run, so the worker uses the cached config and
            // applies its interval check.
            Data.Builder data = new Data.Builder();
            data.putString("owner","SDK");

            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WifiCareWorker.class)
                    .addTag("WifiCareWorker_ONE_TIME")
                    .setInputData(data.build())
                    .build();

            // The unique name combined with REPLACE keeps at most one queued one-time run.
            WorkManager.getInstance(context).cancelUniqueWork("WifiCareWorker_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("WifiCareWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, work);
        }

        // The time is stored even when no work was enqueued because a worker was already
        // scheduled.
        ProbeStorage.getInstance(context).setLastReceiveTime(System.currentTimeMillis());
    }
}
