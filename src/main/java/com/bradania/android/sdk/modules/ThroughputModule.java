/*
 * Gathers throughput statistics from one chosen snapshot per batch and reports them as JSON,
 * grouped by connection label. Each start() posts a job to a HandlerThread that is created on
 * demand. Under the instance monitor, that job drives the shared SpeedSampleCollector: it takes a
 * sample, adds the current download and upload speeds to per-connection speed histograms,
 * optionally adds the individually polled samples to detailed histograms, and appends the
 * collector's sample arrays. The label is the chosen snapshot's active connection, with
 * "_NOACTIVE" appended when no active test is running. putJsonResult() writes everything under the
 * most recent subscription's key and resets the collector. Only reset() clears the accumulated
 * maps.
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.config.SpeedSampleCollector;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.util.CountryResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThroughputModule implements PassiveModule {
    private Context context;
    /**
     * Maps each connection label to a histogram of whole-number download speed against the number
     * of times that speed was seen.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlCountsByConnection;
    /**
     * Same shape as dlCountsByConnection, but filled from individually polled samples, and only
     * while detailed results are enabled.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlDetailedByConnection;
    /**
     * Maps each connection label to every value taken from the collector's download sample array,
     * appended batch after batch in order.
     */
    private HashMap<String, List<Double>> dlSampleArrays;
    private volatile long finishTimestamp;
    private Location lastLocation;
    private HashMap<String, HashMap<Integer, Integer>> ulCountsByConnection;
    private HashMap<String, HashMap<Integer, Integer>> ulDetailedByConnection;
    private HashMap<String, List<Double>> ulSampleArrays;
    private HandlerThread thread;
    private volatile long startTimestamp;
    /**
     * These point at whichever per-connection map was last used. The data itself lives in the
     * *ByConnection maps.
     */
    private HashMap<Integer, Integer> currentDlCounts;
    private HashMap<Integer, Integer> currentUlCounts;
    private HashMap<Integer, Integer> currentDlDetailed;
    private HashMap<Integer, Integer> currentUlDetailed;
    /**
     * Read from SettingsStore while it is still null, then kept.
     */
    private Config config;
    private SpeedSampleCollector sampleCollector;
    /**
     * Keeps its last value when the config, its settings or its passive section is missing.
     */
    private boolean sendDetailResults = true;
    /**
     * Subscription of the most recently processed batch. Every report goes under this one key,
     * whichever subscriptions earlier batches used.
     */
    private int subscriptionId = 0;


    public ThroughputModule(Context context) {
        this.lastLocation = null;
        this.config = null;
        this.startTimestamp = -1L;
        this.finishTimestamp = -1L;
        this.context = context.getApplicationContext();
        // reset() is what creates all the maps, so it must run before start() or putJsonResult()
        // can use them.
        reset();
    }

    @Override
    public void start(Location location, final PState... pStates) {
        if (pStates == null) {
            EDebug.l("@ ThroughputModule::start(): pState == null");
            return;
        }
        // A thread that ended after stop() is replaced by a new one.
        if (this.thread == null || this.thread.getState() == Thread.State.TERMINATED) {
            this.thread = new HandlerThread("Throughput");
            this.thread.start();
        }
        if (location != null) {
            this.lastLocation = new Location(location);
        }

        // The pStates array is read later, on the handler thread.
        new Handler(this.thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ThroughputModule.this) {
                    try {
                        if (ThroughputModule.this.startTimestamp == -1L) {
                            ThroughputModule.this.startTimestamp = System.currentTimeMillis();
                        }
                        // The collector is a shared singleton. ensureStarted() and takeSample()
                        // run before the speed-test check, so a sample is taken even for a batch
                        // that is then dropped.
                        ThroughputModule.this.sampleCollector = SpeedSampleCollector.getInstance();
                        ThroughputModule.this.sampleCollector.ensureStarted();
                        ThroughputModule.this.sampleCollector.takeSample();
                        // The whole batch is dropped while this flag is set, but a start timestamp
                        // set just above is kept.
                        if (PassiveMeasurementsService.speedTestRunning) {
                            EDebug.l("! ThroughputModule::IS_ACTIVE_WIFI_SPEED_TEST == true. SKIP DATA ");
                            return;
                        }

                        // Prefer the state of the default data subscription, else the first one
                        PState pState = pStates[0];
                        Integer defaultDataSubscriptionId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                        if (defaultDataSubscriptionId != null) {
                            for (PState state : pStates) {
                                if (state.subscriptionId == defaultDataSubscriptionId.intValue()) {
                                    pState = state;
                                    break;
                                }
                            }
                        }
                        // If no snapshot matches the default data subscription, pStates[0] is
                        // used, and the batch is dropped when that element is null. An empty array
                        // makes pStates[0] throw, and the outer catch logs it.
                        if (pState == null) {
                            EDebug.l("! ThroughputModule::pState == NULL");
                            return;
                        }
                        // Overwritten on every batch, so the report files all data under the
                        // subscription of the last batch.
                        ThroughputModule.this.subscriptionId = pState.subscriptionId;
                        String tActiveConnection = pState.tActiveConnection;
                        // Example: a connection "X" becomes "X_NOACTIVE" when no active test is
                        // running, so samples taken with and without an active test land in
                        // separate keys.
                        if (!PassiveMeasurementsService.activeTestRunning) {
                            tActiveConnection = tActiveConnection + "_NOACTIVE";
                        }
                        // A failure while reading the config only leaves sendDetailResults
                        // unchanged, and the batch carries on.
                        try {
                            if (ThroughputModule.this.config == null) {
                                ThroughputModule.this.config = SettingsStore.getInstance(ThroughputModule.this.context).getConfig();
                            }
                            if (ThroughputModule.this.config != null && ThroughputModule.this.config.getSettings() != null && ThroughputModule.this.config.getSettings().getPassiveMeasurement() != null) {
                                // Detailed histograms are enabled only when the setting is exactly
                                // 1.
                                ThroughputModule.this.sendDetailResults = ThroughputModule.this.config.getSettings().getPassiveMeasurement().getSendThroughputDetailResults(ThroughputModule.this.context) == 1;
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                        // The speed is cast to int and used as a histogram key, so any fractional
                        // part is truncated toward zero. Negative speeds are not counted.
                        int downloadSpeed = (int) ThroughputModule.this.sampleCollector.getDownloadSpeed();
                        if (downloadSpeed >= 0) {
                            // Looks up the connection's histogram or creates it. The bucket is
                            // then set to 1 the first time and incremented after that.
                            if (ThroughputModule.this.dlCountsByConnection.containsKey(tActiveConnection)) {
                                ThroughputModule.this.currentDlCounts = ThroughputModule.this.dlCountsByConnection.get(tActiveConnection);
                            } else {
                                ThroughputModule.this.currentDlCounts = new HashMap();
                                ThroughputModule.this.dlCountsByConnection.put(tActiveConnection, ThroughputModule.this.currentDlCounts);
                            }
                            if (!ThroughputModule.this.currentDlCounts.containsKey(Integer.valueOf(downloadSpeed))) {
                                ThroughputModule.this.currentDlCounts.put(Integer.valueOf(downloadSpeed), 1);
                            } else {
                                ThroughputModule.this.currentDlCounts.put(Integer.valueOf(downloadSpeed), Integer.valueOf(ThroughputModule.this.currentDlCounts.get(Integer.valueOf(downloadSpeed)).intValue() + 1));
                            }
                        }
                        // Upload follows the same steps as download, in its own per-connection
                        // maps.
                        int uploadSpeed = (int) ThroughputModule.this.sampleCollector.getUploadSpeed();
                        if (uploadSpeed >= 0) {
                            if (ThroughputModule.this.ulCountsByConnection.containsKey(tActiveConnection)) {
                                ThroughputModule.this.currentUlCounts = ThroughputModule.this.ulCountsByConnection.get(tActiveConnection);
                            } else {
                                ThroughputModule.this.currentUlCounts = new HashMap();
                                ThroughputModule.this.ulCountsByConnection.put(tActiveConnection, ThroughputModule.this.currentUlCounts);
                            }
                            if (!ThroughputModule.this.currentUlCounts.containsKey(Integer.valueOf(uploadSpeed))) {
                                ThroughputModule.this.currentUlCounts.put(Integer.valueOf(uploadSpeed), 1);
                            } else {
                                ThroughputModule.this.currentUlCounts.put(Integer.valueOf(uploadSpeed), Integer.valueOf(ThroughputModule.this.currentUlCounts.get(Integer.valueOf(uploadSpeed)).intValue() + 1));
                            }
                        }
                        // When enabled, every polled sample goes into the connection's detailed
                        // histogram, with the same truncation and the same skipping of negative
                        // values.
                        if (ThroughputModule.this.sendDetailResults) {
                            for (Double doubleValue : ThroughputModule.this.sampleCollector.pollDownloadSamples()) {
                                // intValue() truncates, so a sample of 3.9 is counted under 3.
                                int sample = doubleValue.intValue();
                                if (sample >= 0) {
                                    if (ThroughputModule.this.dlDetailedByConnection.containsKey(tActiveConnection)) {
                                        ThroughputModule.this.currentDlDetailed = ThroughputModule.this.dlDetailedByConnection.get(tActiveConnection);
                                    } else {
                                        ThroughputModule.this.currentDlDetailed = new HashMap();
                                        ThroughputModule.this.dlDetailedByConnection.put(tActiveConnection, ThroughputModule.this.currentDlDetailed);
                                    }
                                    if (!ThroughputModule.this.currentDlDetailed.containsKey(Integer.valueOf(sample))) {
                                        ThroughputModule.this.currentDlDetailed.put(Integer.valueOf(sample), 1);
                                    } else {
                                        ThroughputModule.this.currentDlDetailed.put(Integer.valueOf(sample), Integer.valueOf(ThroughputModule.this.currentDlDetailed.get(Integer.valueOf(sample)).intValue() + 1));
                                    }
                                }
                            }
                            for (Double doubleValue : ThroughputModule.this.sampleCollector.pollUploadSamples()) {
                                int sample = doubleValue.intValue();
                                if (sample >= 0) {
                                    if (ThroughputModule.this.ulDetailedByConnection.containsKey(tActiveConnection)) {
                                        ThroughputModule.this.currentUlDetailed = ThroughputModule.this.ulDetailedByConnection.get(tActiveConnection);
                                    } else {
                                        ThroughputModule.this.currentUlDetailed = new HashMap();
                                        ThroughputModule.this.ulDetailedByConnection.put(tActiveConnection, ThroughputModule.this.currentUlDetailed);
                                    }
                                    if (!ThroughputModule.this.currentUlDetailed.containsKey(Integer.valueOf(sample))) {
                                        ThroughputModule.this.currentUlDetailed.put(Integer.valueOf(sample), 1);
                                    } else {
                                        ThroughputModule.this.currentUlDetailed.put(Integer.valueOf(sample), Integer.valueOf(ThroughputModule.this.currentUlDetailed.get(Integer.valueOf(sample)).intValue() + 1));
                                    }
                                }
                            }
                        } else {
                            // Samples are still drained when detailed results are not sent
                            ThroughputModule.this.sampleCollector.pollDownloadSamples();
                            ThroughputModule.this.sampleCollector.pollUploadSamples();
                        }
                        // These arrays are read without being polled here and are appended in full
                        // on every batch, whether or not detailed results are enabled.
                        List<Double> dlSamples = ThroughputModule.this.sampleCollector.getDownloadSampleArray();
                        List<Double> ulSamples = ThroughputModule.this.sampleCollector.getUploadSampleArray();
                        // A missing list for the connection, or one mapped to null, is replaced by
                        // an empty list before appending.
                        if (!ThroughputModule.this.dlSampleArrays.containsKey(tActiveConnection) || ThroughputModule.this.dlSampleArrays.get(tActiveConnection) == null) {
                            ThroughputModule.this.dlSampleArrays.put(tActiveConnection, new ArrayList());
                        }
                        ThroughputModule.this.dlSampleArrays.get(tActiveConnection).addAll(dlSamples);
                        if (!ThroughputModule.this.ulSampleArrays.containsKey(tActiveConnection) || ThroughputModule.this.ulSampleArrays.get(tActiveConnection) == null) {
                            ThroughputModule.this.ulSampleArrays.put(tActiveConnection, new ArrayList());
                        }
                        // Appends each upload value in order, which has the same effect as the
                        // addAll used for download.
                        List<Double> ulSampleArray = ThroughputModule.this.ulSampleArrays.get(tActiveConnection);
                        int i = 0;
                        while (i < ulSamples.size()) {
                            ulSampleArray.add(ulSamples.get(i));
                            i++;
                        }
                    } catch (Exception e) {
                        // An exception abandons the rest of the batch. Whatever was already added
                        // stays.
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void putJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        // Requires a known location and at least one map entry. Otherwise nothing is written, and
        // the collector and timestamps are left as they are.
        if (hasResults()) {
            this.finishTimestamp = System.currentTimeMillis();
            try {
                // The other modules here write into the same "subId_<id>" key, so an existing
                // object is extended rather than replaced.
                if (!result.has("subId_" + this.subscriptionId)) {
                    result.put("subId_" + this.subscriptionId, new JSONObject());
                }
                JSONObject subObject = (JSONObject) result.get("subId_" + this.subscriptionId);
                if (includeTimestamps) {
                    subObject.put("StartTimestamp", this.startTimestamp);
                    subObject.put("FinishTimestamp", this.finishTimestamp);
                }
                if (includeLocation) {
                    subObject.put("Location", CountryResolver.locationToJson(this.lastLocation));
                }
                // Each non-empty histogram becomes "DL_<connection>" with speeds as string keys. A
                // speed of 12 seen three times is written as key "12" with value 3.
                for (String connection : this.dlCountsByConnection.keySet()) {
                    this.currentDlCounts = this.dlCountsByConnection.get(connection);
                    if (!this.currentDlCounts.isEmpty()) {
                        JSONObject dlCounts = new JSONObject();
                        for (Integer speed : this.currentDlCounts.keySet()) {
                            dlCounts.put(String.valueOf(speed), this.currentDlCounts.get(speed));
                        }
                        if (dlCounts.length() > 0) {
                            subObject.put("DL_" + connection, dlCounts);
                        }
                    }
                }
                // Upload histograms use the same layout under "UL_<connection>".
                for (String connection : this.ulCountsByConnection.keySet()) {
                    this.currentUlCounts = this.ulCountsByConnection.get(connection);
                    if (!this.currentUlCounts.isEmpty()) {
                        JSONObject ulCounts = new JSONObject();
                        for (Integer speed : this.currentUlCounts.keySet()) {
                            ulCounts.put(String.valueOf(speed), this.currentUlCounts.get(speed));
                        }
                        if (ulCounts.length() > 0) {
                            subObject.put("UL_" + connection, ulCounts);
                        }
                    }
                }
                // Detailed histograms are nested under a single "DetailedSamples" object, which is
                // added only if something went into it.
                JSONObject detailedSamples = new JSONObject();
                for (String connection : this.dlDetailedByConnection.keySet()) {
                    this.currentDlDetailed = this.dlDetailedByConnection.get(connection);
                    if (!this.currentDlDetailed.isEmpty()) {
                        JSONObject dlDetailed = new JSONObject();
                        for (Integer speed : this.currentDlDetailed.keySet()) {
                            dlDetailed.put(String.valueOf(speed), this.currentDlDetailed.get(speed));
                        }
                        if (dlDetailed.length() > 0) {
                            detailedSamples.put("DL_" + connection, dlDetailed);
                        }
                    }
                }
                for (String connection : this.ulDetailedByConnection.keySet()) {
                    this.currentUlDetailed = this.ulDetailedByConnection.get(connection);
                    if (!this.currentUlDetailed.isEmpty()) {
                        JSONObject ulDetailed = new JSONObject();
                        for (Integer speed : this.currentUlDetailed.keySet()) {
                            ulDetailed.put(String.valueOf(speed), this.currentUlDetailed.get(speed));
                        }
                        if (ulDetailed.length() > 0) {
                            detailedSamples.put("UL_" + connection, ulDetailed);
                        }
                    }
                }
                if (detailedSamples.length() > 0) {
                    subObject.put("DetailedSamples", detailedSamples);
                }
                // Raw sample lists are written as JSON arrays under "DetailedSamplesArrays". Empty
                // lists are left out.
                JSONObject sampleArrays = new JSONObject();
                for (String connection : this.dlSampleArrays.keySet()) {
                    JSONArray jsonArray = new JSONArray(this.dlSampleArrays.get(connection));
                    if (jsonArray.length() > 0) {
                        sampleArrays.put("DL_" + connection, jsonArray);
                    }
                }
                for (String connection : this.ulSampleArrays.keySet()) {
                    JSONArray jsonArray = new JSONArray(this.ulSampleArrays.get(connection));
                    if (jsonArray.length() > 0) {
                        sampleArrays.put("UL_" + connection, jsonArray);
                    }
                }
                if (sampleArrays.length() > 0) {
                    subObject.put("DetailedSamplesArrays", sampleArrays);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            // The shared collector is reset after every written report, even if building the JSON
            // threw. The module's own maps are kept until reset().
            SpeedSampleCollector.getInstance().reset();
            this.startTimestamp = -1;
            this.finishTimestamp = -1;
            return;
        }
        EDebug.l("ThroughputModule::getJsonResult: INVALID result");
    }

    @Override
    public synchronized boolean hasResults() {
        // True only when a location is known and at least one of the six maps has an entry. An
        // entry counts even when its sample list is empty.
        return (((this.dlCountsByConnection.isEmpty() && this.ulCountsByConnection.isEmpty()) && this.dlDetailedByConnection.isEmpty() && this.ulDetailedByConnection.isEmpty() && this.dlSampleArrays.isEmpty() && this.ulSampleArrays.isEmpty()) || this.lastLocation == null) ? false : true;
    }

    @Override
    public String getName() {
        return "Throughput";
    }

    @Override
    public void stop() {
        if (this.thread != null) {
            this.thread.quit();
        }
        // Unlike the other modules, stop() also resets and releases the shared collector. A later
        // start() calls ensureStarted() before sampling again.
        SpeedSampleCollector.getInstance().reset();
        SpeedSampleCollector.getInstance().release();
    }

    @Override
    public synchronized void reset() {
        // All maps are replaced rather than cleared. lastLocation and the cached config are kept.
        this.currentDlCounts = new HashMap();
        this.currentUlCounts = new HashMap();
        this.dlCountsByConnection = new HashMap();
        this.ulCountsByConnection = new HashMap();
        this.currentDlDetailed = new HashMap();
        this.currentUlDetailed = new HashMap();
        this.dlDetailedByConnection = new HashMap();
        this.ulDetailedByConnection = new HashMap();
        // The report key falls back to subscription 0 until the next batch sets it.
        this.subscriptionId = 0;
        this.dlSampleArrays = new HashMap();
        this.ulSampleArrays = new HashMap();
        this.startTimestamp = -1;
        this.finishTimestamp = -1;
    }
}
