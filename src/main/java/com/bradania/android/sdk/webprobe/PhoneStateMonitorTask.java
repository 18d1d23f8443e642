/*
 * Runnable that makes its thread a Looper thread and registers a PhoneStateMonitor for
 * service-state and signal-strength updates, so the callbacks are delivered on that thread. The
 * collections passed in belong to the caller and are filled by the monitor, while the last* fields
 * let it skip unchanged values.
 */
package com.bradania.android.sdk.webprobe;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.passive.SubscriptionHelper;

import java.util.ArrayList;
import java.util.HashMap;

class PhoneStateMonitorTask implements Runnable {
    final ArrayList changes;
    final Context context;
    String lastNetworkInfo;
    String lastServiceStateHash;
    String lastSignalStrengthHash;
    final HashMap serviceStates;
    final SignalStrengthValues signalStrengthValues;
    final HashMap signalStrengths;

    PhoneStateMonitorTask(Context context, ArrayList changes, HashMap serviceStates, SignalStrengthValues signalStrengthValues, HashMap signalStrengths) {
        this.context = context;
        this.changes = changes;
        this.serviceStates = serviceStates;
        this.signalStrengthValues = signalStrengthValues;
        this.signalStrengths = signalStrengths;
        this.lastServiceStateHash = "";
        this.lastSignalStrengthHash = "";
        this.lastNetworkInfo = null;
    }

    @Override
    public void run() {
        // Looper.prepare throws if the thread already has a Looper, so run needs a fresh thread;
        // Looper.loop then blocks while dispatching callbacks.
        Looper.prepare();
        NetworkUtils.phoneStateMonitor = new PhoneStateMonitor(this);
        TelephonyManager dataTelephonyManager = SubscriptionHelper.getInstance().getDataTelephonyManager(this.context);
        dataTelephonyManager.listen(NetworkUtils.phoneStateMonitor, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        Looper.loop();
    }
}
