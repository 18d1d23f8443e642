package com.bradania.android.sdk.passive;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.modules.CallBlockModule;
import com.bradania.android.sdk.modules.CoverageModule;
import com.bradania.android.sdk.modules.DominatingNetworksModule;
import com.bradania.android.sdk.modules.IcmpPingModule;
import com.bradania.android.sdk.modules.PhoneStateModule;
import com.bradania.android.sdk.modules.PoorDominanceModule;
import com.bradania.android.sdk.modules.ThroughputModule;
import com.bradania.android.sdk.modules.TimerModule;
import com.bradania.android.sdk.modules.VoiceTrafficAndQualityModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The passive measurement engine that PassiveMeasurementsService drives. While a location is valid
 * (location type 2) it takes a snapshot of every SIM's PState each second and feeds it to the
 * modules. When a SIM's cell or connection changes, and on saveData, the modules' results are
 * written per "subId_N" next to that SIM's network info and sent to the logger; the last unsent
 * one is kept and sent again with the next.
 */
public class PassiveWorker2 extends HandlerThread {

    private static PassiveWorker2 instance;

    private Context context;
    private volatile Handler handler;
    private final List<PassiveModule> modules = new ArrayList<>();
    private List<PState> states;
    private PState[] lastSnapshots;
    private volatile Location location;
    private volatile int locationType;
    private boolean measuring;
    private long sentBytes;
    private String uniqueId, customerTag, customerId;

    private PassiveWorker2() {
        super("PassiveWorker2");
    }

    public static synchronized PassiveWorker2 getInstance() {
        if (instance == null) {
            instance = new PassiveWorker2();
        }
        return instance;
    }

    /**
     * Only the application context is kept. The module list is built once; later calls only
     * replace the context.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (!modules.isEmpty()) {
            return;
        }
        modules.add(new ThroughputModule(context));
        modules.add(new VoiceTrafficAndQualityModule(context));
        modules.add(new CallBlockModule(context));
        modules.add(new PhoneStateModule(context));
        modules.add(new CoverageModule(context));
        modules.add(new DominatingNetworksModule(context));
        modules.add(new PoorDominanceModule(context));
        modules.add(new TimerModule(context));
        // The ping settings are read from the service's static fields at the first init only.
        if (PassiveMeasurementsService.pingModuleEnabled) {
            modules.add(new IcmpPingModule(context, PassiveMeasurementsService.pingCount,
                    PassiveMeasurementsService.pingTimeout, PassiveMeasurementsService.pingHost));
        }
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread once its looper exists. Until then the handler is null, which
        // isReady reports.
        handler = new Handler(getLooper());
    }

    public boolean isReady() {
        return handler != null;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCustomerTag(String customerTag) {
        this.customerTag = customerTag;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void startMeasurement() {
        // Runs on the worker thread. The measuring flag keeps a second call from starting a second
        // chain of 1 s reposts.
        handler.post(() -> {
            if (!measuring) {
                measuring = true;
                measure();
            }
        });
    }

    private void measure() {
        // The loop ends itself when the location is not of type 2. Clearing measuring lets the
        // next startMeasurement restart it.
        if (locationType != 2) {
            measuring = false;
            return;
        }
        try {
            // When the SIM list is reloaded, the old snapshots are dropped because their indices
            // no longer match the new list.
            if (states == null || SubscriptionHelper.getInstance().isSubscriptionListStale(states)) {
                states = PState.getPStatePerSIMList(context);
                lastSnapshots = null;
            }
            PState[] snapshots = new PState[states.size()];
            boolean changed = false;
            for (int i = 0; i < snapshots.length; i++) {
                states.get(i).generateNewState(context);
                snapshots[i] = new PState(states.get(i));
                // The first tick after a (re)load never counts as a change, since there is nothing
                // to compare with.
                changed |= lastSnapshots != null && PState.isChanged(context, lastSnapshots[i], snapshots[i]);
            }
            // This sends before lastSnapshots moves on, so results are written with the network
            // info of the cell they were collected in. The modules are reset before they see the
            // new state.
            if (changed) {
                sendData();
            }
            lastSnapshots = snapshots;
            for (PassiveModule module : modules) {
                module.start(location, snapshots);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        // Rescheduled even after an exception, so one failing tick does not end the loop.
        handler.postDelayed(this::measure, 1000);
    }

    public void saveData() {
        handler.post(this::sendData);
    }

    private void sendData() {
        try {
            JSONObject json = new JSONObject();
            if (lastSnapshots != null) {
                for (PState snapshot : lastSnapshots) {
                    snapshot.fillJson(json);
                }
            }
            boolean hasResults = false;
            for (PassiveModule module : modules) {
                if (module.hasResults()) {
                    module.putJsonResult(json, true, true);
                    hasResults = true;
                }
                // Every module is reset, with or without results, so each send covers only the
                // interval since the last one.
                module.reset();
            }
            SharedPreferences prefs = context.getSharedPreferences("bradania_sdk_passive", Context.MODE_PRIVATE);
            // The older pending payload goes first. If it fails again and the new one also fails,
            // the new one replaces it; only one is ever kept.
            String pending = prefs.getString("pending", null);
            if (pending != null && send(pending)) {
                pending = null;
            }
            if (hasResults) {
                json.put("uniqueID", uniqueId);
                json.put("customerTag", customerTag);
                json.put("customerID", customerId);
                json.put("LocationType", locationType);
                if (!send(json.toString())) {
                    pending = json.toString();
                }
            }
            // Writing null removes the key once everything is sent.
            prefs.edit().putString("pending", pending).apply();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private boolean send(String data) {
        // This is a byte budget for this instance's lifetime; quit discards it with the instance.
        // data.length() counts chars, not encoded bytes. For example, a limit of 5 allows 5 × 1024
        // × 1024 = 5,242,880.
        if (sentBytes + data.length() > PassiveWorker.maxSendLimitMB * 1024 * 1024) {
            EDebug.l("PassiveWorker2::send: maxSendLimitMB reached");
            return false;
        }
        if (!PassiveWorker.sendToLogPM(context, data)) {
            return false;
        }
        sentBytes += data.length();
        return true;
    }

    @Override
    public boolean quit() {
        // Clearing the singleton makes getInstance build a new thread, because a quit
        // HandlerThread cannot be started again.
        synchronized (PassiveWorker2.class) {
            if (instance == this) {
                instance = null;
            }
        }
        for (PassiveModule module : modules) {
            module.stop();
        }
        return super.quit();
    }
}
