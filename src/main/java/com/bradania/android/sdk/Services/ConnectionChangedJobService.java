package com.bradania.android.sdk.Services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import lib.probe.core.base.permission.PermissionManager;
import lib.probe.core.base.tasks.ExceptionHandler;
import lib.probe.core.base.util.NetUtils;
import lib.probe.core.base.util.Settings;

public class ConnectionChangedJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        try {
            if (!PermissionManager.getInstance(getApplicationContext()).isCommandPermitted()) {
                Log.d("BRADANIA_SDK_LOG", "ProbeCommands - permission denied! " +
                        "Please, contact us to get more information -> https://www.bradania.com");
                return false;
            }

            if (PermissionManager.getInstance(getApplicationContext()).isLimitedMode()) {
                if (!NetUtils.isOnline(getApplicationContext())) {
                    return false;
                }
            }

            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getApplicationContext()));

            Settings settings = Settings.getInstance(getApplicationContext());
            if (!settings.isEnabled()) {
                return false;
            }

            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            // A one-element array lets the check thread report back; join waits for it to finish,
            // so the value has been written before it is read.
            boolean online[] = {true};
            Thread t = new Thread(new ConnectivityCheckTask(this, online));
            t.start();
            t.join();
            if (!online[0]) {
                // Asks the dispatcher to retry later, since the device is not actually online.
                jobFinished(jobParameters, true);
                return false;
            }

            settings = Settings.getInstance(getApplicationContext());
            String lastTypeName = settings.getLastNetworkType();

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                String activeName = activeNetwork.getTypeName();
                if (!activeName.equals(lastTypeName)) {
                    settings.setLastNetworkType(activeName);
                }

                // A switch to mobile data is reported only when the type changed, and the Wi-Fi
                // checks are then skipped.
                if (activeName.equals("MOBILE")) {
                    if (!activeName.equals(lastTypeName)) {
                        ProbeFirebaseMessagingService.notifyConnectionChanged(getApplicationContext(), true, settings.getProbeId());
                    }
                    return false;
                }
            }

            Boolean hasChanges = false;
            NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null && mWifi.isConnected()) {
                WifiInfo info = NetUtils.getWifiInfo(ConnectionChangedJobService.this.getApplicationContext());
                if (info == null) {
                    return false;
                }
                // The access point's BSSID identifies the network change.
                String bssid = info.getBSSID();
                if (bssid == null) {
                    return false;
                }
                String lastBssid = settings.getLastBssid();

                if (!bssid.equals(lastBssid)) {
                    hasChanges = true;
                }

                // 24 hours
                else if (((System.currentTimeMillis() - settings.getLastBssidTime()) / 1000 / 60) > (60*24)) {
                    hasChanges = true;
                }

                settings.setLastBssid(bssid);

                // A pending update is reported even when nothing changed, with hasChanges passed
                // as false.
                if (settings.isUpdateRequired() || hasChanges) {
                    ProbeFirebaseMessagingService.notifyConnectionChanged(getApplicationContext(), hasChanges, Settings.getInstance(getApplicationContext()).getProbeId());
                }
            }
        } catch (Exception e) {

        }

        // All work is done synchronously, so the job always ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
