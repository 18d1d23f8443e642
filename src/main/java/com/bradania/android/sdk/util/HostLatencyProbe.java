package com.bradania.android.sdk.util;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ICMP round trips to a host through the system ping command.
 */
public class HostLatencyProbe {

    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)");
    private static final Pattern COUNTS = Pattern.compile("(\\d+) packets transmitted, (\\d+) (packets )?received");
    private static final Pattern RTT = Pattern.compile("= ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+)");

    /**
     * Sends count echo requests, intervalSec apart, waiting timeoutSec for each reply; the round trips
     * (ms) go to array, the summary to min/avg/max/mdev and the counts.
     */
    public static PingResult ping(String host, int count, int timeoutSec, double intervalSec) {
        PingResult result = new PingResult();
        try {
            // -n skips reverse lookups. The interval is formatted with Locale.US so the decimal
            // separator is always a dot, e.g. 0.5 gives "0.5" and never "0,5". Error output is
            // merged into the same stream, so one reader drains both.
            Process process = new ProcessBuilder("ping", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec),
                    "-i", String.format(Locale.US, "%.1f", intervalSec), host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIME.matcher(line);
                // Each line is matched against one pattern only, reply lines first. So a line with
                // "time=" never feeds the counts or the summary.
                if (m.find()) {
                    result.array.add(Float.parseFloat(m.group(1)));
                } else if ((m = COUNTS.matcher(line)).find()) {
                    result.packetsTransmitted = Integer.parseInt(m.group(1));
                    result.packetsReceived = Integer.parseInt(m.group(2));
                } else if ((m = RTT.matcher(line)).find()) {
                    result.min = Float.parseFloat(m.group(1));
                    result.avg = Float.parseFloat(m.group(2));
                    result.max = Float.parseFloat(m.group(3));
                    result.mdev = Float.parseFloat(m.group(4));
                }
            }
            process.waitFor();
        } catch (Exception e) {
            EDebug.l(e);
        }
        result.calcFromArray();
        return result;
    }
}
