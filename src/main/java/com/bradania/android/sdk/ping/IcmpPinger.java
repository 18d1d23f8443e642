package com.bradania.android.sdk.ping;

import com.bradania.android.sdk.Models.Probe.Ping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ICMP echo through the system's ping command (apps cannot open raw sockets), its output parsed
 * into a Ping.
 */
public class IcmpPinger {

    private static final Pattern TIME = Pattern.compile("ttl=(\\d+).*time=([\\d.]+)");

    public static Ping ping(String host, int count, int timeoutMs, int deadlineMs, int intervalMs,
                            int ttl, int packetSize, boolean ipv6, boolean dontFragment) {
        Ping ping = new Ping();
        ping.Address = host;
        try {
            // For example: count 4, timeout 1500, deadline 10000, interval 200, ttl 64, size 56
            // gives "ping -c 4 -W 1 -w 10 -i 0.2 -t 64 -s 56 host". Timeouts are rounded down to
            // whole seconds with a minimum of 1. Locale.US keeps the decimal point a '.'. The
            // optional flags carry their own trailing space, so split(" ") produces no empty
            // arguments.
            String cmd = String.format(Locale.US, "ping %s-c %d -W %d -w %d -i %.1f -t %d -s %d %s%s",
                    ipv6 ? "-6 " : "", count, Math.max(1, timeoutMs / 1000), Math.max(1, deadlineMs / 1000),
                    intervalMs / 1000.0, ttl, packetSize, dontFragment ? "-M do " : "", host);
            Process process = Runtime.getRuntime().exec(cmd.split(" "));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIME.matcher(line);
                if (m.find()) {
                    ping.RTTL = m.group(1);
                    ping.Times.add(m.group(2));
                    ping.PingTimes.add(Double.parseDouble(m.group(2)));
                } else if (line.contains("packets transmitted")) {
                    ping.Statistics = line;
                }
            }
            process.waitFor();
            // Sent is the requested count, not the count the output reports as transmitted.
            ping.Sent = count;
            ping.Received = ping.PingTimes.size();
            if (!ping.PingTimes.isEmpty()) {
                double sum = 0, sq = 0;
                // MinPing starts at MAX_VALUE so the first sample always replaces it.
                ping.MinPing = Double.MAX_VALUE;
                for (double t : ping.PingTimes) {
                    ping.MinPing = Math.min(ping.MinPing, t);
                    ping.MaxPing = Math.max(ping.MaxPing, t);
                    sum += t;
                    sq += t * t;
                }
                ping.AveragePing = sum / ping.Received;
                // This is the population deviation, sqrt(E[t²] − mean²). For example, 10 and 20 ms
                // give mean 15 and sqrt(250 − 225) = 5. Math.max guards against a slightly
                // negative value from rounding.
                ping.StandardDeviation = Math.sqrt(Math.max(0, sq / ping.Received - ping.AveragePing * ping.AveragePing));
            }
            ping.Status = ping.Received > 0 ? "OK" : "FAILED";
        } catch (Exception e) {
            ping.Status = "FAILED";
            ping.Error = String.valueOf(e);
        }
        return ping;
    }
}
