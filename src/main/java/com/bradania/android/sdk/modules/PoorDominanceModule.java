/*
 * Builds, per subscription, a histogram of how many close same-channel, same-technology neighbours
 * the serving cell had in each snapshot, and reports it as JSON. start() copies the location and
 * posts the work to a HandlerThread that is created on demand. On that thread, under the instance
 * monitor, each snapshot's cell list goes through countStrongerNeighbors(), which adds one to the
 * bucket for that snapshot's neighbour count. putJsonResult(), hasResults() and reset() use the
 * same monitor. A report is written only when some histogram is non-empty and a location has been
 * seen. The histograms carry over between reports until reset().
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.CountryResolver;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PoorDominanceModule implements PassiveModule {
    private Context context;
    /**
     * Per-subscription histogram. Each key is a neighbour count of 1 or more, and its value is how
     * many snapshots had that count.
     */
    private HashMap<Integer, SparseCounts> countsBySubscription;
    private volatile long finishTimestamp;
    /**
     * hasResults() requires this to be set, so nothing is reported until start() has received a
     * non-null location.
     */
    private Location lastLocation;
    private HandlerThread thread;
    private volatile long startTimestamp;

    private class SparseCounts implements ModuleResult {
        SparseIntArray cellCounts;

        SparseCounts() {
            this.cellCounts = new SparseIntArray();
        }

        @Override
        public boolean hasData() {
            // Only non-zero counts are ever inserted, so any bucket counts as data.
            return this.cellCounts.size() > 0;
        }
    }

    public PoorDominanceModule(Context context) {
        this.lastLocation = null;
        this.startTimestamp = -1;
        this.finishTimestamp = -1;
        this.countsBySubscription = new HashMap();
        this.context = context.getApplicationContext();
        reset();
    }

    // Counts neighbour cells on the serving cell's channel and technology whose signal is
    // above the serving signal minus 5, and increments the bucket for that count
    public static void countStrongerNeighbors(List<CellInfo> cellInfoList, SparseIntArray histogram) {
        PCellInfo servingCellInfo = PCellInfo.getServingCellInfo(cellInfoList);
        int closeNeighborCount = 0;
        List<PCellInfo> neighborCellInfoList = PCellInfo.getNeighborCellInfoList(cellInfoList);
        if (neighborCellInfoList != null && servingCellInfo != null) {
            // The signal is the first one present among GSM RSSI, WCDMA RSCP, LTE RSRP and NR
            // SS-RSRP. MAX_VALUE marks a serving cell with none of them.
            int servingSignal = servingCellInfo.getGsmRssi() != null ? servingCellInfo.getGsmRssi().intValue() : servingCellInfo.getWcdmaRscp() != null ? servingCellInfo.getWcdmaRscp().intValue() : servingCellInfo.getLteRsrp() != null ? servingCellInfo.getLteRsrp().intValue() : servingCellInfo.getNrSsRsrp() != null ? servingCellInfo.getNrSsRsrp().intValue() : Integer.MAX_VALUE;
            String type = servingCellInfo.getType();
            int channelNumber = servingCellInfo.getChannelNumber();
            // Without both a serving signal and a channel number, the histogram is left untouched.
            if (servingSignal != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE) {
                // Example: a serving signal of -90 gives a threshold of -95. A neighbour at -93
                // counts, but one at -95 does not, because the comparison below is strict.
                servingSignal -= 5;
                for (PCellInfo pCellInfo : neighborCellInfoList) {
                    // A neighbour with no signal gets Integer.MIN_VALUE, which cannot be greater
                    // than any threshold, so it is never counted.
                    int neighborSignal = pCellInfo.getGsmRssi() != null ? pCellInfo.getGsmRssi().intValue() : pCellInfo.getWcdmaRscp() != null ? pCellInfo.getWcdmaRscp().intValue() : pCellInfo.getLteRsrp() != null ? pCellInfo.getLteRsrp().intValue() : pCellInfo.getNrSsRsrp() != null ? pCellInfo.getNrSsRsrp().intValue() : Integer.MIN_VALUE;
                    CharSequence neighborType = pCellInfo.getType();
                    int neighborChannelNumber = pCellInfo.getChannelNumber();
                    // The technology is compared by text content. A stronger neighbour on another
                    // channel or technology is ignored.
                    if (neighborSignal > servingSignal && neighborChannelNumber == channelNumber && type.contentEquals(neighborType)) {
                        closeNeighborCount++;
                    }
                }
                // A snapshot with no close neighbour is not recorded, so bucket 0 never appears.
                // Two qualifying neighbours add one to bucket 2.
                if (closeNeighborCount != 0) {
                    // The default of -1 marks a missing bucket, which then starts at 1. An
                    // existing bucket is incremented.
                    if (histogram.get(closeNeighborCount, -1) == -1) {
                        histogram.put(closeNeighborCount, 1);
                    } else {
                        histogram.put(closeNeighborCount, histogram.get(closeNeighborCount) + 1);
                    }
                }
            }
        }
    }

    @Override
    public void start(Location location, PState... pStates) {
        if (pStates == null) {
            EDebug.l("@ PoorDominanceModule::start(): pState == null");
            return;
        }
        // A thread that ended after stop() is replaced, so start() never posts to a terminated
        // looper.
        if (this.thread == null || this.thread.getState() == Thread.State.TERMINATED) {
            this.thread = new HandlerThread("PoorDominance");
            this.thread.start();
        }
        if (location != null) {
            this.lastLocation = new Location(location);
        }
        // Processing happens later on the handler thread; the caller returns immediately.
        new Handler(this.thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PoorDominanceModule.this) {
                    try {
                        if (PoorDominanceModule.this.startTimestamp == -1) {
                            PoorDominanceModule.this.startTimestamp = System.currentTimeMillis();
                        }
                        for (PState pState : pStates) {
                            // Also replaces an entry that exists but maps to null.
                            if (!(PoorDominanceModule.this.countsBySubscription.containsKey(Integer.valueOf(pState.subscriptionId)) && PoorDominanceModule.this.countsBySubscription.get(Integer.valueOf(pState.subscriptionId)) != null)) {
                                PoorDominanceModule.this.countsBySubscription.put(Integer.valueOf(pState.subscriptionId), new SparseCounts());
                            }
                            SparseCounts sparseCounts = PoorDominanceModule.this.countsBySubscription.get(Integer.valueOf(pState.subscriptionId));
                            List<CellInfo> list = pState.tCellInfoList;
                            // A null or empty cell list is logged and skipped. The subscription
                            // still keeps its empty histogram entry, which hasData() reports as
                            // having no data.
                            if (list == null || list.isEmpty()) {
                                EDebug.l("@ PoorDominanceModule:: cellInfoList.isEmpty()");
                            } else {
                                // Updates the subscription's SparseIntArray in place.
                                PoorDominanceModule.countStrongerNeighbors(list, sparseCounts.cellCounts);
                            }
                        }
                    } catch (Exception e) {
                        // An exception abandons the rest of the batch. Buckets already incremented
                        // stay.
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void putJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        EDebug.l("PoorDominanceModule::getJsonResult()");
        // Both a non-empty histogram and a known location are required. Otherwise nothing is
        // written and the timestamps are kept.
        if (hasResults()) {
            this.finishTimestamp = System.currentTimeMillis();
            try {
                for (Integer subscriptionId : this.countsBySubscription.keySet()) {
                    SparseCounts sparseCounts = this.countsBySubscription.get(subscriptionId);
                    if (sparseCounts != null) {
                        if (!result.has("subId_" + subscriptionId)) {
                            result.put("subId_" + subscriptionId, new JSONObject());
                        }
                        JSONObject subObject = (JSONObject) result.get("subId_" + subscriptionId);
                        // An empty histogram is left out, but timestamps and location are still
                        // added when requested.
                        if (sparseCounts.cellCounts.size() > 0) {
                            subObject.put("PoorDominance", NetworkUtils.sparseArrayToJson(sparseCounts.cellCounts));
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
            // Timestamps restart for the next report. The histograms are kept until reset().
            this.startTimestamp = -1;
            this.finishTimestamp = -1;
            return;
        }
        EDebug.l("PoorDominanceModule::getJsonResult: INVALID result");
    }

    @Override
    public synchronized boolean hasResults() {
        for (Integer subscriptionId : this.countsBySubscription.keySet()) {
            SparseCounts sparseCounts = this.countsBySubscription.get(subscriptionId);
            if (sparseCounts == null || !sparseCounts.hasData()) {
                continue;
            }
            // The location check does not depend on the subscription, so the loop ends at the
            // first subscription with data either way.
            if (this.lastLocation != null) {
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public String getName() {
        return "PoorDominance";
    }

    @Override
    public void stop() {
        // Only the looper stops. Histograms and location are kept.
        if (this.thread != null) {
            this.thread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        this.startTimestamp = -1;
        this.finishTimestamp = -1;
        // lastLocation is not cleared here.
        this.countsBySubscription.clear();
    }
}
