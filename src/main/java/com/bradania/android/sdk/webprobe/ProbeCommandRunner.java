package com.bradania.android.sdk.webprobe;

import android.content.Context;

import com.bradania.android.sdk.Models.Probe.ServerSpeedTestCmd;
import com.bradania.android.sdk.Models.Probe.SpeedTestCmd;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.VoIP.VoIPTask;
import com.bradania.android.sdk.speedtest.SpeedTestTask;
import com.bradania.android.sdk.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Runs one probe command, "<COMMAND>|k=v|...|", and returns its result as "<COMMAND>|k=v|...";
 * a failed command's result holds "|ERROR=".
 */
public class ProbeCommandRunner {

    public static String run(Context context, String command) {
        return run(context, command, null);
    }

    /**
     * parts[0] is the command name. A part is kept only if its "=" is past index 0, so parts
     * without a key are skipped. A value may itself hold "=", and a repeated key keeps its last
     * value. split drops trailing empty strings, so the closing "|" adds no part.
     */
    static String run(Context context, String command, VoIPTask.VoIPTaskListener listener) {
        String[] parts = command.split(Pattern.quote("|"));
        HashMap<String, String> params = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        try {
            switch (parts[0]) {
                case "SPEEDTESTCLIENT":
                    return parts[0] + runSpeedTest(context, params);
                case "VOIP":
                    // Every one of these keys must be present and numeric where parsed. A missing
                    // or bad one throws, and the catch reports "VOIP|ERROR=...".
                    return parts[0] + new VoIPTask(params.get("serverIP"), Integer.parseInt(params.get("callAttemptCount")),
                            Long.parseLong(params.get("callDuration")), Integer.parseInt(params.get("payloadTypeValue")),
                            Long.parseLong(params.get("sipTimeout")), Long.parseLong(params.get("rtpTimeout"))).run(listener);
                case "PAGELOADWPTCEF":
                    // The receiver writes into one-element arrays. The reply is built right after
                    // load returns, so it holds only what had been stored by then.
                    boolean[] done = {false};
                    String[] result = {""}, userAgent = {""}, errors = {""}, domains = {""}, urls = {""};
                    // The script is passed on as given, for the page-load engine
                    WebViewSpeedProbe.load(context, params.get("url"), params.get("script"),
                            Integer.parseInt(params.get("afterFrameLoadTimeout")),
                            new ProbeResultReceiver(done, result, userAgent, errors, domains, urls));
                    // The domains field is added only when getDomains is exactly "1". ERROR is
                    // added only when an error was reported.
                    return parts[0] + "|" + result[0] + "|userAgent=" + userAgent[0] + "|urls=" + urls[0]
                            + ("1".equals(params.get("getDomains")) ? "|domains=" + domains[0] : "")
                            + (errors[0].isEmpty() ? "" : "|ERROR=" + errors[0]);
            }
        } catch (Exception e) {
            EDebug.l(e);
            // The reply carries the exception's class and message after the command name.
            return parts[0] + "|ERROR=" + e;
        }
        // A command name not matched by any case ends up here; this is not an exception.
        return parts[0] + "|ERROR=Unknown command";
    }

    /**
     * Runs the SDK speed test with the command's settings (SpeedTestCmd's keys; the server lists as
     * JSON) against its first Wi-Fi or SIM server, or the best server when it names none.
     */
    private static String runSpeedTest(Context context, HashMap<String, String> params) throws Exception {
        // Values starting with "[" are parsed as JSON, as the server lists are. Every other value
        // goes in as a JSON string and Gson converts it to the field's type. A malformed list
        // throws, and the whole command reports ERROR.
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue();
            json.add(param.getKey(), value.startsWith("[") ? JsonParser.parseString(value) : new JsonPrimitive(value));
        }
        SpeedTestCmd cmd = new Gson().fromJson(json, SpeedTestCmd.class);
        // On Wi-Fi the Wi-Fi list is used, otherwise the SIM list. Only the first entry counts.
        List<ServerSpeedTestCmd> servers = NetworkUtils.isWifiConnected(context) ? cmd.getWifiServers() : cmd.getSimServers();
        // server stays null when the chosen list is missing or empty.
        Server server = null;
        if (servers != null && !servers.isEmpty()) {
            server = new Server();
            server.Id = 0;
            server.Domain = servers.get(0).getPingHostname();
            server.CustomDownloadURL = servers.get(0).getDownloadURL();
            server.CustomUploadURL = servers.get(0).getUploadURL();
        }
        SpeedTestOptions options = new SpeedTestOptions();
        options.setDownloadTimeMs(cmd.getDownloadTime());
        options.setUploadTimeMs(cmd.getUploadTime());

        // Callbacks cannot assign captured locals, so results pass through arrays. await() makes
        // the callback's writes visible to the reads below.
        final SpeedTestResult[] result = {null};
        final String[] error = {null};
        final CountDownLatch done = new CountDownLatch(1);
        SpeedTestTask task = new SpeedTestTask(server);
        task.setListener(new SpeedTestListener() {
            public void onTestStarted() {}
            public void onTestWarning(String warning) {}
            public void onFindingBestServerStarted() {}
            public void onPingStarted() {}
            public void onPingFinished(int ping, int jitter) {}
            public void onDownloadTestStarted() {}
            public void onDownloadTestProgress(int progress, double speedMbs, double transferredMb) {}
            public void onDownloadTestFinished(double speedMbs) {}
            public void onUploadTestStarted() {}
            public void onUploadTestProgress(int progress, double speedMbs, double transferredMb) {}
            public void onUploadTestFinished(double speedMbs) {}

            // All failure callbacks funnel into onTestFatalError, so each outcome counts the latch
            // down once.
            public void onFetchServerFailed(Integer errorCode) {
                onTestFatalError("Fetch server failed: " + errorCode);
            }

            public void onTestFatalError(String message) {
                error[0] = message;
                done.countDown();
            }

            public void onTestInterrupted(String reason) {
                onTestFatalError(reason);
            }

            public void onTestFinished(SpeedTestResult speedTestResult) {
                result[0] = speedTestResult;
                done.countDown();
            }
        });
        task.setOptions(options);
        task.startAsync(context);
        // This blocks the caller for up to 120 s. After a timeout, a late callback only counts
        // down a latch nobody waits on.
        if (!done.await(120, TimeUnit.SECONDS)) {
            task.stopTest();
            return "|ERROR=Timeout";
        }
        // A null result means a failure callback came before onTestFinished.
        if (result[0] == null) {
            return "|ERROR=" + error[0];
        }
        SpeedTestResult r = result[0];
        return "|Download=" + r.getDownloadSpeed() + "|Upload=" + r.getUploadSpeed() + "|Ping=" + r.getPing()
                + "|Jitter=" + r.getJitter() + "|PacketLoss=" + r.getPacketLoss() + "|Server=" + r.getServerInfo();
    }
}
