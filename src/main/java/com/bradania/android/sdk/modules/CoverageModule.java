/*
 * Tallies, per SIM subscription, how often service was lost and how many processed states fell
 * into each service state. start copies the location and posts each PState batch to a lazily
 * created HandlerThread. There, under the module's lock, a CoverageStats entry per subscription id
 * is updated from the state's lServiceState. getJsonResult, hasData and reset take the same lock
 * on the caller's thread, and getJsonResult writes nonzero tallies into a per-subscription JSON
 * object. Nothing is reported until some tally is nonzero and a location has been seen.
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.util.CountryResolver;

import java.util.HashMap;

import org.json.JSONObject;

public class CoverageModule implements PassiveModule {

    private Location lastLocation = null;
    private Context context;
    private HandlerThread thread;
    /**
     * -1 means no session is open. The first processed batch stamps startTimestamp; getJsonResult
     * stamps finishTimestamp and clears both afterwards.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * Mutated on the handler thread in start, read and cleared from the caller's thread elsewhere,
     * each under the module's lock.
     */
    private HashMap<Integer, CoverageStats> statsBySim = new HashMap<>();

    public CoverageModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Returns at once on a null array. Otherwise the batch is applied later on the worker thread,
     * so results read right after may not include it; an exception stops the rest of the batch and
     * is only logged.
     */
    @Override
    public void start(final Location location, final PState... pStates) {
        if (pStates == null) {
            EDebug.l("@ CoverageModule::start(): pState == null");
            return;
        }

        if (location != null) {
            lastLocation = new Location(location);
        }

        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new HandlerThread("Coverage");
            thread.start();
        }

        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CoverageModule.this) {
                    try {
                        if (startTimestamp == -1) {
                            startTimestamp = System.currentTimeMillis();
                        }

                        for (PState state : pStates) {
                            // A missing or null entry gets a fresh CoverageStats, so each
                            // subscription id seen keeps one entry until reset.
                            if (!statsBySim.containsKey(state.subscriptionId) || statsBySim.get(state.subscriptionId) == null) {
                                statsBySim.put(state.subscriptionId, new CoverageStats());
                            }

                            CoverageStats coverageStats = statsBySim.get(state.subscriptionId);

                            int serviceState;

                            serviceState = state.lServiceState;
                            coverageStats.lastServiceState = serviceState;

                            // A state of Integer.MAX_VALUE is skipped and leaves
                            // previousServiceState untouched, so an unreported state between two
                            // out-of-service reports does not count as a new loss.
                            if (serviceState != Integer.MAX_VALUE) {
                                // Count each transition into the out-of-service state
                                if ((coverageStats.previousServiceState != serviceState) && (serviceState == ServiceState.STATE_OUT_OF_SERVICE)) {
                                    // previousServiceState starts at 0, which is
                                    // ServiceState.STATE_IN_SERVICE, so a first report of
                                    // out-of-service counts. Example: OUT, OUT, IN, OUT gives
                                    // outOfServiceCount 2 and outOfServiceTime 3.
                                    coverageStats.outOfServiceCount++;
                                }

                                // Each "Time" field counts processed states in that service state,
                                // not milliseconds; any other valid value only updates
                                // previousServiceState.
                                switch (serviceState) {
                                    case ServiceState.STATE_EMERGENCY_ONLY:
                                        coverageStats.emergencyOnlyTime++;
                                        break;
                                    case ServiceState.STATE_IN_SERVICE:
                                        coverageStats.inServiceTime++;
                                        break;
                                    case ServiceState.STATE_OUT_OF_SERVICE:
                                        coverageStats.outOfServiceTime++;
                                        break;
                                    case ServiceState.STATE_POWER_OFF:
                                        coverageStats.powerOffTime++;
                                        break;
                                    default:
                                        break;
                                }
                                coverageStats.previousServiceState = serviceState;
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    /**
     * When hasData is false, nothing is written and the timestamps stay. Otherwise each SIM's
     * "subId_<id>" object is reused or created, zero tallies are left out, and only the timestamps
     * are cleared afterwards.
     */
    @Override
    public synchronized void getJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        if (!hasData()) {
            EDebug.l("CoverageModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            for (Integer subId : statsBySim.keySet()) {
                CoverageStats coverageStats = statsBySim.get(subId);
                if (coverageStats == null) continue;

                if (!result.has("subId_" + subId)) {
                    result.put("subId_" + subId, new JSONObject());
                }

                // A non-object value under that key makes the cast throw; the catch logs it, and
                // later subscriptions are skipped.
                JSONObject subObj = (JSONObject) result.get("subId_" + subId);

                if (coverageStats.outOfServiceCount != 0)
                    subObj.put("out_of_serv_state_num", coverageStats.outOfServiceCount);

                if (coverageStats.outOfServiceTime != 0)
                    subObj.put("out_of_serv_state_tim", coverageStats.outOfServiceTime);

                if (coverageStats.inServiceTime != 0)
                    subObj.put("in_serv_state_tim", coverageStats.inServiceTime);

                if (coverageStats.emergencyOnlyTime != 0)
                    subObj.put("emerg_only_state_tim", coverageStats.emergencyOnlyTime);

                if (coverageStats.powerOffTime != 0)
                    subObj.put("power_off_state_tim", coverageStats.powerOffTime);

                if (includeTimestamps) {
                    subObj.put("StartTimestamp", startTimestamp);
                    subObj.put("FinishTimestamp", finishTimestamp);
                }

                if (includeLocation) subObj.put("Location", CountryResolver.locationToJson(lastLocation));
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Needs both a nonzero tally for some SIM and a recorded location.
     */
    @Override
    public synchronized boolean hasData() {
        for (Integer subId : statsBySim.keySet()) {
            ModuleResult moduleResult = statsBySim.get(subId);
            if (moduleResult != null && moduleResult.hasData()) {
                if (lastLocation != null) return true;
            }
        }

        return false;
    }

    @Override
    public String getName() {
        return "Coverage";
    }

    /**
     * quit discards posts not yet run; start makes a new thread once this one has terminated.
     */
    @Override
    public void stop() {
        if (thread != null)
            thread.quit();
    }

    /**
     * Clears all per-SIM tallies and the timestamps; lastLocation and the thread are kept.
     */
    @Override
    public synchronized void reset() {
        startTimestamp = -1;
        finishTimestamp = -1;
        statsBySim.clear();
    }

    /**
     * Per-SIM tallies, all starting at 0; previousServiceState holds the last valid state and
     * drives the transition count.
     */
    private class CoverageStats implements ModuleResult {
        int outOfServiceCount;
        int outOfServiceTime;
        int inServiceTime;
        int emergencyOnlyTime;
        int powerOffTime;
        int lastServiceState;
        int previousServiceState;

        @Override
        public boolean hasData() {
            return (outOfServiceCount + outOfServiceTime + inServiceTime + emergencyOnlyTime + powerOffTime) > 0;
        }
    }

}
