/*
 * Runs a network speed test against servers listed by the fast.com API and reports it as one
 * string of "|"-prefixed key=value fields. runNetflixTest parses options, fetches the target list,
 * and times a DNS lookup and a latency probe against the first target's host. It then calls
 * measureDownload, which downloads from every target at once on DownloadThread workers and samples
 * their combined byte count at a fixed interval. A failure that ends the run appends
 * "|RETRY|ERROR=..." to whatever fields were already built.
 */
package com.bradania.android.sdk.webprobe;

import com.bradania.android.sdk.Models.Netflix.NetflixServer;
import com.bradania.android.sdk.Models.Netflix.NetflixServers;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.speedtest.DownloadThread;
import com.bradania.android.sdk.util.HostLatencyProbe;
import com.bradania.android.sdk.util.SdkUtils;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class NetflixSpeedTest {

    /**
     * Netflix Speed Test via fast.com's API.
     * Params ("|"-separated): token, pingCount, downTime (ms), sampleInterval (ms)
     */
    public static String runNetflixTest(String params) {
        // Every field is appended with a leading "|", so a full result starts with "|", e.g.
        // "|dnsLookupStatus=success|Ping=12|...".
        String result = "";

        try {
            String[] args = params.split(Pattern.quote("|"));

            // Defaults
            String fastToken = "YXNkZmFzZGxmbnNkYWZoYXNkZmhrYWxm";
            int pingCount = 3;
            int maxDownTime = 5000;
            int sampleInterval = 100;

            // Unknown keys are ignored and a repeated key keeps its last value; a non-numeric
            // number throws NumberFormatException, which the outer catch turns into RETRY/ERROR,
            // as does a null params string at split.
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("pingCount=")) {
                    pingCount = Integer.parseInt(args[i].substring("pingCount=".length()));
                } else if (args[i].startsWith("token=")) {
                    fastToken = args[i].substring("token=".length());
                } else if (args[i].startsWith("downTime=")) {
                    maxDownTime = Integer.parseInt(args[i].substring("downTime=".length()));
                } else if (args[i].startsWith("sampleInterval=")) {
                    sampleInterval = Integer.parseInt(args[i].substring("sampleInterval=".length()));
                }
            }

            // 1. Get Netflix server targets via Fast.com API
            String serversUrl = "https://api.fast.com/netflix/speedtest/v2?https=true&urlCount=5&token=" + fastToken;
            Call<NetflixServers> nsCall = ApiClient.getInstance().service.getServers(serversUrl);
            Response<NetflixServers> response = nsCall.execute();
            NetflixServers servers = response.body();

            // A null body, as Retrofit gives for a non-2xx reply, or an empty target list ends the
            // run before any measurement.
            if (servers == null || servers.getTargets().isEmpty()) {
                result = result + "|RETRY";
                result = result + "|ERROR=Empty server list";
                return result;
            }

            List<NetflixServer> serverList = servers.getTargets();

            // 2. DNS Lookup to Netflix server
            URL url = new URL(serverList.get(0).getUrl());
            // Only the first target's host is used for DNS and ping; the download uses every
            // target.
            String targetServer = url.getHost();
            long dnsLookupStart = System.currentTimeMillis();
            try {
                InetAddress.getAllByName(targetServer);
                long dnsLookuptime = System.currentTimeMillis() - dnsLookupStart;
                // Lookup time is reported only above 5 ms, the status either way, and a failed
                // lookup does not stop the run.
                if (dnsLookuptime > 5) {
                    result = result + "|dnsLookup=" + dnsLookuptime;
                }
                result = result + "|dnsLookupStatus=success";
            } catch (Exception e) {
                result = result + "|dnsLookupStatus=fail";
            }

            // 3. Ping test
            PingResult pingResult = HostLatencyProbe.measure(targetServer, pingCount, 25, 0.2);

            ArrayList<Long> pingList = new ArrayList<>(pingResult.array);
            // With no samples Ping is -1; otherwise it is the minimum round trip.
            int ping = pingList.isEmpty() ? -1 : (int) pingResult.min;
            result = result + "|Ping=" + ping + "|Jitter=" + SdkUtils.calculateJitter(pingList);
            result = result + "|PingSamples=" + pingList;
            result = result + "|PacketLoss=" + pingResult.getPacketLoss();
            result = result + "|OutOfOrderCount=" + pingResult.packetsOutOfOrder;
            // Out-of-order count as a percentage of requested pings, e.g. 1 of 3 gives 33.33...;
            // this is floating-point division, so pingCount 0 yields NaN or Infinity rather than
            // an exception.
            result = result + "|PacketDiscard=" + ((pingResult.packetsOutOfOrder * 100.0) / pingCount);

            // 4. Download test
            List<Long> downSamples = new ArrayList<>();
            // 10000 ms is how long measureDownload waits for a first byte from any server before
            // returning null.
            Double[] downUpResult = measureDownload(serverList, downSamples, maxDownTime, 10000, sampleInterval);
            if (downUpResult == null) {
                result = result + "|RETRY";
                result = result + "|ERROR=DownloadTest";
                return result;
            }
            result = result + "|TTFB=" + (DownloadThread.getTtfb());
            result = result + "|DownloadSpeed=" + downUpResult[0];
            result = result + "|TotalTimeDownload=" + downUpResult[1].longValue();
            // measureDownload returns kilobytes and the fraction is dropped before scaling back,
            // so 1500 bytes (1.46 KB) is reported as 1024.
            result = result + "|BytesRead=" + (downUpResult[2].longValue() * 1024);

            // Add download samples
            String downloadSamples = "";
            try {
                for (Long sample : downSamples) {
                    // Samples are joined with a trailing colon, e.g. "8000:12000:".
                    downloadSamples += "" + sample + ":";
                }
            } catch (Exception ex) {
                EDebug.l(ex);
            }
            if (!downloadSamples.isEmpty()) {
                result = result + "|DownloadSamples=" + downloadSamples;
            }

        } catch (Exception ex) {
            result = result + "|RETRY";
            // A null exception message is concatenated as "null".
            result = result + "|ERROR=" + ex.getMessage();
            EDebug.l(ex);
        }

        return result;
    }

    /**
     * Netflix Speed Test download (multi-thread)
     * @return Double Array: [Speed, DownloadTotalTime, KBytesRead]
     */
    public static Double[] measureDownload(List<NetflixServer> serverList, List<Long> array_speed,
                                           int maxDownTime, int initialTimeout, int sampleInterval) {
        // Returns null when no servers are given, when no thread reads a byte within
        // initialTimeout, or when a sampling step throws.
        if (serverList == null || serverList.isEmpty()) return null;

        int threadCount = serverList.size();
        DownloadThread[] downloadThreads = new DownloadThread[threadCount];

        long startTime;
        long downloadTotalTime;
        int activeThreads;
        long speedAvg;
        double speed;
        int enoughData = 0;
        long currentTime;

        for (int i = 0; i < threadCount; i++) {
            downloadThreads[i] = new DownloadThread(i, serverList.get(i).getUrl());
        }

        for (int i = 0; i < threadCount; i++) {
            downloadThreads[i].start();
        }

        long threadTimeout = initialTimeout;
        long threadStartTime = System.currentTimeMillis();
        threadTimeout += threadStartTime;

        // Wait until any thread has received data, or stop all threads once the initial timeout passes
        while (enoughData == 0) {
            // Busy-polls without sleeping; the deadline is checked only while scanning a thread
            // that has read nothing, and on expiry every thread is told to stop before null is
            // returned.
            for (int i = 0; i < threadCount; i++) {
                if (downloadThreads[i].getBytesRead() != 0) {
                    enoughData = 1;
                    break;
                } else if (System.currentTimeMillis() > threadTimeout) {
                    for (int j = 0; j < threadCount; j++) {
                        downloadThreads[j].stopped = Boolean.TRUE;
                    }
                    return null;
                }
            }
        }

        // Timing starts after the first data arrives, so connection setup and waiting for the
        // first byte stay out of the rates below.
        startTime = System.currentTimeMillis();
        long avgTime = startTime;
        long bytesRead;
        // Starting at 0 means the first interval sample also counts bytes that arrived before
        // startTime.
        long bytesPrevious = 0;
        while (true) {
            try {
                SdkUtils.sleepMs(sampleInterval);
                currentTime = System.currentTimeMillis();
                activeThreads = 1;
                bytesRead = 0;

                for (int i = 0; i < threadCount; i++) {
                    // Once a thread reports inactive the flag stays 0 for the rest of the scan, so
                    // it ends as 1 only if every thread is active.
                    if (activeThreads != 0 && downloadThreads[i].isActive()) {
                        activeThreads = 1;
                    } else {
                        activeThreads = 0;
                    }
                    bytesRead += downloadThreads[i].getBytesRead();
                }

                downloadTotalTime = currentTime - startTime;
                // Bits per millisecond, i.e. kbit/s: 1,250,000 bytes in 1000 ms gives 10000; zero
                // elapsed time throws ArithmeticException, caught below as null.
                speedAvg = (bytesRead * 8) / downloadTotalTime;
                array_speed.add(((bytesRead - bytesPrevious) * 8) / (currentTime - avgTime));

                long totalSpeed = 0;
                for (int i = 0; i < array_speed.size(); i++) {
                    totalSpeed += array_speed.get(i);
                }

                totalSpeed /= array_speed.size();
                // The larger of the cumulative rate and the mean of all interval samples wins,
                // e.g. samples 8000 and 12000 (mean 10000) against a cumulative 9500 give 10000,
                // reported as 10.0 Mbit/s.
                speedAvg = Math.max(speedAvg, totalSpeed);
            } catch (Exception e) {
                return null;
            }
            speed = speedAvg / 1000.0;

            // The loop stops once maxDownTime has passed or once some thread is no longer active.
            if (downloadTotalTime >= maxDownTime || activeThreads == 0) {
                break;
            }
            // Moving the window forward makes the next sample cover only the bytes and time since
            // this one.
            avgTime = currentTime;
            bytesPrevious = bytesRead;
        }

        // Bytes are recounted while stopping the threads and time is remeasured, so these can
        // exceed the last sampled values, while the speed stays the last loop value.
        bytesRead = 0;
        for (int i = 0; i < threadCount; i++) {
            bytesRead += downloadThreads[i].getBytesRead();
            downloadThreads[i].stopped = Boolean.TRUE;
        }

        currentTime = System.currentTimeMillis();
        Double speedAvgReturn = speed;
        Double downloadTotalTimeReturn = (currentTime - (startTime * 1.0));
        Double bytesReadReturn = bytesRead / 1024.0;

        return new Double[]{speedAvgReturn, downloadTotalTimeReturn, bytesReadReturn};
    }
}
