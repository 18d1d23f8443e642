package com.bradania.android.sdk.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.util.HostLatencyProbe;
import com.bradania.android.sdk.util.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs BradaniaSDK.WifiSpeedTest: pings the Wi-Fi gateway, then measures the Wi-Fi throughput by
 * sending UDP datagrams to the gateway's discard port for the test duration. The threshold caps the
 * whole test. Listener calls are made on the main thread.
 */
public class WifiSpeedTestRunner {

    private static final int DISCARD_PORT = 9;
    /**
     * 65,000 bytes fits under the IPv4 UDP payload limit of 65,507 bytes.
     */
    private static final int PAYLOAD_SIZE = 65000;
    private static final long SAMPLE_INTERVAL_MS = 150;
    private static final double UNSTABLE_DEVIATION_PERCENT = 15;

    private static WifiSpeedTestListener listener;
    /**
     * Set from the caller's thread and read by the test thread before each send.
     */
    private static volatile boolean stopRequested;
    private static Thread testThread;

    public static void setListener(WifiSpeedTestListener wifiSpeedTestListener) {
        listener = wifiSpeedTestListener;
    }

    public static void interruptTest() {
        // With no test running, the flag is cleared again by the next startTest.
        stopRequested = true;
    }

    /** Null threshold: 60 s; null duration: 10 s. A test already running is left alone. */
    public static synchronized void startTest(Context context, Integer thresholdSeconds, Double testDurationSeconds) {
        // A call made while a test runs is ignored, its threshold and duration included.
        if (testThread != null && testThread.isAlive()) return;
        stopRequested = false;
        // Example: thresholdSeconds 30 gives 30,000 ms; testDurationSeconds 2.5 gives 2,500 ms.
        long thresholdMs = (thresholdSeconds != null ? thresholdSeconds : 60) * 1000L;
        long durationMs = (long) ((testDurationSeconds != null ? testDurationSeconds : 10) * 1000);
        testThread = new Thread(() -> {
            // WST_STARTED/WST_FINISHED keep the passive throughput samples out while the test runs.
            reportState(context, "WST_STARTED");
            try {
                // The deadline is fixed before the ping, so ping time counts against the
                // threshold.
                run(context, System.currentTimeMillis() + thresholdMs, durationMs);
            } finally {
                reportState(context, "WST_FINISHED");
            }
        });
        testThread.start();
    }

    private interface Call {
        void on(WifiSpeedTestListener l);
    }

    private static void post(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The listener is read when the main thread runs the post. Events posted while it is
            // null are dropped.
            if (listener != null) call.on(listener);
        });
    }

    private static void reportState(Context context, String state) {
        Bundle bundle = new Bundle();
        bundle.putString("state", state);
        NetworkUtils.broadcastState(context, bundle);
    }

    private static void run(Context context, long deadline, long durationMs) {
        post(WifiSpeedTestListener::onTestStarted);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!NetworkUtils.isWifiConnected(context) || wifi == null || wifi.getDhcpInfo() == null || wifi.getDhcpInfo().gateway == 0) {
            post(l -> l.onTestFatalError(new WifiSpeedTestError(WifiSpeedTestError.NO_CONNECTION)));
            return;
        }
        String gateway = Formatter.formatIpAddress(wifi.getDhcpInfo().gateway);

        post(WifiSpeedTestListener::onPingStarted);
        PingResult ping = HostLatencyProbe.ping(gateway, 5, 2, 0.2);
        int pingMs = Math.round(ping.avg);
        post(l -> l.onPingFinished(pingMs));

        long bytes = 0;
        long start = System.currentTimeMillis();
        // Example: with a 10 s duration, a 60 s threshold and a 1 s ping, the send loop ends 10 s
        // after start.
        long end = Math.min(start + durationMs, deadline);
        List<Double> samples = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(gateway, DISCARD_PORT));
            DatagramPacket packet = new DatagramPacket(new byte[PAYLOAD_SIZE], PAYLOAD_SIZE);
            long lastTime = start;
            long lastBytes = 0;
            long now = start;
            while (now < end) {
                // Checked before each send. An interrupted test gives no result, and WST_FINISHED
                // still goes out.
                if (stopRequested) {
                    post(l -> l.onTestInterrupted(new WifiSpeedTestError(WifiSpeedTestError.USER_STOPPED_TEST)));
                    return;
                }
                try {
                    socket.send(packet);
                    // Counted only when send returns, so a datagram refused as port unreachable
                    // adds nothing.
                    bytes += PAYLOAD_SIZE;
                } catch (PortUnreachableException ignored) {
                    // Nothing listens on the gateway's port; the datagrams still cross the Wi-Fi link.
                }
                now = System.currentTimeMillis();
                if (now - lastTime >= SAMPLE_INTERVAL_MS || now >= end) {
                    // Bits / 1000 / ms equals Mbit/s: 975,000 bytes in 150 ms is 7,800 / 150 = 52
                    // Mbit/s. Math.max(1, …) keeps these from dividing by zero.
                    samples.add((bytes - lastBytes) * 8 / 1000.0 / Math.max(1, now - lastTime));
                    double speed = bytes * 8 / 1000.0 / Math.max(1, now - start);
                    int progress = (int) Math.min(100, 100 * (now - start) / Math.max(1, end - start));
                    double transferredMb = bytes / 1000000.0;
                    post(l -> l.onTestProgress(progress, speed, transferredMb));
                    lastTime = now;
                    lastBytes = bytes;
                }
            }
        } catch (IOException e) {
            post(l -> l.onTestFatalError(new WifiSpeedTestError(WifiSpeedTestError.EXCEPTION, e.getMessage())));
            return;
        }
        // Zero when every send was refused.
        if (bytes == 0) {
            post(l -> l.onTestFatalError(new WifiSpeedTestError(WifiSpeedTestError.EMPTY_RESULT)));
            return;
        }
        // A deviation above 15 % across the interval samples only warns, and the result still
        // follows.
        if (NetworkUtils.percentDeviation(samples) > UNSTABLE_DEVIATION_PERCENT) {
            post(l -> l.onTestWarning(new WifiSpeedTestError(WifiSpeedTestError.UNSTABLE_WIFI)));
        }
        WifiSpeedTestResult result = new WifiSpeedTestResult();
        result.gateway = gateway;
        result.ping = pingMs;
        // Measured after the loop, so the length can run a little past the requested duration.
        result.length = System.currentTimeMillis() - start;
        result.speed = NetworkUtils.round(bytes * 8 / 1000.0 / Math.max(1, result.length), 2);
        result.transferredMb = NetworkUtils.round(bytes / 1000000.0, 4);
        post(l -> l.onTestFinished(result));
    }
}
