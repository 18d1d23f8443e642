package com.bradania.android.sdk.akamai;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.akamai.model.CellInfo2;
import com.bradania.android.sdk.akamai.model.ClientInfo;
import com.bradania.android.sdk.akamai.model.PingSample;
import com.bradania.android.sdk.akamai.model.TestSettings;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.core.location.LocationListener;
import com.bradania.android.sdk.core.location.LocationProvider;
import com.bradania.android.sdk.core.location.LocationProviderFactory;
import com.bradania.android.sdk.config.GdprChecker;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.webprobe.CellUtils;
import com.bradania.android.sdk.webprobe.NetworkUtils2;
import com.bradania.android.sdk.webprobe.ReportEncoder;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Manages whole Akamai test
 */
public class AkamaiTest {

    /**
     * Callback that is invoked when test is completed
     */
    public interface TestCallback {
        void onFinished(boolean withError);
    }

    public interface TestConfig {

        String getTestName();

        String getHost();

        long getStartTime();

        long getEndTime();

        Integer getPacketSize();

        Integer getPacketCount();

        Integer getTtl();

        Integer getInterval();

        Integer getSignalStrength();

        Integer getCellId();

        Integer getLac();

        Integer getPsc();

        PingSample[] getPackets();

        Integer getLinkSpeed();

        TreeMap<Integer, String> getPingResults();

        String getNetworkType();

    }

    private TestCallback listener;
    private Bundle extras;
    private Location location;
    private LocationProvider locationProvider;
    private Thread watchdogThread;
    private Context context;
    private TcpTest tcpTest;
    private UdpTest udpTest;

    public AkamaiTest(TestCallback listener) {
        this.listener = listener;
    }

    private void startWatchdog() {
        watchdogThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long timeoutMs = 360000;
                    long startTime = System.currentTimeMillis();
                    // This loop only sleeps in 60-second steps for up to 6 minutes. finish() ends
                    // it early by interrupting it, and that interrupt is swallowed by the catch
                    // below.
                    while (System.currentTimeMillis() < startTime + timeoutMs) {
                        Thread.sleep(60000);
                    }
                } catch (Exception e) {
                }
            }
        });
        watchdogThread.start();
    }

    private void startUdpTest(final Context context) {
        EDebug.l("AkamaiTest::startUDPTest()");

        udpTest = new UdpTest(this, context, extras, new TestCallback() {

            @Override
            public void onFinished(boolean withError) {
                EDebug.l("AkamaiTest::UDP test finished!");
                reportResults(udpTest);
            }
        });
        udpTest.start();
    }

    /**
     * Builds a TestReport from a finished UDP or TCP run and sends it. Any exception while
     * building it finishes the run with an error.
     */
    private void reportResults(TestConfig t) {
        try {
            TestReport r = new TestReport();
            TreeMap<Integer, String> pingResults = t.getPingResults();
            PingSample[] packets = t.getPackets();

            r.setHost(t.getHost());
            InetAddress destAddr = null;
            try {
                // The host is resolved only to record its address. If resolution fails, the
                // address is omitted and the report is still sent.
                destAddr = InetAddress.getByName(t.getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (destAddr != null) {
                r.setHostAddress(destAddr.getHostAddress());
            }

            r.setStartTime(t.getStartTime());
            r.setEndTime(t.getEndTime());

            ClientInfo c = new ClientInfo();

            c.setCityName(CountryResolver.getCityName(context, location, true));
            TelephonyManager tm = SubscriptionHelper.getInstance().getTelephonyManager(context);
            c.setActiveConnection(NetworkUtils.getActiveConnection(context, tm));
            String countryCode = CountryResolver.getCountryCode(context, location);
            c.setCountryCode(countryCode);

            c.setEncodingInfo(ReportEncoder.getEncodingInfo());

            // The location must not be null here. A null location throws, and the outer catch then
            // finishes the test with an error and sends nothing.
            c.setAccuracy(Integer.valueOf((int) location.getAccuracy()));
            c.setNetworkInfo(NetworkUtils2.getNetworkInfo(""));
            c.setLatitude(Float.valueOf((float) location.getLatitude()));
            c.setLongitude(Float.valueOf((float) location.getLongitude()));
            c.setPlatform("Android");
            // As in sendToLogA's UniqueID field, a GDPR country gets the literal "NONE".
            c.setUniqueId(GdprChecker.isGdprCountry(context, countryCode) ? "NONE" : SettingsStore.getInstance(context).getUniqueId());
            c.setVersion("4.2.284");

            TestSettings ts = new TestSettings();
            ts.setTestName(t.getTestName());
            ts.setPacketSize(t.getPacketSize());
            // Packets per second is derived as 1000 / interval with integer division, so an
            // interval of 200 gives 5 and 300 gives 3. An interval of 0 throws
            // ArithmeticException, and a null interval throws on unboxing. Either one lands in the
            // outer catch, which finishes the test with an error.
            ts.setPacketsPerSecond(1000 / t.getInterval());
            ts.setPacketCount(t.getPacketCount());
            ts.setTtl(t.getTtl());

            // Each entry: index|sequence|ttlReceived|ttl|roundTripSeconds
            ArrayList<String> packetsList = new ArrayList<>();
            if (packets != null)
                for (int i = 0; i < packets.length; i++) {
                    PingSample s = packets[i];
                    if (s == null) {
                        continue;
                    }
                    short receivedTtl = s.receivedTtl;
                    String packetStr = i + "|";

                    packetStr += s.sequenceNumber + "|";

                    // A received TTL of -1 marks an unanswered packet. The flag field is then
                    // false and the TTL field is left empty. A receivedTime of -1 likewise leaves
                    // the round-trip field blank, so the line ends with a trailing separator.
                    packetStr += (receivedTtl != -1) + "|";
                    packetStr += (receivedTtl != -1 ? receivedTtl : "") + "|";

                    long sentTime = s.sentTime;
                    long receivedTime = s.receivedTime;
                    if (receivedTime != -1) {

                        // The sent and received times are treated as microseconds. The difference
                        // is truncated to whole milliseconds, then divided by 1000 to give
                        // seconds. For example, 1234567 µs becomes 1234 ms, which becomes 1.234.
                        // Anything below one millisecond is lost.
                        double elapsed =
                                (double) TimeUnit.MILLISECONDS.convert((receivedTime - sentTime), TimeUnit.MICROSECONDS) / 1000;
                        packetStr += elapsed;
                    }

                    EDebug.l(packetStr);
                    packetsList.add(packetStr);
                }

            // Keeps only reply lines of the ping output: id|hasTime|timeMs
            ArrayList<String> pingResultsList = new ArrayList<>();
            if (pingResults != null && !pingResults.isEmpty())
                for (Integer packetId : pingResults.keySet()) {
                    try {
                        String packetStr = pingResults.get(packetId);
                        String[] parts = packetStr.split("\\|");
                        // Summary and header lines of the ping output are dropped by substring
                        // match, keeping only the per-packet lines. If the output wording changes,
                        // those lines will pass through as packets without a time.
                        if (parts.length > 1 &&
                                !parts[1].contains("statistics") &&
                                !parts[1].contains("min/avg/max/mdev") &&
                                !parts[1].contains("bytes of data.") &&
                                !parts[1].contains(" packets transmitted, ")) {

                            String pingResultStr = parts[0] + "|";
                            pingResultStr += parts[1].contains("time=") + "|";

                            if (parts[1].contains("time=")) {
                                // The value between the last "time=" and the last "ms" is parsed
                                // as a float. For "time=12.3 ms" the substring is "12.3 ", which
                                // parses as 12.3. A line that has "time=" but no "ms" is skipped
                                // entirely. A parse failure is logged, and only that entry is
                                // lost.
                                int timeIdxStart = parts[1].lastIndexOf("time=");
                                int msIdxEnd = parts[1].lastIndexOf("ms");
                                if (timeIdxStart >= 0 && msIdxEnd >= 0) {
                                    pingResultStr += Float.valueOf(parts[1].substring(timeIdxStart + 5, msIdxEnd));
                                } else {
                                    continue;
                                }
                            }
                            pingResultsList.add(pingResultStr);
                        }

                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            CellInfo2 ci = new CellInfo2();
            ci.setSignalStrength(t.getSignalStrength());
            ci.setLinkSpeed(t.getLinkSpeed());
            ci.setCellId(t.getCellId());
            ci.setPsc(t.getPsc());
            ci.setLac(t.getLac());

            r.setClientInfo(c);
            r.setTestSettings(ts);
            r.setPackets(packetsList);
            r.setPingResults(pingResultsList);
            r.setCellInfo(ci);
            r.setNetworkType(t.getNetworkType());

            EDebug.l("JSON -> " + new Gson().toJson(r));

            sendToLogA(context, r, 0);

        } catch (Exception e) {
            EDebug.l(e);
            finish(true);
        }
    }

    /**
     * Stops location updates, interrupts the watchdog and notifies the listener. It may be called
     * more than once for a single run.
     */
    private void finish(boolean withError) {
        if (locationProvider != null) {
            locationProvider.stop();
        }
        if (watchdogThread != null) {
            watchdogThread.interrupt();
        }
        if (listener != null) {
            listener.onFinished(withError);
        }
    }

    private void startTcpTest(final Context context) {
        EDebug.l("AkamaiTest::startTCPTest()");
        tcpTest = new TcpTest(context, extras, new TestCallback() {

            @Override
            public void onFinished(boolean withError) {
                EDebug.l("AkamaiTest::TCP test finished!");
                reportResults(tcpTest);
            }
        });
        tcpTest.start();
    }

    /**
     * Entry point for a test run. The test starts once the first periodic location arrives, which
     * is requested every 10 seconds. The Bundle must carry "protocol" set to "UDP" or "TCP";
     * anything else finishes the test with an error.
     */
    public void start(final Context context, Bundle params) {
        extras = params;
        this.context = context.getApplicationContext();
        EDebug.l(params.toString());
        locationProvider = LocationProviderFactory.create(context);
        locationProvider.requestPeriodicLocation(10000, new LocationListener() {

            @Override
            public void onLocation(Location userLocation) {
                location = userLocation;

                // Every periodic update re-runs this block; only the first fix starts a test and
                // watchdog, later ones just refresh the location.
                if (location == null) {
                    EDebug.l("AkamaiTest::Can't get user location");
                    finish(true);
                    return;
                }
                EDebug.l("AkamaiTest::Got location");
                if (udpTest != null || tcpTest != null) {
                    return;
                }

                String protocol = extras.getString("protocol");
                if (protocol == null) {
                    finish(true);
                    return;
                }
                if (protocol.contentEquals("UDP")) {
                    startUdpTest(context);
                    startWatchdog();

                } else if (protocol.contentEquals("TCP")) {
                    startTcpTest(context);
                    startWatchdog();
                } else {
                    EDebug.l("@ AkamaiTest::Wrong protocol! Exit!");
                    finish(true);
                }
            }

            @Override
            public void onFailed(String errMsg) {
                EDebug.l("@ AkamaiTest::requestPeriodicLocation:onFailed(): " + errMsg);
                finish(true);
            }
        });
    }

    /**
     * Posts the report, wrapped with device, network and location fields, to the "/loga" endpoint.
     * The base URL comes from the build check unless a configured override is set.
     */
    public void sendToLogA(Context context, TestReport result, final int retry) {
        EDebug.l("AkamaiTest::SendToLogA - START");
        HttpURLConnection connection = null;
        int responseCode = -1;
        JSONObject json = new JSONObject();

        this.context = context;

        try {

            String url_web = FreeBuildCheck.getInstance(context).getBaseUrl();
            String override = ConfigUtils.getUrlOverride(context);
            if (override != null) {
                url_web = override;
            }
            String url = url_web + "/loga";

            EDebug.l("AkamaiTest:SendToLogA: URL -> " + url);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            // Without a location yet, wait up to about 8 seconds for a one-time fix
            Location myLocation = location;
            if (location == null) {
                final Location[] lh = new Location[1];
                lh[0] = null;
                locationProvider.requestOneTimeLocation(new LocationListener() {

                    @Override
                    public void onLocation(Location userLocation) {
                        lh[0] = userLocation;
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        EDebug.l("@ AkamaiTest::SendToLogA:requestOneTimeLocation:onFailed: " + errMsg);
                    }
                });
                int iterations = 0;
                while (iterations < 8 && lh[0] == null) {
                    NetworkUtils.sleep(1000);
                    iterations++;
                }
                location = lh[0];
                myLocation = location;
            }

            String operatingSystem = NetworkUtils.getOperatingSystem();
            String geoLocation = CountryResolver.getCountryCode(context, myLocation);
            String cityName = CountryResolver.getCityName(context, myLocation, true);
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;

            String appPackageName = context.getPackageName();
            String rssi = CellUtils.getRssi(context);
            String activeConnection = NetworkUtils2.getBssid(context);

            TelephonyManager tm = SubscriptionHelper.getInstance().getDataTelephonyManager(context);

            String simOp = "";
            String netOp = "";
            String cellularType = "";
            String dataTraffic = "";
            if (tm != null) {
                simOp = tm.getSimOperator();
                netOp = tm.getNetworkOperator();
                cellularType = CellUtils.getCellularType(context, tm);
                dataTraffic = NetworkUtils.getActiveConnection(context, tm);
            }

            GsmCellLocation gsmCellLocation = null;
            try {
                // tm can be null here. In that case the resulting exception is caught and simply
                // means no GSM cell data.
                CellLocation cl = tm.getCellLocation();
                if (cl instanceof GsmCellLocation) {
                    gsmCellLocation = (GsmCellLocation) cl;
                }
            } catch (Exception e) {
                gsmCellLocation = null;
            }

            String cid = null;
            String lac = null;
            String psc = null;

            if (gsmCellLocation != null) {
                cid = String.valueOf(gsmCellLocation.getCid());
                lac = String.valueOf(gsmCellLocation.getLac());
                psc = String.valueOf(gsmCellLocation.getPsc());
            }

            String simpleSignalStrength = CellUtils.getSignalStrengthString(context);

            HashMap<String, String> moreCellularInfo = CellUtils.getCellularInfo(context);

            Boolean charging = NetworkUtils.isCharging(context);
            if (charging != null) {
                json.put("Charging", charging ? 1 : 0);
            }

            if (location != null) {
                json.put("Lat", location.getLatitude());
                json.put("Lon", location.getLongitude());
                json.put("Acc", location.getAccuracy());
            }
            if (geoLocation != null && !geoLocation.isEmpty()) {
                json.put("CountryCodeL", geoLocation);
            }
            if (cityName != null && !cityName.isEmpty()) {
                json.put("CityName", cityName);
            }
            if (operatingSystem != null && !operatingSystem.isEmpty()) {
                json.put("OS", operatingSystem);
            }
            if (netOp != null && !netOp.isEmpty()) {
                json.put("NetworkOperator", netOp);
            }
            if (simOp != null && !simOp.isEmpty()) {
                json.put("SimOperator", simOp);
            }
            if (cellularType != null && !cellularType.isEmpty()) {
                json.put("CellularType", cellularType);
            }
            if (rssi != null && !rssi.isEmpty()) {
                json.put("RSSI", rssi);
            }
            if (cid != null && !cid.isEmpty()) {
                json.put("CID", cid);
            }
            if (lac != null && !lac.isEmpty()) {
                json.put("LAC", lac);
            }
            if (psc != null && !psc.isEmpty()) {
                json.put("PSC", psc);
            }
            Integer linkSpeed = NetworkUtils2.getLinkSpeed(context);
            if (linkSpeed != null) {
                json.put("LinkSpeed", linkSpeed);
            }

            if (moreCellularInfo != null && !moreCellularInfo.isEmpty()) {
                // Entries from the extra cellular map are written after the fixed keys, so a
                // matching key overwrites the value set above.
                for (Map.Entry<String, String> entry : moreCellularInfo.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            if (simpleSignalStrength != null && !simpleSignalStrength.isEmpty()) {
                json.put("SignalStrengthString", simpleSignalStrength);
            }
            if (activeConnection != null && !activeConnection.isEmpty()) {
                json.put("BSSID", activeConnection);
            }

            // UniqueID
            String uniqueID = "NONE";
            // The unique id is sent only when the resolved country is not a GDPR country.
            // Otherwise the field is the literal "NONE".
            if (!GdprChecker.isGdprCountry(context, geoLocation)) {
                uniqueID = SettingsStore.getInstance(context).getUniqueId();
            }

            Gson gson = new Gson();
            String jsonResult = gson.toJson(result);
            EDebug.l(jsonResult);

            json.put("ActiveConnection", dataTraffic);
            json.put("DeviceInfo", deviceInfo);
            json.put("PackageName", appPackageName);
            json.put("TestResult", ReportEncoder.encode(jsonResult));
            json.put("UniqueID", uniqueID);
            String versionWithBuildStr = "4.2.284"
                    + "|" + CellUtils.getAppVersion(context);
            json.put("Version", versionWithBuildStr);
            String osVersionStr = Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE;
            json.put("OSVersion", osVersionStr);
            json.put("Retry", String.valueOf(retry));

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            String data = json.toString().replace("\\\\u", "\\u");
            EDebug.l("AkamaiTest:: -> SendToLogA: Prepared data -> " + data);
            out.writeBytes(data);
            out.flush();
            out.close();

            responseCode = connection.getResponseCode();
            EDebug.l("AkamaiTest::SendToLogA:Response:" + connection.getResponseMessage());
            EDebug.l("AkamaiTest::SendToLogA:Retry:" + retry + ":" + responseCode);

            int packetsCount = -1;
            int pingResultsCount = -1;

            if (result.getPackets() != null) {
                packetsCount = result.getPackets().size();
            }
            if (result.getPingResults() != null) {
                pingResultsCount = result.getPingResults().size();
            }

            // Only HTTP 200 finishes without error; other codes are retried below, and the last
            // failure finishes with an error.
            if (responseCode == 200) {
                finish(false);
            }

        } catch (Exception e) {
            EDebug.l(e, "AkamaiTest::SendToLogA: %d", retry);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Any outcome other than HTTP 200, including an exception that leaves the code at -1, is
        // retried by recursion. That allows retries 1 through 3, which is four attempts in total.
        // The retry count also travels in the "Retry" field of the payload.
        if (responseCode != 200 && retry < 3) {
            int r = retry + 1;
            EDebug.l("AkamaiTest::SendToLogA:Retry:" + r + ":" + responseCode);
            sendToLogA(context, result, r);
        } else if (responseCode != 200 && retry == 3) {
            if (location == null) {
                finish(true);
                return;
            }

            EDebug.l("! AkamaiTest::BACKUP! -> " + json.toString());
            try {
                // The "Backup" time is added after the failed sends, so only the stored copy
                // carries it.
                json.put("Backup", System.currentTimeMillis());

                BackupEntry backupEntry = new BackupEntry();
                backupEntry.timestamp = System.currentTimeMillis();
                backupEntry.type = "logA";
                backupEntry.data = json.toString();

                AppDatabase.getInstance(context).backupDao().insert(new BackupEntry[]{backupEntry});
            } catch (Exception e) {
                EDebug.l(e);
            }

            finish(true);

        }
    }

    /**
     * Re-posts a JSON string saved by sendToLogA. It returns true only on HTTP 200 and false on
     * any other code or exception.
     */
    public boolean sendBackupToLogA(Context context, String data) {
        EDebug.l("AkamaiTest::SendBackupToLogA - START");
        HttpURLConnection connection = null;

        try {
            String url_web = FreeBuildCheck.getInstance(context).getBaseUrl();
            String override = ConfigUtils.getUrlOverride(context);
            if (override != null) {
                url_web = override;
            }
            String url = url_web + "/loga";

            EDebug.l("AkamaiTest:SendBackupToLogA: URL -> " + url);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            data = data.replace("\\\\u", "\\u");

            EDebug.l("AkamaiTest::SendBackupToLogA: Prepared data -> " + data);

            out.writeBytes(data);
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();
            EDebug.l("AkamaiTest::SendBackupToLogA:responseCode -> " + responseCode);

            if (responseCode == 200) {
                return true;
            }

        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }
}
