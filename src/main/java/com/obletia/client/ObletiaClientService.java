package com.obletia.client;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import util.logging.Logger;

public class ObletiaClientService extends Service {

    private static ServiceHelper serviceHelper;

    public ObletiaClientService() { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rebuilds the shared helper only when none exists or it was made for another application
     * context, so repeated calls from receivers and onCreate reuse one instance.
     */
    static void initialize(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (serviceHelper == null || serviceHelper.getContext() != appContext) {
            serviceHelper = new ServiceHelper(appContext);
        }
    }

    /**
     * Requires initialize to have run first; otherwise serviceHelper is null and this throws.
     */
    static boolean isStartEnabled() {
        SharedPreferences prefs = serviceHelper.getContext().getSharedPreferences("com.obletia.service.client", MODE_PRIVATE);
        return prefs.getBoolean("START", false);
    }

    /**
     * Restarts only if startClientService last stored START as true, so an alarm or wakeup
     * broadcast does not bring back a service that was never started.
     */
    public static void restartService() {
        try {
            if (isStartEnabled()) {
                Intent serviceIntent = new Intent(serviceHelper.getContext(), ObletiaClientService.class);
                serviceIntent.putExtra("command", "RESTART");
                serviceHelper.getContext().startService(serviceIntent);
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed restart leaves the service down until the next
            // wakeup or alarm.
            Logger.error("Exception: %s", e.getMessage());
        }
    }

    public static void startClientService() {
        try {
            // The flag is stored before the intent is sent, so a later RESTART is honoured even if
            // this startService call throws.
            saveStartState(true);
            Intent serviceIntent = new Intent(serviceHelper.getContext(), ObletiaClientService.class);
            serviceIntent.putExtra("command", "START");
            serviceIntent.putExtra("foreground", false);
            serviceHelper.getContext().startService(serviceIntent);
        } catch (Exception e) {
            Logger.error("Exception: %s", e.getMessage());
        }
    }

    /**
     * ReceiverObletia may pick this up and call restartService, which brings the service back after
     * it is destroyed or its task is removed.
     */
    private void sendWakeupBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obletia.client.WAKEUP");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        ObletiaClientService.initialize(this);
        serviceHelper.setup();
    }

    @Override
    public void onDestroy() {
        serviceHelper.stop();
        sendWakeupBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean start = false;
        boolean restart = false;
        boolean foreground = false;

        // A null intent leaves start false, so the service stops itself and returns
        // START_NOT_STICKY. STOP, an unknown command or a missing command does the same.
        if (intent != null) {
            String command = intent.getStringExtra("command");
            if (command != null && command.equals("START")) {
                start = true;
            }
            if (command != null && command.equals("RESTART")) {
                start = true;
                restart = true;
            }
            if (command != null && command.equals("STOP")) {
                start = false;
                saveStartState(false);
            }
            foreground = intent.getBooleanExtra("foreground", false);
        }

        if (start) {
            if (foreground) {
                // Foreground mode expects the caller to supply the Notification; the ID defaults
                // to 100 when none is given.
                Notification notification = intent.getParcelableExtra("notification_obj");
                int notificationId = intent.getIntExtra("notification_id", 100);
                startForeground(notificationId, notification);
            } else {
                // A RESTART keeps any existing foreground state, while a plain START without
                // foreground drops it.
                if (!restart) {
                    stopForeground(true);
                }
            }

            serviceHelper.start();
            // START_STICKY asks the system to recreate the service after it is killed; that
            // redelivery carries a null intent.
            return START_STICKY;
        }

        serviceHelper.stop();
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        serviceHelper.stop();
        sendWakeupBroadcast();
    }

    static ServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * Cancelling first means the broadcast is never scheduled twice. Passing false cancels the
     * alarm and sets nothing.
     */
    static void scheduleAlarm(boolean newAlarm, int intervalMillis) {
        try {
            Intent intent = new Intent(serviceHelper.getContext(), ReceiverObletia.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call target the same
            // PendingIntent, so cancel removes the earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(serviceHelper.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarm = (AlarmManager) serviceHelper.getContext().getSystemService(ALARM_SERVICE);
            alarm.cancel(pendingIntent);

            if (newAlarm) {
                // The first firing comes one interval from now on the elapsed-realtime clock, and
                // it wakes the device. For example, 60000 first fires after one minute and then
                // every minute.
                alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis,
                        intervalMillis, pendingIntent);
            }
        } catch (Exception exception) {
            Logger.error("Exception: %s", exception.getMessage());
        }
    }

    /**
     * apply writes asynchronously; the in-memory value is visible at once to isStartEnabled.
     */
    private static void saveStartState(boolean startState) {
        SharedPreferences prefs = serviceHelper.getContext().getSharedPreferences("com.obletia.service.client", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("START", startState);
        editor.apply();
    }
}
