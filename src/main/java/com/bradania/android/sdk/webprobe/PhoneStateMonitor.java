/*
 * Receives service-state and signal-strength callbacks and records them into the collections held
 * by a PhoneStateMonitorTask, which also keeps the last-seen network info and the hashes used to
 * skip repeats. Entries are keyed by System.currentTimeMillis(), so two recordings in the same
 * millisecond keep only the later one.
 */
package com.bradania.android.sdk.webprobe;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.SdkUtils;

@SuppressWarnings("deprecation")
class PhoneStateMonitor extends PhoneStateListener {
    final PhoneStateMonitorTask task;

    PhoneStateMonitor(PhoneStateMonitorTask task) {
        this.task = task;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        try {
            TelephonyManager dataTelephonyManager = SubscriptionHelper.getInstance().getDataTelephonyManager(this.task.context);
            String networkInfo = SdkUtils.getNetworkInfo(this.task.context, dataTelephonyManager);
            // The first call only seeds lastNetworkInfo; after that, a case-insensitive change is
            // logged as "old|new".
            if (this.task.lastNetworkInfo == null || networkInfo.equalsIgnoreCase(this.task.lastNetworkInfo)) {
                this.task.lastNetworkInfo = networkInfo;
            } else {
                this.task.changes.add(this.task.lastNetworkInfo + "|" + networkInfo);
                this.task.lastNetworkInfo = networkInfo;
            }
            // A service state is recorded only when it differs from the last one recorded,
            // compared by hash.
            if (serviceState != null && !SdkUtils.hash(serviceState.toString()).contentEquals(this.task.lastServiceStateHash)) {
                this.task.serviceStates.put(System.currentTimeMillis(), serviceState.toString());
                this.task.lastServiceStateHash = SdkUtils.hash(serviceState.toString());
            }
            // The SIM operator is read into NetworkUtils.resolvedValue only while
            // NetworkUtils.resolved is false and the device is not busy, and each such callback
            // overwrites the previous value.
            if (NetworkUtils.resolved || SdkUtils.isDeviceBusy(this.task.context)) {
                return;
            }
            NetworkUtils.resolvedValue = SdkUtils.getSimOperator(this.task.context, dataTelephonyManager);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
            // Every callback, including a null or repeated one, reaches signalStrengthValues
            // before the dedupe check; only the raw-string log skips repeats.
            this.task.signalStrengthValues.insertSignalStrengthValue(signalStrength);
            if (signalStrength == null || SdkUtils.hash(signalStrength.toString()).contentEquals(this.task.lastSignalStrengthHash)) {
                return;
            }
            this.task.signalStrengths.put(System.currentTimeMillis(), signalStrength.toString());
            this.task.lastSignalStrengthHash = SdkUtils.hash(signalStrength.toString());
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
