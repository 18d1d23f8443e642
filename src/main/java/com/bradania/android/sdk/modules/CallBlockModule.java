/*
 * Counts, per SIM subscription, off-hook call states seen soon after an idle state while service
 * had recently been lost or the serving cell's signal had repeatedly been weak, split into GSM,
 * 3G, LTE and NR counters. start copies the location, then posts each batch of PState snapshots to
 * a lazily created HandlerThread. There, under the module's lock, a CallStats entry per
 * subscription id is updated: last out-of-service and idle times, weak-signal timestamps pruned to
 * a sliding window, and the counters. getJsonResult writes nonzero counters into a
 * per-subscription JSON object and closes the session timestamps. Nothing is reported until some
 * counter is nonzero and a location has been seen.
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CallBlockModule implements PassiveModule {

    /**
     * A serving-cell reading strictly below its threshold records one weak-signal sample for that
     * technology; for LTE and NR, either of the two readings being below is enough.
     */
    private final int gsmRssiThreshold = -101;
    private final int wcdmaRscpThreshold = -110;
    private final int lteRsrpThreshold = -114;
    private final int lteRsrqThreshold = -17;
    private final int nrRsrpThreshold = -114;
    private final int nrRsrqThreshold = -17;
    /**
     * Used twice: as the maximum age of a weak-signal sample, and as how recent the last
     * out-of-service report must be for an off-hook state to count.
     */
    private final int windowMillis = 6_000;
    /**
     * An off-hook state counts only if the last idle state for that SIM was at most this long ago.
     */
    private final int callWindowMillis = 3_000;
    /**
     * With 2, a single weak reading inside the window is not enough to count as weak signal.
     */
    private final int minSampleCount = 2;
    /**
     * Copy of the most recent non-null location given to start; it is written on the caller's
     * thread, and hasData requires it before anything is reported.
     */
    private Location lastLocation = null;
    private Context context;
    /**
     * Worker for start's posts; it is created on first use and again once a previous one has
     * terminated.
     */
    private HandlerThread callThread;
    /**
     * -1 means no session is open. The first batch processed after reset or getJsonResult stamps
     * startTimestamp; getJsonResult stamps finishTimestamp and then clears both.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * Mutated only on the handler thread inside start; getJsonResult, hasData and reset read or
     * clear it from the caller's thread. Both sides hold the module's lock.
     */
    private HashMap<Integer, CallStats> statsBySim = new HashMap<>();

    /**
     * Keeps the application context and starts from empty stats and closed timestamps.
     */
    public CallBlockModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Keeps in each of the four lists only timestamps at most windowMillis old, replacing each
     * list with a new one. With 6000, a sample taken 6000 ms ago stays and one taken 6001 ms ago
     * is dropped. The clock is read again for every element.
     */
    private void pruneOldSamples(CallStats callStats) {
        List<Long> newValues = new ArrayList<>();

        for (long timeMillis : callStats.gsmSamples) {
            if ((System.currentTimeMillis() - timeMillis) <= windowMillis) {
                newValues.add(timeMillis);
            }
        }
        callStats.gsmSamples = new ArrayList<>(newValues);
        // Emptied so the next technology starts from nothing; the copy just stored is a separate
        // list and is unaffected.
        newValues.clear();

        for (long timeMillis : callStats.wcdmaSamples) {
            if ((System.currentTimeMillis() - timeMillis) <= windowMillis) {
                newValues.add(timeMillis);
            }
        }
        callStats.wcdmaSamples = new ArrayList<>(newValues);
        newValues.clear();

        for (long timeMillis : callStats.lteSamples) {
            if ((System.currentTimeMillis() - timeMillis) <= windowMillis) {
                newValues.add(timeMillis);
            }
        }
        callStats.lteSamples = new ArrayList<>(newValues);
        newValues.clear();

        for (long timeMillis : callStats.nrSamples) {
            if ((System.currentTimeMillis() - timeMillis) <= windowMillis) {
                newValues.add(timeMillis);
            }
        }
        callStats.nrSamples = new ArrayList<>(newValues);
    }

    /**
     * Answers whether the named technology's list holds at least minSampleCount timestamps; any
     * other name gives false. It does not prune, so it sees the lists as of the last pruning.
     */
    private boolean hasEnoughSamples(String checkForType, CallStats callStats) {
        if (checkForType.contentEquals("Gsm")) {
            return callStats.gsmSamples.size() >= minSampleCount;
        } else if (checkForType.contentEquals("Wcdma")) {
            return callStats.wcdmaSamples.size() >= minSampleCount;
        } else if (checkForType.contentEquals("Lte")) {
            return callStats.lteSamples.size() >= minSampleCount;
        } else if (checkForType.contentEquals("Nr")) {
            return callStats.nrSamples.size() >= minSampleCount;
        }
        return false;
    }

    /**
     * Returns at once on a null array without starting the worker. Otherwise the batch is applied
     * later on the worker thread, so a getJsonResult call made right after may not include it. An
     * empty array still stamps startTimestamp.
     */
    @Override
    public void start(final Location location, final PState... pStates) {
        if (pStates == null) {
            EDebug.l("@ CallBlock::start(): pState == null");
            return;
        }

        // After stop, the quit thread ends in TERMINATED and is replaced here.
        if (callThread == null || callThread.getState() == Thread.State.TERMINATED) {
            callThread = new HandlerThread("CallBlock");
            callThread.start();
        }

        if (location != null) {
            lastLocation = new Location(location);
        }

        Handler handler = new Handler(callThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CallBlockModule.this) {
                    // An exception stops the rest of this batch and is only logged.
                    try {
                        if (startTimestamp == -1) {
                            startTimestamp = System.currentTimeMillis();
                        }

                        for (PState state : pStates) {
                            // A missing or null entry gets a fresh CallStats, so each subscription
                            // id seen keeps one entry across batches until reset.
                            if (!statsBySim.containsKey(state.subscriptionId) || statsBySim.get(state.subscriptionId) == null) {
                                statsBySim.put(state.subscriptionId, new CallStats());
                            }

                            CallStats callStats = statsBySim.get(state.subscriptionId);

                            boolean outOfService = state.lServiceState == ServiceState.STATE_OUT_OF_SERVICE;
                            // The t-prefixed call and data states win unless they equal
                            // Integer.MAX_VALUE, in which case the l-prefixed values are used.
                            int callState = state.tCallState != Integer.MAX_VALUE ? state.tCallState : state.lCallState;
                            int dataState = state.tDataState != Integer.MAX_VALUE ? state.tDataState : state.lDataConnection;
                            int networkType = state.tNetworkType;
                            // Needed before weak-signal evidence can count on 3G, 4G and 5G; GSM
                            // counts weak signal without it.
                            boolean disconnectedOrSuspended = dataState == TelephonyManager.DATA_DISCONNECTED || dataState == TelephonyManager.DATA_SUSPENDED;
                            PCellInfo serving = state.tServingCellInfo;

                            Integer defaultSubscriptionId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();

                            // On a subscription other than the default, off-hook is treated as
                            // idle, so such a SIM never counts a call and keeps refreshing
                            // lastIdleTime. When the default id is null, as before API 24, nothing
                            // is remapped.
                            if (defaultSubscriptionId != null && defaultSubscriptionId != state.subscriptionId && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                callState = TelephonyManager.CALL_STATE_IDLE;
                            }

                            if (outOfService) {
                                // Only the latest out-of-service moment is kept per SIM.
                                callStats.lastOutOfServiceTime = System.currentTimeMillis();
                            }

                            if (serving != null) {
                                // At most one sample per pass, for the serving cell's own
                                // technology, and only when the reading is present. Example: LTE
                                // with RSRP -110 and RSRQ -18 records a sample, since -18 < -17
                                // even though -110 is not below -114.
                                if (serving.getType().contentEquals("Gsm") && serving.getGsmRssi() != null && serving.getGsmRssi() < gsmRssiThreshold) {
                                    callStats.gsmSamples.add(System.currentTimeMillis());
                                } else if (serving.getType().contentEquals("Wcdma") && serving.getWcdmaRscp() != null && serving.getWcdmaRscp() < wcdmaRscpThreshold) {
                                    callStats.wcdmaSamples.add(System.currentTimeMillis());
                                } else if (serving.getType().contentEquals("Lte") && ((serving.getLteRsrp() != null && serving.getLteRsrp() < lteRsrpThreshold) || (serving.getLteRsrq() != null && serving.getLteRsrq() < lteRsrqThreshold))) {
                                    callStats.lteSamples.add(System.currentTimeMillis());
                                } else if (serving.getType().contentEquals("Nr") && ((serving.getNrSsRsrp() != null && serving.getNrSsRsrp() < nrRsrpThreshold) || (serving.getNrSsRsrq() != null && serving.getNrSsRsrq() < nrRsrqThreshold))) {
                                    callStats.nrSamples.add(System.currentTimeMillis());
                                }

                                // Pruning runs only when a serving cell is present; on passes
                                // without one, the lists keep their older timestamps.
                                pruneOldSamples(callStats);
                            }

                            if (callState == TelephonyManager.CALL_STATE_IDLE) {
                                // This also fires for off-hook states remapped to idle above.
                                callStats.lastIdleTime = System.currentTimeMillis();
                            }

                            // An off-hook call shortly after idle counts as blocked when service was recently lost or the signal stayed weak
                            if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                // lastIdleTime starts at -1, so an off-hook state before any idle
                                // one is far outside the window and never counts. Example: idle at
                                // t=10000 and off-hook at t=12500 differ by 2500 ms and qualify;
                                // at t=13500 they do not. Each qualifying pass adds one.
                                if ((System.currentTimeMillis() - callStats.lastIdleTime) <= callWindowMillis) {
                                    // The four technology checks are separate ifs. Each first
                                    // tests whether service was lost within windowMillis; with
                                    // lastOutOfServiceTime still -1, that test fails until an
                                    // out-of-service report arrives.
                                    if (NetworkUtils.is2G(networkType)) {
                                        if (((System.currentTimeMillis() - callStats.lastOutOfServiceTime) <= windowMillis) || (hasEnoughSamples("Gsm", callStats))) {
                                            callStats.gsmCount++;
                                        }
                                    }
                                    if (NetworkUtils.is3G(networkType)) {
                                        // For 3G and later, weak signal counts only together with
                                        // a disconnected or suspended data connection.
                                        if (((System.currentTimeMillis() - callStats.lastOutOfServiceTime) <= windowMillis) || (hasEnoughSamples("Wcdma", callStats) && disconnectedOrSuspended))
                                            callStats.wcdmaCount++;
                                    }
                                    if (NetworkUtils.is4G(networkType)) {
                                        if (((System.currentTimeMillis() - callStats.lastOutOfServiceTime) <= windowMillis) || (hasEnoughSamples("Lte", callStats) && disconnectedOrSuspended))
                                            callStats.lteCount++;
                                    }
                                    if (NetworkUtils.is5G(networkType)) {
                                        if (((System.currentTimeMillis() - callStats.lastOutOfServiceTime) <= windowMillis) || (hasEnoughSamples("Nr", callStats) && disconnectedOrSuspended))
                                            callStats.nrCount++;
                                    }
                                }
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
     * When hasData is false, nothing is written and the timestamps stay as they were. Otherwise
     * each subscription gets a "subId_<id>" object, reused if result already holds one so existing
     * keys remain, and zero counters are left out. Only the timestamps are cleared afterwards; the
     * counters keep growing until reset.
     */
    @Override
    public synchronized void getJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        EDebug.l("CallBlock::getJsonResult()");
        if (!hasData()) {
            EDebug.l("CallBlock::getJsonResult: INVALID result");
            return;
        }
        finishTimestamp = System.currentTimeMillis();

        try {
            for (Integer subId : statsBySim.keySet()) {
                CallStats callStats = statsBySim.get(subId);
                if (callStats == null) continue;

                if (!result.has("subId_" + subId)) {
                    result.put("subId_" + subId, new JSONObject());
                }

                // If the existing value is not a JSONObject, the cast throws; the catch logs it,
                // and later subscriptions are not written.
                JSONObject subObj = (JSONObject) result.get("subId_" + subId);

                if (callStats.gsmCount != 0) subObj.put("CallBlockGSM", callStats.gsmCount);
                if (callStats.wcdmaCount != 0) subObj.put("CallBlock3G", callStats.wcdmaCount);
                if (callStats.lteCount != 0) subObj.put("CallBlockLTE", callStats.lteCount);
                if (callStats.nrCount != 0) subObj.put("CallBlockNR", callStats.nrCount);

                if (includeTimestamps) {
                    subObj.put("StartTimestamp", startTimestamp);
                    subObj.put("FinishTimestamp", finishTimestamp);
                }

                // lastLocation is non-null here because hasData requires it.
                if (includeLocation) subObj.put("Location", CountryResolver.locationToJson(lastLocation));
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Counters alone are not enough: without a recorded location this returns false and
     * getJsonResult reports nothing.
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
        return "CallBlock";
    }

    /**
     * quit discards posts not yet run; start replaces the thread once it has terminated.
     */
    @Override
    public void stop() {
        if (callThread != null)
            callThread.quit();
    }

    /**
     * Clears every per-SIM entry and closes the session; lastLocation and the worker thread are
     * kept.
     */
    @Override
    public synchronized void reset() {
        statsBySim.clear();
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Per-SIM state. The counters are the result; the sample lists feed the weak-signal test; both
     * last-times start at -1, which fails every recency test.
     */
    private class CallStats implements ModuleResult {
        int gsmCount;
        int wcdmaCount;
        int lteCount;
        int nrCount;

        List<Long> gsmSamples = new ArrayList<>();
        List<Long> wcdmaSamples = new ArrayList<>();
        List<Long> lteSamples = new ArrayList<>();
        List<Long> nrSamples = new ArrayList<>();

        long lastOutOfServiceTime = -1;

        public long lastIdleTime = -1;

        @Override
        public boolean hasData() {
            // True when any of the four counters is positive.
            return gsmCount + wcdmaCount + lteCount + nrCount > 0;
        }
    }

}
