/*
 * Measures latency to one domain in three steps on a worker thread: the duration of an HTTPS HEAD
 * request, a run through IcmpPinger, and a run through HostLatencyProbe whose samples give ping,
 * jitter, loss and discard. start() posts one measurement unless one has already started in the
 * current window. getJsonResult() writes the fields and clears the stored results, and reset()
 * opens a new window only once expiryMs has passed since the start.
 */
package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Models.Probe.Ping;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.ping.IcmpPinger;
import com.bradania.android.sdk.util.HostLatencyProbe;
import com.bradania.android.sdk.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Measures ping latency, jitter and packet loss (ICMP)
 */

public class IcmpPingModule implements PassiveModule {

    private Context context;
    private HandlerThread workerThread;

    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;
    private PingResult pingResult;
    private Ping icmpPing;
    /**
     * Milliseconds from before opening the connection to closing the HEAD response stream; null
     * when the request fails or after a result has been read.
     */
    private Long ttfbMs;

    private Integer pingCount = 10;
    /**
     * Time after startTimestamp that must pass before reset() clears it; the constructor value
     * replaces this default.
     */
    private Long expiryMs = 100L;
    private Location lastLocation = null;

    private String domain;

    public IcmpPingModule(Context context, Integer pingCount, Long expiryMs, String domain){
        this.context = context.getApplicationContext();
        this.pingCount = pingCount;
        this.expiryMs = expiryMs;
        this.domain = domain;

        reset();
    }

    private void runPing(){
        try {
            if (startTimestamp == -1)
                startTimestamp = System.currentTimeMillis();

            try { // HTTP HEAD request

                long timestamp = System.currentTimeMillis();

                URL icmpTestServerUrl = new URL("https://" + domain);

                HttpURLConnection httpUrlConn = (HttpURLConnection) icmpTestServerUrl.openConnection();
                httpUrlConn.setRequestMethod("HEAD");
                httpUrlConn.getInputStream().close();

                ttfbMs = System.currentTimeMillis() - timestamp;

            } catch (Exception ignored) {
            } // TTFB stays unset when the request fails

            // Called with fixed arguments; its result is used only for the bandwidth estimate and
            // the large-sample list.
            icmpPing = IcmpPinger.ping(domain, 10, 25000, 25000,
                    500, 128, 10240, false, false);
            pingResult = HostLatencyProbe.ping(domain, pingCount,
                    25, 0.2);

        }catch (Exception ignored){
        }
    }

    @Override
    public void start(Location location, final PState... states) {
        // Once a measurement has started, further calls are ignored until reset() sets
        // startTimestamp back to -1.
        if(startTimestamp > 0)
            return;

        if(workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("ICMPPingBlock");
            workerThread.start();
        }

        if(location != null)
            lastLocation = new Location(location);

        try {
            new Handler(workerThread.getLooper()).post(this::runPing);
        } catch (Exception ignored) { }
    }

    @Override
    public void getJsonResult(JSONObject pingObj, boolean appendLocation,  boolean appendTimestamps) {
        if(!hasValidResult())
            return;
        finishTimestamp = System.currentTimeMillis();
        try {
            pingObj.put("PingSamples", new JSONArray(pingResult.array));
            pingObj.put("Ping", pingResult.min);
            pingObj.put("Jitter", NetworkUtils.calculateJitter(pingResult.array));
            pingObj.put("Domain", domain);
            pingObj.put("PacketDiscard", pingResult.getPacketDiscard());
            pingObj.put("OutOfOrderCount", pingResult.packetsOutOfOrder);
            pingObj.put("PacketLoss", pingResult.getPacketLoss());

            // Bandwidth estimate from the extra latency of the large-packet pings
            if(icmpPing != null && icmpPing.MinPing > 0 && pingResult.min > 0 && icmpPing.MinPing > pingResult.min) {
                // For example, an IcmpPinger minimum of 60 and a HostLatencyProbe minimum of 20
                // give 1.6384E08 / 40 / 1000000.0 = 4.096.
                pingObj.put("PingBandwidth", 1.6384E08 / Math.max(icmpPing.MinPing - pingResult.min, 1) / 1000000.0);
                pingObj.put("PingSamplesLarge", new JSONArray(icmpPing.PingTimes));
            }

            if(ttfbMs != null){
                pingObj.put("TTFB", ttfbMs);
            }

            // Results are cleared after writing, so one measurement is written only once; an
            // exception before this point leaves them in place for the next read.
            pingResult= null;
            icmpPing = null;
            ttfbMs = null;

        } catch (Exception e) {
            EDebug.l(e);
        }
        finishTimestamp = -1;
    }

    @Override
    public boolean hasValidResult() {
        // Valid only while a probe result exists whose minimum lies strictly between 0 and 10000
        // and whose received count does not exceed the transmitted count.
        return pingResult != null && pingResult.min > 0 && pingResult.min < 10000 && pingResult.packetsReceived <= pingResult.packetsTransmitted;
    }

    @Override
    public String getName(){
        return "ICMPPingBlock";
    }

    @Override
    public void stop() {
        if(workerThread != null)
            workerThread.quit();
    }

    @Override
    public void reset() {
        // When startTimestamp is -1, the difference is the current time plus one, so the
        // constructor's call usually just sets both values to -1 again.
        if ((System.currentTimeMillis() - startTimestamp) > expiryMs) {
            startTimestamp = -1;
            finishTimestamp = -1;
        }
    }
}
