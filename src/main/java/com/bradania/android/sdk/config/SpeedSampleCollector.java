package com.bradania.android.sdk.config;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Throughput of the whole device from TrafficStats byte counters: each takeSample turns the bytes
 * moved since the previous sample into download and upload speeds in Mbit/s. Each sample is handed
 * out once by the poll* calls (detailed counts) and once by the get*SampleArray calls (raw arrays).
 */
public class SpeedSampleCollector {

    private static final SpeedSampleCollector instance = new SpeedSampleCollector();

    private boolean started;
    private long lastRx, lastTx, lastTime;
    /**
     * -1 means no valid speed: before the first sample, after release, or after an invalid
     * interval.
     */
    private double downloadSpeed = -1, uploadSpeed = -1;
    private final List<Double> downloadSamples = new ArrayList<>(), uploadSamples = new ArrayList<>();
    private final List<Double> downloadArray = new ArrayList<>(), uploadArray = new ArrayList<>();

    public static SpeedSampleCollector getInstance() {
        return instance;
    }

    public synchronized void ensureStarted() {
        if (!started) {
            started = true;
            lastRx = TrafficStats.getTotalRxBytes();
            lastTx = TrafficStats.getTotalTxBytes();
            lastTime = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void takeSample() {
        long rx = TrafficStats.getTotalRxBytes(), tx = TrafficStats.getTotalTxBytes(), now = SystemClock.elapsedRealtime();
        // TrafficStats counters of -1 (unsupported) or a clock that has not advanced give no
        // sample. Before ensureStarted, no sample is ever valid.
        if (!started || now <= lastTime || rx < 0 || tx < 0 || lastRx < 0 || lastTx < 0) {
            downloadSpeed = uploadSpeed = -1;
        } else {
            double seconds = (now - lastTime) / 1000.0;
            // Example: 1,250,000 bytes in 500 ms is 1,250,000 × 8 / 0.5 / 1,000,000 = 20 Mbit/s.
            downloadSpeed = (rx - lastRx) * 8 / seconds / 1_000_000.0;
            uploadSpeed = (tx - lastTx) * 8 / seconds / 1_000_000.0;
            downloadSamples.add(downloadSpeed);
            uploadSamples.add(uploadSpeed);
            downloadArray.add(downloadSpeed);
            uploadArray.add(uploadSpeed);
        }
        // The counters move on even after an invalid sample, so the next interval starts from now.
        lastRx = rx;
        lastTx = tx;
        lastTime = now;
    }

    public synchronized double getDownloadSpeed() {
        return downloadSpeed;
    }

    public synchronized double getUploadSpeed() {
        return uploadSpeed;
    }

    public synchronized List<Double> pollDownloadSamples() {
        return drain(downloadSamples);
    }

    public synchronized List<Double> pollUploadSamples() {
        return drain(uploadSamples);
    }

    public synchronized List<Double> getDownloadSampleArray() {
        return drain(downloadArray);
    }

    public synchronized List<Double> getUploadSampleArray() {
        return drain(uploadArray);
    }

    /** The samples taken so far, the list emptied. */
    private static List<Double> drain(List<Double> samples) {
        List<Double> list = new ArrayList<>(samples);
        samples.clear();
        return list;
    }

    /**
     * Keeps started and the counters; only the pending samples are dropped.
     */
    public synchronized void reset() {
        downloadSamples.clear();
        uploadSamples.clear();
        downloadArray.clear();
        uploadArray.clear();
    }

    /**
     * Pending samples stay. The next ensureStarted takes fresh counters.
     */
    public synchronized void release() {
        started = false;
        downloadSpeed = uploadSpeed = -1;
    }
}
