/*
 * Builds per-subscription voice-call statistics from sampled phone states: incoming and outgoing
 * call counts and durations, drops and bad-quality samples per radio generation (2G, 3G, LTE), LTE
 * camping and off-hook counts. Each start() call posts one batch of PState samples to a dedicated
 * handler thread. There, under the module's monitor, they update a CellStats and a
 * CallStateHistory for each subscription id. getJsonResult() and isValid() read the same CellStats
 * map under that monitor, and getJsonResult() writes the non-zero counters into a "subId_<id>"
 * object of the caller's JSON. reset() clears counters and timestamps, but the call histories sit
 * in a static map that survives resets and is shared by every instance.
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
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

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

/**
 * This class collects cellular voice stats such as call drops, mtc/mocs and bad MOS counters
 * Also it counts bad MOS when the network changes from 3G to GSM during the call
 */
public class VoiceTrafficAndQualityModule implements PassiveModule {

    /**
     * Application context, used to check whether logging is enabled and to broadcast the
     * out-of-service state.
     */
    private Context context;
    /**
     * Thread to process the states on
     */
    private HandlerThread callThread;
    /**
     * Call statistic for each subscription id
     */
    private HashMap<Integer, CellStats> cellStats = new HashMap<>();
    /**
     * Call state history for each subscription id
     */
    private static HashMap<Integer, CallStateHistory> callHistories = new HashMap<>();
    /**
     * Coordinates of the start collecting point
     */
    private Location location = null;
    /**
     * Collecting start timestamp
     */
    private volatile long startTimestamp = -1;
    /**
     * Collecting finish timestamp
     */
    private volatile long finishTimestamp = -1;

    /**
     * Keeps the application context rather than the one passed in, and starts from the same
     * cleared state that reset() produces.
     */
    public VoiceTrafficAndQualityModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Returns at once on a null array. Otherwise it makes sure a live handler thread exists,
     * copies the location and queues the batch, so the counters change asynchronously after this
     * method has returned.
     */
    @Override
    public void start(Location loc, final PState... pStates) {
        if (pStates == null) {
            EDebug.l("@ VoiceTrafficAndQualityModule::start(): pState == null");
            return;
        }
        // create handler thread
        if (callThread == null || callThread.getState() == Thread.State.TERMINATED) {
            // A thread that stop() has quit and that has finished is replaced, which lets start()
            // work again after stop().
            callThread = new HandlerThread("VoiceTrafficAndQuality");
            callThread.start();
        }
        // get location
        if (loc != null) {
            // Copied so later changes to the caller's Location do not move the recorded start
            // point; a null loc keeps the previously stored location.
            location = new Location(loc);
        }
        // create handler
        Handler handler = new Handler(callThread.getLooper());
        // process the states on the handler thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The whole batch runs while holding the module's monitor, so getJsonResult(),
                // isValid() and reset() never see a partly processed batch.
                synchronized (VoiceTrafficAndQualityModule.this) {
                    try {
                        // set start timestamp
                        if (startTimestamp == -1) {
                            // Set only by the first batch after reset() or getJsonResult(), since
                            // both put the value back to -1.
                            startTimestamp = System.currentTimeMillis();
                        }
                        // loop through all pStates
                        for (PState pState : pStates) {
                            // init cellular quality stats
                            if (!cellStats.containsKey(pState.subscriptionId) || cellStats.get(pState.subscriptionId) == null) {
                                // A key that maps to null is treated like a missing key and gets a
                                // fresh CellStats.
                                cellStats.put(pState.subscriptionId, new CellStats());
                            }
                            CellStats cell = cellStats.get(pState.subscriptionId);
                            // init call state history
                            if (!callHistories.containsKey(pState.subscriptionId) || callHistories.get(pState.subscriptionId) == null) {
                                // Histories live in a static map, so a subscription's pending call
                                // states carry over across reset() and across module instances.
                                callHistories.put(pState.subscriptionId, new CallStateHistory());
                            }
                            CallStateHistory history = callHistories.get(pState.subscriptionId);
                            // Every signal value returns to Integer.MAX_VALUE, the "unknown"
                            // marker, before each sample, so a metric absent from this sample is
                            // never judged by the previous sample's reading.
                            cell.lteRsrq = Integer.MAX_VALUE;
                            cell.lteRsrp = Integer.MAX_VALUE;
                            cell.wcdmaRscp = Integer.MAX_VALUE;
                            cell.gsmBer = Integer.MAX_VALUE;
                            cell.gsmRssi = Integer.MAX_VALUE;
                            // out of service flag
                            cell.outOfService = pState.lServiceState == ServiceState.STATE_OUT_OF_SERVICE;
                            // out of service, log an event if enabled
                            if (cell.outOfService && NetworkUtils.isLoggingEnabled(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("state", "PM_OOS");
                                NetworkUtils.broadcastState(context, bundle);
                            }
                            // get signal info
                            PCellInfo cellInfo = pState.tServingCellInfo;
                            // Only non-null readings from the serving cell info overwrite a value;
                            // metrics it lacks stay unknown.
                            if (cellInfo != null) {
                                if (cellInfo.getGsmRssi() != null) {
                                    cell.gsmRssi = cellInfo.getGsmRssi();
                                }
                                if (cellInfo.getGsmBer() != null) {
                                    cell.gsmBer = cellInfo.getGsmBer();
                                }
                                if (cellInfo.getWcdmaRscp() != null) {
                                    cell.wcdmaRscp = cellInfo.getWcdmaRscp();
                                }
                                if (cellInfo.getLteRsrp() != null) {
                                    cell.lteRsrp = cellInfo.getLteRsrp();
                                }
                                if (cellInfo.getLteRsrq() != null) {
                                    cell.lteRsrq = cellInfo.getLteRsrq();
                                }
                            } else {
                                // Without serving cell info the raw fields are copied as they are,
                                // so a raw value of Integer.MAX_VALUE still means unknown.
                                cell.gsmRssi = pState.lGSM_RSSI_RAW;
                                cell.gsmBer = pState.lGSM_BER_RAW;
                                cell.wcdmaRscp = pState.lWCDMA_RSCP_RAW;
                                cell.lteRsrp = pState.lLTE_RSRP_RAW;
                                cell.lteRsrq = pState.lLTE_RSRQ_RAW;

                                // A GSM bit error rate of 99 is Android's "unknown" value. Without
                                // this mapping it would pass the "> 4" poor-signal test below.
                                if(cell.gsmBer == 99){
                                    cell.gsmBer = Integer.MAX_VALUE;
                                }
                            }
                            // Read call, network info
                            int networkType = pState.tNetworkType;
                            int callState = pState.tCallState;
                            // Falls back to lCallState only when tCallState is the unknown marker.
                            if (callState == Integer.MAX_VALUE) {
                                callState = pState.lCallState;
                            }
                            // A sample lacking either network type or call state skips all call
                            // statistics, although its signal values and outOfService flag have
                            // already been stored.
                            if (networkType != Integer.MAX_VALUE && callState != Integer.MAX_VALUE) {
                                // an offhook state of another subscription is treated as idle
                                Integer defaultSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                                // Example: with default subscription 1, a sample for subscription
                                // 2 that reports OFFHOOK is processed as IDLE, so it adds no
                                // off-hook count or duration there. A null default id leaves the
                                // state unchanged.
                                if (defaultSubId != null && defaultSubId.intValue() != pState.subscriptionId && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    callState = TelephonyManager.CALL_STATE_IDLE;
                                }
                                // get network type, if set
                                if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                                    // UNKNOWN never overwrites the stored type, so
                                    // cell.networkType holds the last known type, which the checks
                                    // below use as a fallback generation.
                                    cell.networkType = networkType;
                                }
                                // increment off hook counter
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    // Counts off-hook samples, not calls.
                                    cell.offhookCount++;
                                }
                                //we are in call
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
                                    // gsmDropTime marks a suspected drop, recorded when the phone
                                    // went idle shortly after poor signal. A new ringing or
                                    // off-hook sample within 30 s confirms it, for example ringing
                                    // 12 s later gives 12000 < 30000. Setting the field back to
                                    // Integer.MAX_VALUE makes now minus it far above 30000 with
                                    // epoch milliseconds, so each suspect counts once.
                                    if (System.currentTimeMillis() - cell.gsmDropTime < 30e3) {
                                        cell.gsmDropCount++;
                                        cell.gsmDropTime = Integer.MAX_VALUE;
                                    }
                                    if (System.currentTimeMillis() - cell.threeGDropTime < 30e3) {
                                        cell.threeGDropCount++;
                                        cell.threeGDropTime = Integer.MAX_VALUE;
                                    }
                                    if (System.currentTimeMillis() - cell.lteDropTime < 30e3) {
                                        cell.lteDropCount++;
                                        cell.lteDropTime = Integer.MAX_VALUE;
                                    }
                                }
                                // check GSM rssi and ber to identify poor signal during the call
                                boolean gsmPoorNow = ((cell.gsmRssi != Integer.MAX_VALUE && cell.gsmRssi < -95) || (cell.gsmBer != Integer.MAX_VALUE && cell.gsmBer > 4));
                                if (gsmPoorNow && NetworkUtils.is2G(networkType) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    // gsmPoorStart is stamped only when the previous handled
                                    // sample was already poor, so one isolated poor sample sets
                                    // the flag but not the time.
                                    if (cell.gsmPoor) {
                                        cell.gsmPoorStart = System.currentTimeMillis();
                                    }
                                    cell.gsmPoor = true;
                                } else {
                                    // Any sample that is not poor, not 2G or not off hook clears
                                    // the flag but leaves gsmPoorStart as it was.
                                    cell.gsmPoor = false;
                                }
                                // out of service during the call
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && cell.outOfService) {
                                    // Being out of service in a call stamps the GSM poor time when
                                    // the current or last known type is 2G, so going idle within 5
                                    // s afterwards becomes a suspected drop.
                                    if (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(cell.networkType)) {
                                        cell.gsmPoorStart = System.currentTimeMillis();
                                    }
                                }
                                // do the steps above for 3g network
                                boolean threeGPoorNow = (cell.wcdmaRscp != Integer.MAX_VALUE && cell.wcdmaRscp < -99);
                                // 3G quality is judged only by RSCP, poor below -99 when known.
                                if (threeGPoorNow && NetworkUtils.is3G(networkType) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    if (cell.threeGPoor) {
                                        cell.threeGPoorStart = System.currentTimeMillis();
                                    }
                                    cell.threeGPoor = true;
                                } else {
                                    cell.threeGPoor = false;
                                }
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && cell.outOfService) {
                                    if (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(cell.networkType)) {
                                        cell.threeGPoorStart = System.currentTimeMillis();
                                    }
                                }
                                // do the steps above for lte network
                                boolean ltePoorNow = ((cell.lteRsrp != Integer.MAX_VALUE && cell.lteRsrp < -113) || (cell.lteRsrq != Integer.MAX_VALUE && cell.lteRsrq < -18));
                                // LTE counts as poor when a known RSRP is below -113 or a known
                                // RSRQ is below -18.
                                if (ltePoorNow && NetworkUtils.is4G(networkType) && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    if (cell.ltePoor) {
                                        cell.ltePoorStart = System.currentTimeMillis();
                                    }
                                    cell.ltePoor = true;
                                } else {
                                    cell.ltePoor = false;
                                }
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && cell.outOfService) {
                                    if (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(cell.networkType)) {
                                        cell.ltePoorStart = System.currentTimeMillis();
                                    }
                                }
                                // check if dropped while out of service
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && cell.outOfService) {
                                    // callStart is the start of the current out-of-service stretch
                                    // during a call; Integer.MAX_VALUE means no stretch is
                                    // running.
                                    if (cell.callStart == Integer.MAX_VALUE) {
                                        cell.callStart = System.currentTimeMillis();
                                    }
                                    // After at least 4 s out of service while off hook, one drop
                                    // is counted for the first generation that matches, tested 2G,
                                    // then 3G, then LTE, using the current or last known type. The
                                    // timer is then rearmed. Example: out-of-service samples at t,
                                    // t+2 s and t+4 s count one drop on the third sample, and a
                                    // sample at t+6 s starts a new stretch.
                                    if (System.currentTimeMillis() - cell.callStart >= 4e3) {
                                        if (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(cell.networkType)) {
                                            cell.gsmDropCount++;
                                        } else if (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(cell.networkType)) {
                                            cell.threeGDropCount++;
                                        } else if (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(cell.networkType)) {
                                            cell.lteDropCount++;
                                        }
                                        cell.callStart = Integer.MAX_VALUE;
                                    }
                                } else {
                                    // Any sample that is not both off hook and out of service
                                    // clears the timer, so the 4 s must be unbroken.
                                    cell.callStart = Integer.MAX_VALUE;
                                }
                                // out of service shortly after the last call ended
                                if (callState == TelephonyManager.CALL_STATE_IDLE && cell.outOfService && cell.lastCallEnd != Integer.MAX_VALUE) {
                                    // Example: a counted call ends at t, and an idle
                                    // out-of-service sample arrives at t+7 s. Since 7000 <= 10000,
                                    // one drop is counted, and clearing lastCallEnd stops the same
                                    // call from counting again.
                                    if (System.currentTimeMillis() - cell.lastCallEnd <= 10e3) {//10 seconds
                                        if (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(cell.networkType)) {
                                            cell.gsmDropCount++;
                                        } else if (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(cell.networkType)) {
                                            cell.threeGDropCount++;
                                        } else if (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(cell.networkType)) {
                                            cell.lteDropCount++;
                                        }
                                        cell.lastCallEnd = Integer.MAX_VALUE;
                                    }
                                }
                                // check if dropped after network went poor
                                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                                    // remember the time of the possible drop
                                    if (System.currentTimeMillis() - cell.gsmPoorStart <= 5e3) {
                                        // Going idle within 5 s of the last poor-signal stamp
                                        // records a suspected drop for the 30 s check above.
                                        // Resetting the stamp to -1 makes the difference huge, so
                                        // the next idle sample does not record it again.
                                        cell.gsmDropTime = System.currentTimeMillis();
                                        cell.gsmPoorStart = -1;
                                    }
                                    if (System.currentTimeMillis() - cell.threeGPoorStart <= 5e3) {
                                        cell.threeGDropTime = System.currentTimeMillis();
                                        cell.threeGPoorStart = -1;
                                    }
                                    if (System.currentTimeMillis() - cell.ltePoorStart <= 5e3) {
                                        cell.lteDropTime = System.currentTimeMillis();
                                        cell.ltePoorStart = -1;
                                    }
                                } // check if signal went poor during the call
                                // poorSignalStreak counts consecutive off-hook samples with poor
                                // signal on any generation or out of service; any other sample
                                // sets it to zero.
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && (gsmPoorNow || threeGPoorNow || ltePoorNow || cell.outOfService)) {
                                    // increment the streak for bad mos
                                    cell.poorSignalStreak++;
                                } else {
                                    cell.poorSignalStreak = 0; // not in a call with poor signal, reset the streak
                                }
                                // network changed from 3G to GSM during the call
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && NetworkUtils.is2G(networkType) && NetworkUtils.is3G(cell.lastNetworkType)) {
                                    // lastNetworkType is the previous handled sample's type, so a
                                    // 3G-to-2G change while off hook adds one 3G bad MOS on the
                                    // sample where the change appears.
                                    cell.threeGBadMosCount++;
                                }
                                // count bad mos after a streak of poor signal
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && (cell.poorSignalStreak >= 3 || cell.outOfService)) {
                                    // Applies from the third consecutive poor off-hook sample, or
                                    // at once when out of service. Each generation that is poor
                                    // now, or that matches the type while out of service, adds
                                    // one, so one sample can raise several counters. Example:
                                    // streak 3 with RSSI -100 on 2G adds one GSM bad MOS.
                                    if (gsmPoorNow || (cell.outOfService && (NetworkUtils.is2G(networkType) || NetworkUtils.is2G(cell.networkType)))) {
                                        cell.gsmBadMosCount++;
                                    }
                                    if (threeGPoorNow || (cell.outOfService && (NetworkUtils.is3G(networkType) || NetworkUtils.is3G(cell.networkType)))) {
                                        cell.threeGBadMosCount++;
                                    }
                                    if (ltePoorNow || (cell.outOfService && (NetworkUtils.is4G(networkType) || NetworkUtils.is4G(cell.networkType)))) {
                                        cell.lteBadMosCount++;
                                    }
                                }
                                // Counts samples on NETWORK_TYPE_LTE only, not other types that
                                // is4G() may accept.
                                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                                    cell.lteCampedCount++;
                                }
                                // check if the incoming call
                                if (history.lastCallState == TelephonyManager.CALL_STATE_RINGING && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    history.incomingCallPending = true;
                                }
                                // at any offhook state, count the call duration
                                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    // Durations are counted in off-hook samples, credited to MTC
                                    // once the call is marked incoming and to MOC otherwise.
                                    if (history.incomingCallPending) {
                                        cell.mtcDuration++;
                                    } else {
                                        cell.mocDuration++;
                                    }
                                }
                                // deal with history
                                if (history.lastCallState != callState) { // save last call state
                                    history.lastCallState = callState;
                                    if (history.lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                                        // a call ended, ringing before offhook means an incoming call
                                        if (!history.callStates.isEmpty() && history.callStates.pop() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                            if (!history.callStates.isEmpty() && history.callStates.pop() == TelephonyManager.CALL_STATE_RINGING) {
                                                cell.mtcCount++;
                                            } else {
                                                cell.mocCount++;
                                            }
                                            // Read by the 10 s out-of-service drop check above.
                                            cell.lastCallEnd = System.currentTimeMillis();
                                        }
                                        // reset the history
                                        history.incomingCallPending = false;
                                        // The stack is emptied at every idle, whether a call was
                                        // counted or not, so each call starts with a clean
                                        // history.
                                        history.callStates.clear();
                                    } else {
                                        // remember the state
                                        history.callStates.push(history.lastCallState);
                                    }
                                }
                                // set last network
                                cell.lastNetworkType = networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN ? networkType : cell.networkType;

                            }
                        }
                    } catch (Exception e) {
                        // An exception abandons the rest of the batch, including any remaining
                        // pStates, and is only logged. Updates already made by earlier samples
                        // stay.
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    /**
     * Per-subscription counters and signal state, written on the handler thread and read under the
     * module's lock.
     */
    private class CellStats implements ModuleResult {

        /**
         * Counters start at zero and are only ever incremented; zero values are left out of the
         * JSON.
         */
        int mtcCount, mocCount, mtcDuration, mocDuration, volteAvailableCount, lteCampedCount, gsmDropCount, threeGDropCount,
                lteDropCount, gsmBadMosCount, threeGBadMosCount, lteBadMosCount, offhookCount;
        /**
         * Signal fields use Integer.MAX_VALUE for "unknown" and are rewritten for every sample.
         */
        volatile boolean outOfService = false;
        volatile int lteRsrp = Integer.MAX_VALUE;
        volatile int lteRsrq = Integer.MAX_VALUE;
        volatile int gsmBer = Integer.MAX_VALUE;
        volatile int gsmRssi = Integer.MAX_VALUE;
        volatile int wcdmaRscp = Integer.MAX_VALUE;
        int poorSignalStreak = 0;
        /**
         * A poor-signal start of -1 means nothing is stamped.
         */
        long gsmPoorStart = -1, threeGPoorStart = -1, ltePoorStart = -1;
        boolean gsmPoor = false, threeGPoor = false, ltePoor = false;
        /**
         * Integer.MAX_VALUE means no suspected drop is pending, and callStart and lastCallEnd use
         * the same marker.
         */
        long gsmDropTime = Integer.MAX_VALUE, threeGDropTime = Integer.MAX_VALUE, lteDropTime = Integer.MAX_VALUE;
        long callStart = Integer.MAX_VALUE;
        long lastCallEnd = Integer.MAX_VALUE;
        /**
         * networkType keeps the last known non-UNKNOWN type, while lastNetworkType is the type of
         * the previous handled sample.
         */
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN, lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        @Override
        public boolean hasData() {
            // All counters are non-negative, so a positive sum means at least one counter is
            // non-zero.
            return mtcCount + mocCount + mtcDuration + mocDuration + volteAvailableCount
                    + lteCampedCount + gsmDropCount + threeGDropCount + lteDropCount
                    + gsmBadMosCount + threeGBadMosCount + lteBadMosCount + offhookCount > 0;
        }

    }

    /***
     * Call state history of a subscription
     */
    private class CallStateHistory {

        /**
         * Stack of the last states
         */
        private Stack<Integer> callStates = new Stack<>();
        /**
         * Incoming call flag
         */
        private boolean incomingCallPending = false;
        /**
         * Last call state
         */
        private int lastCallState = -1;

    }

    /**
     * Returns without touching result or the timestamps when isValid() fails. Counters are not
     * cleared here, so repeated calls report cumulative values until reset(), while the timestamps
     * go back to -1 so the next batch begins a new period.
     */
    @Override
    public synchronized void getJsonResult(JSONObject result, boolean includeLocations, boolean includeTimestamps) {
        EDebug.l("VoiceTrafficAndQualityModule::getJsonResult()");
        if (!isValid()) {
            EDebug.l("VoiceTrafficAndQualityModule::getJsonResult: INVALID result");
            return;
        }
        // set finish timestamp
        finishTimestamp = System.currentTimeMillis();
        // An exception stops writing the remaining subscriptions, but the timestamps are still
        // reset afterwards.
        try {
            // loop through all subscription ids
            for (Integer subId : cellStats.keySet()) {
                // get cell stats
                CellStats cell = cellStats.get(subId);
                // Subscriptions mapped to null are skipped rather than written as empty objects.
                if (cell == null) {
                    continue;
                }
                // create json object for sub id if it is not present
                if (!result.has("subId_" + subId)) {
                    // An object already under this key is reused, so these fields are added to
                    // whatever it holds.
                    result.put("subId_" + subId, new JSONObject());
                }
                // get json call stats
                JSONObject voiceStats = (JSONObject) result.get("subId_" + subId);
                // write call statistic into JSONObject for the sub id
                if (cell.mtcCount != 0) {
                    // Zero counters are omitted, so a missing key means zero.
                    voiceStats.put("MTC_Num", cell.mtcCount);
                }
                if (cell.mocCount != 0) {
                    voiceStats.put("MOC_Num", cell.mocCount);
                }
                if (cell.mtcDuration != 0) {
                    voiceStats.put("MTC_Dur", cell.mtcDuration);
                }
                if (cell.mocDuration != 0) {
                    voiceStats.put("MOC_Dur", cell.mocDuration);
                }
                if (cell.volteAvailableCount != 0) {
                    voiceStats.put("Volte_ava", cell.volteAvailableCount);
                }
                if (cell.lteCampedCount != 0) {
                    voiceStats.put("Camped_lte_tot", cell.lteCampedCount);
                }
                if (cell.gsmDropCount != 0) {
                    voiceStats.put("CDr_Num_gsm", cell.gsmDropCount);
                }
                if (cell.threeGDropCount != 0) {
                    voiceStats.put("CDr_Num_3g", cell.threeGDropCount);
                }
                if (cell.lteDropCount != 0) {
                    voiceStats.put("CDr_Num_lte", cell.lteDropCount);
                }
                if (cell.gsmBadMosCount != 0) {
                    voiceStats.put("BadMos_Num_gsm", cell.gsmBadMosCount);
                }
                if (cell.threeGBadMosCount != 0) {
                    voiceStats.put("BadMos_Num_3g", cell.threeGBadMosCount);
                }
                if (cell.lteBadMosCount != 0) {
                    voiceStats.put("BadMos_Num_Lte", cell.lteBadMosCount);
                }
                if (cell.offhookCount != 0) {
                    voiceStats.put("OffhookCounter", cell.offhookCount);
                }
                // write timestamps if required
                if (includeTimestamps) {
                    // Every subscription's object gets the same start and finish timestamps and
                    // the same location.
                    voiceStats.put("StartTimestamp", startTimestamp);
                    voiceStats.put("FinishTimestamp", finishTimestamp);
                }
                // write locations if required
                if (includeLocations) {
                    voiceStats.put("Location", CountryResolver.locationToJson(location));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Cleared even after a partial write.
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * The first subscription with data decides the result, returning true only if a location is
     * stored; so the module is valid exactly when some subscription has data and a location
     * exists.
     */
    @Override
    public synchronized boolean isValid() {
        // for each sub id
        for (Integer subId : cellStats.keySet()) {
            ModuleResult cell = cellStats.get(subId);
            // has data and location
            if (cell != null && cell.hasData()) {
                if (location != null) {
                    return true;
                } else {
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public String getName() {
        // Fixed module name.
        return "VoiceTrafficAndQuality";
    }

    @Override
    public void stop() {
        // Quitting the looper drops batches still queued and unprocessed. Collected counters stay
        // until reset().
        if (callThread != null) {
            callThread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        startTimestamp = -1;
        finishTimestamp = -1;
        cellStats.clear();
    }

}
