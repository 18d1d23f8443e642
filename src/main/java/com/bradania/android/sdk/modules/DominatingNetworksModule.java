/*
 * Tallies, per subscription, how many passive state samples fell on each network technology in
 * each idle, voice, data or voice-and-data state, and writes the non-zero tallies to JSON. start()
 * copies the location and posts each batch of PState samples to a lazily created HandlerThread,
 * where the counting runs under the object's monitor. getJsonResult(), hasValidResult() and
 * reset() are synchronized on the same monitor, so none of them sees a half-counted batch. Counts
 * accumulate across batches and across result reads until reset() clears the map, while
 * getJsonResult() only resets the timestamps. A result is offered only once some subscription has
 * a non-zero count and a location has been recorded.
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
import com.bradania.android.sdk.util.NetworkUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Counts samples of the serving network type (GSM, 3G, HSPA, HSPA+, LTE, 5G, Wi-Fi)
 * per idle/voice/data state for each subscription.
 */

public class DominatingNetworksModule implements PassiveModule {

    /**
     * Application context taken in the constructor; the worker thread reads it for each Wi-Fi
     * check.
     */
    private Context context;
    /**
     * Copy of the most recent non-null location passed to start(); it stays null until one
     * arrives, and while it is null hasValidResult() reports no result.
     */
    private Location lastLocation = null;
    /**
     * Time the first batch after a reset or a result read was counted; -1 means no batch has been
     * counted since then. Written on the worker thread and read by getJsonResult().
     */
    private volatile long startTimestamp = -1;
    /**
     * Set when a result is written and set back to -1 right after, so it only holds a real time
     * during getJsonResult().
     */
    private volatile long finishTimestamp = -1;

    /**
     * Counters keyed by subscription id. An entry is created on the first sample for that id and
     * removed only by reset(). It is a plain HashMap, so every access goes through the object's
     * monitor.
     */
    private HashMap<Integer,NetworkCounters> countersBySubscription = new HashMap<>();

    /**
     * Looper thread that runs the counting; created on the first start() and created again once
     * the old one has terminated.
     */
    private HandlerThread workerThread;

    /**
     * Calls reset() so the timestamps start at -1 and the map starts empty.
     */
    public DominatingNetworksModule(Context context)
    {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public void start(Location location, final PState... states) {

        // A null varargs array ends the call before any thread is created or location stored. An
        // empty array still posts a task, which only sets the start time.
        if(states == null){
            EDebug.l("@ DominatingNetworksModule::start(): pState == null");
            return;
        }

        // The thread is reused while it is alive; a thread quit by stop() is replaced only once
        // its state reads TERMINATED.
        if(workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("DominatingNetworks");
            workerThread.start();
        }

        if(location != null) {
            // Copied so that later changes to the caller's Location do not alter the stored one; a
            // null location keeps the previous one.
            lastLocation = new Location(location);
        }

        // Each call builds a new Handler on the same looper and posts one task, so batches are
        // counted in the order start() was called.
        new Handler(workerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Locks the module object, the same monitor the synchronized methods use, so a
                // whole batch is counted before a result read or reset can run.
                synchronized (DominatingNetworksModule.this) {

                    if(startTimestamp == -1)
                        startTimestamp = System.currentTimeMillis();

                    try {
                        for (PState pState : states) {

                            // Creates counters for a new subscription id, and also replaces a null
                            // value stored under an existing key.
                            if (!countersBySubscription.containsKey(pState.subscriptionId) ||
                                    countersBySubscription.get(pState.subscriptionId) == null)
                                countersBySubscription.put(pState.subscriptionId, new NetworkCounters());

                            NetworkCounters c = countersBySubscription.get(pState.subscriptionId);

                            int tNetworkType = pState.tNetworkType;
                            // Integer.MAX_VALUE marks a field as unset, so the call state and the
                            // data state fall back to the second field of the sample. For example,
                            // tCallState MAX_VALUE with lCallState 0 gives 0, and the sample is
                            // counted as idle.
                            int tCallState = pState.tCallState != Integer.MAX_VALUE ?
                                    pState.tCallState : pState.lCallState;
                            int tDataState = pState.tDataState != Integer.MAX_VALUE ?
                                    pState.tDataState : pState.lDataConnection;

                            // Looked up once per sample; when no default subscription id is known,
                            // the override below is skipped.
                            Integer defaultSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                            if(defaultSubId != null && defaultSubId.intValue() != pState.subscriptionId && tCallState == 2){
                                // A subscription other than the default one reporting call state 2 is counted as idle.
                                tCallState = 0;
                            }

                            // A sample is dropped when any of the three values is still unset
                            // after the fallbacks, so it adds to no counter, the Wi-Fi ones
                            // included.
                            if (tDataState == Integer.MAX_VALUE ||
                                    tNetworkType == Integer.MAX_VALUE ||
                                    tCallState == Integer.MAX_VALUE)
                                continue;

                            // Within each technology group the four tests split on call state 0 or
                            // not and on data state 2 or not, so exactly one of them matches.
                            // Values 16, 1 and 2 share the gsm counters. For example, network type
                            // 1 with call state 0 and data state 2 adds one to gsmDataCount. A
                            // network type outside every group adds nothing to the cellular
                            // counters.
                            if ((tNetworkType == 16 || tNetworkType == 1 || tNetworkType == 2) &&
                                    tCallState == 0 && tDataState != 2)
                                c.gsmIdleCount++;
                            if ((tNetworkType == 16 || tNetworkType == 1 || tNetworkType == 2) &&
                                    tCallState != 0 && tDataState != 2)
                                c.gsmVoiceCount++;
                            if ((tNetworkType == 16 || tNetworkType == 1 || tNetworkType == 2) &&
                                    tCallState == 0 && tDataState == 2)
                                c.gsmDataCount++;
                            if ((tNetworkType == 16 || tNetworkType == 1 || tNetworkType == 2) &&
                                    tCallState != 0 && tDataState == 2)
                                c.gsmVoiceAndDataCount++;

                            // Network type 3 alone feeds the threeG counters.
                            if (tNetworkType == 3 && tCallState == 0 && tDataState != 2)
                                c.threeGIdleCount++;
                            if (tNetworkType == 3 && tCallState != 0 && tDataState != 2)
                                c.threeGVoiceCount++;
                            if (tNetworkType == 3 && tCallState == 0 && tDataState == 2)
                                c.threeGDataCount++;
                            if (tNetworkType == 3 && tCallState != 0 && tDataState == 2)
                                c.threeGVoiceAndDataCount++;

                            // 5G membership is decided by NetworkUtils.is5G rather than by a fixed
                            // value.
                            if (NetworkUtils.is5G(tNetworkType) && tCallState == 0 && tDataState != 2)
                                c.fiveGIdleCount++;
                            if (NetworkUtils.is5G(tNetworkType) && tCallState != 0 && tDataState != 2)
                                c.fiveGVoiceCount++;
                            if (NetworkUtils.is5G(tNetworkType) && tCallState == 0 && tDataState == 2)
                                c.fiveGDataCount++;
                            if (NetworkUtils.is5G(tNetworkType) && tCallState != 0 && tDataState == 2)
                                c.fiveGVoiceAndDataCount++;

                            // Values 8, 9 and 10 share the hspa counters, while 15 below has its
                            // own hspap counters.
                            if ((tNetworkType == 8 || tNetworkType == 9 || tNetworkType == 10) &&
                                    tCallState == 0 && tDataState != 2)
                                c.hspaIdleCount++;
                            if ((tNetworkType == 8 || tNetworkType == 9 || tNetworkType == 10) &&
                                    tCallState != 0 && tDataState != 2)
                                c.hspaVoiceCount++;
                            if ((tNetworkType == 8 || tNetworkType == 9 || tNetworkType == 10) &&
                                    tCallState == 0 && tDataState == 2)
                                c.hspaDataCount++;
                            if ((tNetworkType == 8 || tNetworkType == 9 || tNetworkType == 10) &&
                                    tCallState != 0 && tDataState == 2)
                                c.hspaVoiceAndDataCount++;

                            if (tNetworkType == 15 && tCallState == 0 && tDataState != 2)
                                c.hspapIdleCount++;
                            if (tNetworkType == 15 && tCallState != 0 && tDataState != 2)
                                c.hspapVoiceCount++;
                            if (tNetworkType == 15 && tCallState == 0 && tDataState == 2)
                                c.hspapDataCount++;
                            if (tNetworkType == 15 && tCallState != 0 && tDataState == 2)
                                c.hspapVoiceAndDataCount++;

                            // Network type 13 feeds the lte counters. For example, type 13 with
                            // call state 1 and data state 0 adds one to lteVoiceCount.
                            if (tNetworkType == 13 && tCallState == 0 && tDataState != 2)
                                c.lteIdleCount++;
                            if (tNetworkType == 13 && tCallState != 0 && tDataState != 2)
                                c.lteVoiceCount++;
                            if (tNetworkType == 13 && tCallState == 0 && tDataState == 2)
                                c.lteDataCount++;
                            if (tNetworkType == 13 && tCallState != 0 && tDataState == 2)
                                c.lteVoiceAndDataCount++;

                            // The Wi-Fi counts follow the device's Wi-Fi connection at counting
                            // time, not the sample's network type, so one sample can add to both a
                            // cellular counter and a Wi-Fi counter. A sample with a non-zero call
                            // state adds to no Wi-Fi counter.
                            if (NetworkUtils.isWifiConnected(context) && tCallState == 0 && tDataState != 2)
                                c.wifiIdleCount++;
                            if (NetworkUtils.isWifiConnected(context) && tCallState == 0 && tDataState == 2)
                                c.wifiDataCount++;
                        }
                    } catch (Exception e) {
                        // An exception stops the rest of the batch; counts already added by
                        // earlier samples in it are kept.
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    /**
     * Writes one object per subscription under the key subId_<id> into outObj. Nothing is written
     * unless hasValidResult() holds. The counters are left in place, so a later read without
     * reset() reports running totals; only the timestamps go back to -1.
     */
    @Override
    public synchronized void getJsonResult(JSONObject outObj, boolean appendLocation,  boolean appendTimestamps)
    {
        EDebug.l("DominatingNetworksModule::getJsonResult()");
        if(!hasValidResult()){
            EDebug.l("DominatingNetworksModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();

        try {
            for (Integer subscriptionId : countersBySubscription.keySet()) {
                NetworkCounters subscriptionCounters = countersBySubscription.get(subscriptionId);
                // Skips null entries, the same way hasValidResult() does.
                if(subscriptionCounters == null)
                    continue;

                String key = "subId_" + subscriptionId;

                // An object already under the key is reused, so fields written there by other code
                // are kept and only fields with the same names are overwritten.
                if(!outObj.has(key))
                    outObj.put(key, new JSONObject());

                JSONObject subscriptionResultObj = (JSONObject) outObj.get(key);

                // Zero counts are left out of the output entirely instead of being written as 0.
                if(subscriptionCounters.gsmIdleCount != 0)
                    subscriptionResultObj.put("access_netw_gsm_idle", subscriptionCounters.gsmIdleCount);
                if(subscriptionCounters.gsmVoiceCount != 0)
                    subscriptionResultObj.put("access_netw_gsm_voice", subscriptionCounters.gsmVoiceCount);
                if(subscriptionCounters.gsmDataCount != 0)
                    subscriptionResultObj.put("access_netw_gsm_data", subscriptionCounters.gsmDataCount);
                if(subscriptionCounters.threeGIdleCount != 0)
                    subscriptionResultObj.put("access_netw_3g_idle", subscriptionCounters.threeGIdleCount);
                if(subscriptionCounters.threeGVoiceCount != 0)
                    subscriptionResultObj.put("access_netw_3g_voice", subscriptionCounters.threeGVoiceCount);
                if(subscriptionCounters.threeGDataCount != 0)
                    subscriptionResultObj.put("access_netw_3g_data", subscriptionCounters.threeGDataCount);
                if(subscriptionCounters.hspaIdleCount != 0)
                    subscriptionResultObj.put("access_netw_hspa_idle", subscriptionCounters.hspaIdleCount);
                if(subscriptionCounters.hspaVoiceCount != 0)
                    subscriptionResultObj.put("access_netw_hspa_voice", subscriptionCounters.hspaVoiceCount);
                if(subscriptionCounters.hspaDataCount != 0)
                    subscriptionResultObj.put("access_netw_hspa_data", subscriptionCounters.hspaDataCount);
                if(subscriptionCounters.hspapIdleCount != 0)
                    subscriptionResultObj.put("access_netw_hspap_idle", subscriptionCounters.hspapIdleCount);
                if(subscriptionCounters.hspapVoiceCount != 0)
                    subscriptionResultObj.put("access_netw_hspap_voice", subscriptionCounters.hspapVoiceCount);
                if(subscriptionCounters.hspapDataCount != 0)
                    subscriptionResultObj.put("access_netw_hspap_data", subscriptionCounters.hspapDataCount);
                if(subscriptionCounters.lteIdleCount != 0)
                    subscriptionResultObj.put("access_netw_lte_idle", subscriptionCounters.lteIdleCount);
                if(subscriptionCounters.lteVoiceCount != 0)
                    subscriptionResultObj.put("access_netw_lte_voice", subscriptionCounters.lteVoiceCount);
                if(subscriptionCounters.lteDataCount != 0)
                    subscriptionResultObj.put("access_netw_lte_data", subscriptionCounters.lteDataCount);
                if(subscriptionCounters.wifiIdleCount != 0)
                    subscriptionResultObj.put("access_netw_wifi_idle", subscriptionCounters.wifiIdleCount);
                if(subscriptionCounters.wifiDataCount != 0)
                    subscriptionResultObj.put("access_netw_wifi_data", subscriptionCounters.wifiDataCount);
                if(subscriptionCounters.fiveGIdleCount != 0)
                    subscriptionResultObj.put("access_netw_5g_idle", subscriptionCounters.fiveGIdleCount);
                if(subscriptionCounters.fiveGVoiceCount != 0)
                    subscriptionResultObj.put("access_netw_5g_voice", subscriptionCounters.fiveGVoiceCount);
                if(subscriptionCounters.fiveGDataCount != 0)
                    subscriptionResultObj.put("access_netw_5g_data", subscriptionCounters.fiveGDataCount);
                if(subscriptionCounters.lteVoiceAndDataCount != 0)
                    subscriptionResultObj.put("access_netw_lte_voice_and_data", subscriptionCounters.lteVoiceAndDataCount);
                if(subscriptionCounters.hspapVoiceAndDataCount != 0)
                    subscriptionResultObj.put("access_netw_hspap_voice_and_data", subscriptionCounters.hspapVoiceAndDataCount);
                if(subscriptionCounters.hspaVoiceAndDataCount != 0)
                    subscriptionResultObj.put("access_netw_hspa_voice_and_data", subscriptionCounters.hspaVoiceAndDataCount);
                if(subscriptionCounters.fiveGVoiceAndDataCount != 0)
                    subscriptionResultObj.put("access_netw_5g_voice_and_data", subscriptionCounters.fiveGVoiceAndDataCount);
                if(subscriptionCounters.threeGVoiceAndDataCount != 0)
                    subscriptionResultObj.put("access_netw_3g_voice_and_data", subscriptionCounters.threeGVoiceAndDataCount);
                if(subscriptionCounters.gsmVoiceAndDataCount != 0)
                    subscriptionResultObj.put("access_netw_gsm_voice_and_data", subscriptionCounters.gsmVoiceAndDataCount);

                // Start is the time of the first counted batch, and finish is the moment of this
                // read.
                if(appendTimestamps){
                    subscriptionResultObj.put("StartTimestamp", startTimestamp);
                    subscriptionResultObj.put("FinishTimestamp", finishTimestamp);
                }

                if(appendLocation){
                    // lastLocation is non-null here, because hasValidResult() returned true under
                    // the same lock and start() only ever stores non-null copies.
                    subscriptionResultObj.put("Location", CountryResolver.locationToJson(lastLocation));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Runs after the catch as well, so a failed write still starts a new time window with the
        // next batch.
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Stops at the first subscription in map order with a non-zero count, and the answer then
     * depends only on whether a location is stored. For example, a first subscription with all
     * counters at zero and a second with lteIdleCount 3 give true when a location is stored, and
     * false when none is.
     */
    @Override
    public synchronized boolean hasValidResult() {
        boolean hasData = false;
        for(Integer subscriptionId: countersBySubscription.keySet()){
            NetworkCounters subscriptionCounters = countersBySubscription.get(subscriptionId);
            if(subscriptionCounters == null)
                continue;

            if(!subscriptionCounters.hasData())
                continue;
            else
                hasData = true;

            if(lastLocation == null){
                hasData = false;
            }
            break;
        }

        return hasData;
    }

    @Override
    public String getName(){
        return "DominatingNetworks";
    }

    /**
     * Quits the looper, so queued tasks that have not run are dropped; the next start() replaces
     * the thread once it has terminated.
     */
    @Override
    public void stop() {
        if(workerThread != null)
            workerThread.quit();
    }

    /**
     * Clears all counters and timestamps; lastLocation and the worker thread are kept.
     */
    @Override
    public synchronized void reset(){
        startTimestamp = -1;
        finishTimestamp = -1;
        // The map is cleared from the calling thread, under the lock the worker thread holds while
        // writing to it.
        countersBySubscription.clear();
    }

    /**
     * Tally of samples for one subscription: six technologies with four call and data states each,
     * plus two Wi-Fi states. All fields start at zero and are changed only under the module's
     * lock.
     */
    private class NetworkCounters implements ModuleResult {

        int gsmIdleCount;
        int gsmVoiceCount;
        int gsmDataCount;
        int gsmVoiceAndDataCount;

        int threeGIdleCount;
        int threeGVoiceCount;
        int threeGDataCount;
        int threeGVoiceAndDataCount;

        int fiveGIdleCount;
        int fiveGVoiceCount;
        int fiveGDataCount;
        int fiveGVoiceAndDataCount;

        int hspaIdleCount;
        int hspaVoiceCount;
        int hspaDataCount;
        int hspaVoiceAndDataCount;

        int hspapIdleCount;
        int hspapVoiceCount;
        int hspapDataCount;
        int hspapVoiceAndDataCount;

        int lteIdleCount;
        int lteVoiceCount;
        int lteDataCount;
        int lteVoiceAndDataCount;

        int wifiIdleCount;
        int wifiDataCount;

        @Override
        public boolean hasData() {
            // True when the 26 counters add up to more than zero.
            return gsmIdleCount +
                    gsmVoiceCount +
                    gsmDataCount +
                    gsmVoiceAndDataCount +
                    threeGIdleCount +
                    threeGVoiceCount +
                    threeGDataCount +
                    threeGVoiceAndDataCount +
                    hspaIdleCount +
                    hspaVoiceCount +
                    hspaDataCount +
                    hspaVoiceAndDataCount +
                    hspapIdleCount +
                    hspapVoiceCount +
                    hspapDataCount +
                    hspapVoiceAndDataCount +
                    lteIdleCount +
                    lteVoiceCount +
                    lteDataCount +
                    lteVoiceAndDataCount +
                    fiveGIdleCount +
                    fiveGVoiceCount +
                    fiveGDataCount +
                    fiveGVoiceAndDataCount +
                    wifiDataCount +
                    wifiIdleCount
                    > 0;
        }
    }
}
