/*
 * Tallies, per subscription, how many phone-state snapshots fell into each of four call/data
 * combinations, and writes the tallies as JSON. start() copies the location and posts the
 * classification to a HandlerThread that is created on demand. The classification runs under the
 * instance monitor, and putJsonResult(), hasResults() and reset() take the same monitor, so counts
 * are not read while a batch is being added. The start timestamp is set by the first batch after a
 * report or reset, and the finish timestamp is set when a report is written; both then go back to
 * -1. The counts themselves carry over from one report to the next until reset() clears the map.
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.CountryResolver;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneStateModule implements PassiveModule {
    private Context context;
    /**
     * Keyed by the snapshot's subscription id. An entry is created the first time an id is seen
     * and is removed only by reset().
     */
    private HashMap<Integer, PhoneStateCounts> countsBySubscription;
    /**
     * Copy of the most recent non-null location given to start(). It survives reset() and goes
     * into every subscription's JSON when location is requested.
     */
    private Location lastLocation;
    private HandlerThread thread;
    /**
     * A value of -1 means no batch has been processed since the last report or reset.
     */
    private volatile long startTimestamp;
    private volatile long finishTimestamp;

    /**
     * Each snapshot adds to at most one of these four counters, and only when both a call state
     * and a data state are known.
     */
    private class PhoneStateCounts implements ModuleResult {
        int idleCount;
        int callCount;
        int sessionCount;
        int callAndSessionCount;

        PhoneStateCounts() {
        }

        @Override
        public boolean hasData() {
            // hasResults() uses this to decide whether a report is written at all.
            return (this.idleCount + this.callCount) + this.sessionCount + this.callAndSessionCount > 0;
        }
    }

    public PhoneStateModule(Context context) {
        this.lastLocation = null;
        this.countsBySubscription = new HashMap();
        this.startTimestamp = -1;
        this.finishTimestamp = -1;
        this.context = context.getApplicationContext();
        // Leaves the freshly built module exactly as reset() does: an empty map and both
        // timestamps at -1.
        reset();
    }

    @Override
    public void start(Location location, PState... pStates) {
        // Varargs are null only when a null array is passed explicitly. An empty array passes this
        // check and adds nothing.
        if (pStates == null) {
            EDebug.l("@ PhoneState::start(): pState == null");
            return;
        }
        // After stop() the thread quits and ends TERMINATED, so a later start() builds a new
        // thread instead of reusing the dead one.
        if (this.thread == null || this.thread.getState() == Thread.State.TERMINATED) {
            this.thread = new HandlerThread("PhoneState");
            this.thread.start();
        }
        if (location != null) {
            // The location is copied on the caller's thread, so later changes to the caller's
            // object do not alter what is reported.
            this.lastLocation = new Location(location);
        }
        // The work is posted, so the caller returns at once. The pStates array is read later, on
        // the handler thread.
        new Handler(this.thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PhoneStateModule.this) {
                    try {
                        if (PhoneStateModule.this.startTimestamp == -1) {
                            PhoneStateModule.this.startTimestamp = System.currentTimeMillis();
                        }
                        for (PState pState : pStates) {
                            // Also replaces an entry that exists but maps to null.
                            if (!(PhoneStateModule.this.countsBySubscription.containsKey(Integer.valueOf(pState.subscriptionId)) && PhoneStateModule.this.countsBySubscription.get(Integer.valueOf(pState.subscriptionId)) != null)) {
                                PhoneStateModule.this.countsBySubscription.put(Integer.valueOf(pState.subscriptionId), new PhoneStateCounts());
                            }
                            PhoneStateCounts phoneStateCounts = PhoneStateModule.this.countsBySubscription.get(Integer.valueOf(pState.subscriptionId));
                            int callState = pState.tCallState;
                            // Integer.MAX_VALUE is treated as "no value": the t-prefixed field is
                            // preferred and the l-prefixed field is the fallback. The data state
                            // below follows the same rule.
                            if (callState == Integer.MAX_VALUE) {
                                callState = pState.lCallState;
                            }
                            int dataState = pState.tDataState;
                            if (dataState == Integer.MAX_VALUE) {
                                dataState = pState.lDataConnection;
                            }
                            Integer defaultSubscriptionId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                            // A call state of 2 on a subscription other than the default one is counted as idle
                            if (!(defaultSubscriptionId == null || defaultSubscriptionId.intValue() == pState.subscriptionId || callState != 2)) {
                                callState = 0;
                            }
                            // A snapshot whose call or data state is still MAX_VALUE after the
                            // fallbacks is skipped, and every counter stays as it was.
                            if (!(callState == Integer.MAX_VALUE || dataState == Integer.MAX_VALUE)) {
                                // Both states collapse to flags: any non-zero call state means
                                // "call", and only a data state of 2 means "session". Example:
                                // call 1 with data 2 adds to callAndSessionCount, and call 0 with
                                // data 3 adds to idleCount. The four tests that follow are
                                // mutually exclusive.
                                callState = callState != 0 ? 1 : 0;
                                dataState = dataState == 2 ? 1 : 0;
                                if (callState == 0 && dataState == 0) {
                                    phoneStateCounts.idleCount++;
                                }
                                if (callState != 0 && dataState == 0) {
                                    phoneStateCounts.callCount++;
                                }
                                if (callState == 0 && dataState != 0) {
                                    phoneStateCounts.sessionCount++;
                                }
                                if (callState != 0 && dataState != 0) {
                                    phoneStateCounts.callAndSessionCount++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends the rest of the batch. Counts already added for
                        // earlier snapshots in the batch stay.
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void putJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        EDebug.l("PhoneState::getJsonResult()");
        // When no subscription has a non-zero counter, nothing is written and the timestamps are
        // left untouched.
        if (hasResults()) {
            this.finishTimestamp = System.currentTimeMillis();
            try {
                // Every subscription with an entry gets a "subId_<id>" object. One whose counters
                // are all zero then holds only the timestamps and location, when those are
                // requested.
                for (Integer subscriptionId : this.countsBySubscription.keySet()) {
                    PhoneStateCounts phoneStateCounts = this.countsBySubscription.get(subscriptionId);
                    if (phoneStateCounts != null) {
                        // The other modules here write into the same "subId_<id>" keys, so an
                        // existing object is extended rather than replaced.
                        if (!result.has("subId_" + subscriptionId)) {
                            result.put("subId_" + subscriptionId, new JSONObject());
                        }
                        JSONObject subObject = (JSONObject) result.get("subId_" + subscriptionId);
                        // Counters that are zero are left out of the JSON.
                        if (phoneStateCounts.idleCount != 0) {
                            subObject.put("state_idle", phoneStateCounts.idleCount);
                        }
                        if (phoneStateCounts.callCount != 0) {
                            subObject.put("state_call", phoneStateCounts.callCount);
                        }
                        if (phoneStateCounts.sessionCount != 0) {
                            subObject.put("state_session", phoneStateCounts.sessionCount);
                        }
                        if (phoneStateCounts.callAndSessionCount != 0) {
                            subObject.put("state_call_and_session", phoneStateCounts.callAndSessionCount);
                        }
                        if (includeTimestamps) {
                            subObject.put("StartTimestamp", this.startTimestamp);
                            subObject.put("FinishTimestamp", this.finishTimestamp);
                        }
                        if (includeLocation) {
                            subObject.put("Location", CountryResolver.locationToJson(this.lastLocation));
                        }
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            // Only the timestamps restart. The counters keep accumulating into the next report
            // until reset() is called.
            this.startTimestamp = -1;
            this.finishTimestamp = -1;
            return;
        }
        EDebug.l("PhoneState::getJsonResult: INVALID result");
    }

    @Override
    public synchronized boolean hasResults() {
        // Returns at the first subscription with data. Entries that map to null are skipped.
        for (Integer subscriptionId : this.countsBySubscription.keySet()) {
            PhoneStateCounts phoneStateCounts = this.countsBySubscription.get(subscriptionId);
            if (phoneStateCounts != null && phoneStateCounts.hasData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "PhoneState";
    }

    @Override
    public void stop() {
        // Only the looper stops. Counts, location and timestamps are kept.
        if (this.thread != null) {
            this.thread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        // lastLocation is not cleared here.
        this.countsBySubscription.clear();
        this.startTimestamp = -1;
        this.finishTimestamp = -1;
    }
}
