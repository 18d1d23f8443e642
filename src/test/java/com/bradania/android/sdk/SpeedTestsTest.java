package com.bradania.android.sdk;

import static com.bradania.android.sdk.SdkHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.core.SpeedTestRunner;
import com.bradania.android.sdk.speedtest.SpeedTestTask;
import com.bradania.android.sdk.util.SettingsStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's internet test (behind the licence gate) and Wi-Fi test against the stand-in and 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestsTest {
    private SdkHost host;
    /**
     * These are thread-safe collections because SDK threads add events while the test thread reads
     * them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Object> last = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(recorder(WifiSpeedTestListener.class));
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(recorder(SpeedTestListener.class));
    }

    /** A listener that records each callback's name and last argument. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // The test instance answers equals, hashCode and toString, so the proxy works as a map
            // key or in a message.
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
            events.add(m.getName());
            // Only non-null last arguments are kept, so a null leaves the previous value in place.
            if (args != null && args[args.length - 1] != null) last.put(m.getName(), args[args.length - 1]);
            return null;
        }));
    }

    private boolean ended() {
        // Any one of the four terminal callbacks ends a run.
        return events.contains("onTestFinished") || events.contains("onTestFatalError") || events.contains("onTestInterrupted")
                || events.contains("onFetchServerFailed");
    }

    /** Whether a live thread's class or name contains this text. */
    private static boolean running(String text) {
        // OkHttp names a call's thread after its URL, so matching on class plus name covers both
        // kinds of thread.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && (t.getClass().getName() + " " + t.getName()).contains(text));
    }

    @Test
    public void internetTestRunsEveryUploadTypeToAResultAndLogsIt() throws Exception {
        for (int type = 0; type <= 2; type++) {
            events.clear();
            SpeedTestOptions options = new SpeedTestOptions();
            options.setSpeedTestType(type);
            options.setDownloadTimeMs(1000);
            options.setUploadTimeMs(1000);
            SpeedTestRunner.startTest(host.app, null, options);
            assertTrue(await(this::ended, 60000));
            assertTrue("type " + type + ": " + events, events.contains("onTestFinished"));
            SpeedTestResult result = (SpeedTestResult) last.get("onTestFinished");
            assertTrue(result.getPing() >= 0 && result.getPacketLoss() != null && result.getDownloadSpeed() > 0);
            assertTrue("type " + type, result.getUploadSpeed() > 0);
            assertEquals("http://127.0.0.1", result.getServerInfo());
            assertTrue("type " + type, await(() -> !running("OkHttp https://127.0.0.1/"), 5000));
        }
        // There is one result log per finished run, three in all.
        assertTrue(await(() -> host.posts("/logs") == 3, 10000));
        assertTrue(host.server.bodies.get("/logs").contains("\"TestResult\""));
    }

    @Test
    public void ungatedStartRunsAndIsInterruptedAndBestServerIsFound() throws Exception {
        BradaniaSDK.SpeedTest.startTest(host.app);
        assertTrue(await(() -> events.contains("onPingStarted"), 10000));
        BradaniaSDK.SpeedTest.interruptTest();
        assertTrue(await(this::ended, 10000));
        assertTrue(events.toString(), events.contains("onTestInterrupted"));
        // Interrupting the test also ends the packet-loss thread.
        assertTrue(await(() -> !running("PacketLossTest"), 5000));

        Server[] best = new Server[1];
        BradaniaSDK.SpeedTest.getBestServer(host.app, server -> best[0] = server);
        assertTrue(await(() -> best[0] != null, 10000));
        assertEquals("127.0.0.1", best[0].Domain);
    }

    @Test
    public void emptyServerListIsReportedAndTheTaskCanStartAgain() throws Exception {
        HttpServer list = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        list.createContext("/servers", exchange -> {
            // Length 2 is the byte count of "[]".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        list.start();
        try {
            SettingsStore.getInstance(host.app).setServerUrl("http://127.0.0.1:" + list.getAddress().getPort());
            // The same task serves both runs, so the second run shows a failed fetch leaves it
            // able to start again.
            SpeedTestTask task = new SpeedTestTask(null);
            task.setListener(recorder(SpeedTestListener.class));
            task.setOptions(new SpeedTestOptions());
            for (int run = 0; run < 2; run++) {
                events.clear();
                task.startAsync(host.app);
                assertTrue("run " + run + ": " + events, await(() -> events.contains("onFetchServerFailed"), 10000));
                assertEquals(17, last.get("onFetchServerFailed"));
                Thread.sleep(300); // the run's thread ends
            }
        } finally {
            list.stop(0);
        }
    }

    @Test
    public void serviceStateAndWifiSignalChangesDuringATestAreLogged() throws Exception {
        host.storeConfig("", "");
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Default data subscription 1 maps to this manager, so the shadowed service states reach
        // the SDK.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        SpeedTestOptions options = new SpeedTestOptions();
        options.setDownloadTimeMs(1000);
        options.setUploadTimeMs(1000);
        SpeedTestRunner.startTest(host.app, null, options);
        // The state changes wait for the download to start, so they fall inside the test.
        assertTrue(await(() -> events.contains("onDownloadTestStarted"), 20000));
        for (int state : new int[]{ServiceState.STATE_OUT_OF_SERVICE, ServiceState.STATE_IN_SERVICE}) {
            ServiceState serviceState = new ServiceState();
            serviceState.setState(state);
            shadowOf(telephony).setServiceState(serviceState);
            Thread.sleep(100);
        }
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-40);
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertTrue(await(() -> events.contains("onTestFinished"), 60000));
        assertTrue(await(() -> host.posts("/logs") == 1, 10000));
        String log = host.server.bodies.get("/logs");
        // Both voice states, in ServiceState's text form, must be in the log.
        assertTrue(log.contains("mVoiceRegState=1(OUT_OF_SERVICE)") && log.contains("mVoiceRegState=0(IN_SERVICE)"));
        // -40 must appear inside the WifiRSSISamples string value.
        assertTrue(log.matches(".*\"WifiRSSISamples\":\"[^\"]*-40.*"));
    }

    @Test
    public void resultLogThatCannotBeSentIsBackedUp() throws Exception {
        host.storeConfig("\"settings\": {", "\"settings\": {\"sendingResults\": {\"url\": \"http://127.0.0.1:1\", \"appIds\": [\""
                + SdkHost.PKG + "\"]}, ");
        SpeedTestOptions options = new SpeedTestOptions();
        options.setDownloadTimeMs(1000);
        options.setUploadTimeMs(1000);
        SpeedTestRunner.startTest(host.app, null, options);
        assertTrue(await(() -> events.contains("onTestFinished"), 60000));
        List<BackupEntry> backups = new CopyOnWriteArrayList<>();
        assertTrue(await(() -> {
            // Room rejects queries on the main thread, where Robolectric runs the test, so the
            // read goes to its own thread.
            Thread read = new Thread(() -> backups.addAll(AppDatabase.getInstance(host.app).backupDao().getAll()));
            read.start();
            try {
                read.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return !backups.isEmpty();
        }, 10000));
        assertEquals("logS", backups.get(0).type);
        assertEquals(0, host.posts("/logs"));
    }

    @Test
    public void wifiTestPingsAndMeasuresTheGateway() throws Exception {
        BradaniaSDK.WifiSpeedTest.startTest(host.app, 60, 1.0);
        assertTrue(await(this::ended, 20000));
        WifiSpeedTestResult result = (WifiSpeedTestResult) last.get("onTestFinished");
        assertEquals("127.0.0.1", result.gateway);
        assertTrue(result.ping >= 0 && result.speed > 0);
        // The ping must finish before any progress is reported.
        assertTrue(events.indexOf("onPingFinished") < events.indexOf("onTestProgress"));
    }

    @Test
    public void wifiTestErrors() throws Exception {
        BradaniaSDK.WifiSpeedTest.startTest(host.app, 60, 30.0);
        assertTrue(await(() -> events.contains("onTestProgress"), 20000));
        BradaniaSDK.WifiSpeedTest.interruptTest();
        assertTrue(await(this::ended, 5000));
        assertEquals(WifiSpeedTestError.USER_STOPPED_TEST, ((WifiSpeedTestError) last.get("onTestInterrupted")).getErrorID());

        Thread.sleep(300); // the interrupted test's thread ends
        events.clear();
        // With no gateway in the DHCP info, the test must stop with NO_CONNECTION before any ping.
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        BradaniaSDK.WifiSpeedTest.startTest(host.app, 60, 1.0);
        assertTrue(await(this::ended, 5000));
        assertEquals(WifiSpeedTestError.NO_CONNECTION, ((WifiSpeedTestError) last.get("onTestFatalError")).getErrorID());
        assertFalse(events.contains("onPingStarted"));
    }
}
