package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.Models.PacketLossResult;
import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.PacketLossTwamp;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.VoIP.VoIPTask;
import com.bradania.android.sdk.webprobe.CellUtils;
import com.bradania.android.sdk.webprobe.ProbeCommandRunner;
import com.bradania.android.sdk.webprobe.ProbeRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
/** The SDK's probe commands through their runner (VoIP and YouTube behind the licence gate), on loopback. */
public class ProbeCommandsTest {
    private SdkHost host;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        server = host.server;
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** A config job's SPEEDTESTCLIENT command, as ConfigJobHelper builds it, runs the SDK speed test and logs to logc. */
    @Test
    public void configJobSpeedTestIsLogged() throws Exception {
        String target = "[{\"PingHostname\":\"127.0.0.1\",\"DownloadURL\":\"" + server.getBaseUrl() + "/cmd/image31.jpg\",\"UploadURL\":\""
                + server.getBaseUrl() + "/cmd/upload.php\"}]";
        ProbeRequest request = new ProbeRequest();
        request.clientName = "SProbeSDK-4.2.284";
        request.timestamp = String.valueOf(System.currentTimeMillis());
        request.command = "PROBE|id=7<CMD>SPEEDTESTCLIENT|WifiServers=" + target + "|SimServers=" + target + "|DownloadTime=1000|UploadTime=1000|";
        request.type = "logc";
        // A one-element array, because the lambda can only write through an effectively final
        // local.
        String[] result = {null};
        // The probe blocks, so it runs on its own thread while await below keeps idling the main
        // looper for it.
        Thread probe = new Thread(() -> result[0] = CellUtils.runProbe(host.app, request));
        probe.start();
        // The await result is not checked: if 90 s pass with no result, result[0] is still null
        // and the next line throws a NullPointerException.
        SdkHost.await(() -> !probe.isAlive(), 90000);
        assertTrue(result[0], result[0].startsWith("SPEEDTESTCLIENT|Download="));
        assertFalse(result[0], result[0].contains("ERROR"));
        assertTrue(server.requests.contains("GET /cmd/image31.jpg") && server.requests.contains("POST /cmd/upload.php"));
        String log = server.bodies.get("/logc");
        // The log must hold the request header, the command's result, and the client name followed
        // by the host package.
        assertTrue(log, log.contains("PROBE|id=7") && log.contains("SPEEDTESTCLIENT|Download=")
                && log.contains("SProbeSDK-4.2.284|" + SdkHost.PKG + "|1.0"));
    }

    /** The VoIP test behind the licence gate: BaseProbe's request through runTask, to the stand-in's echo. */
    @Test
    public void voipCallReachesListener() {
        ProbeRequest request = new ProbeRequest();
        request.clientVersion = "SProbeSDK-4.2.284";
        request.timestamp = String.valueOf(System.currentTimeMillis());
        request.command = "PROBE|id=VOIP-UI-TEST<CMD>VOIP|serverIP=127.0.0.1|callAttemptCount=2|callDuration=300|payloadTypeValue=4|sipTimeout=1000|rtpTimeout=1000";
        request.logType = "logc";
        List<Integer> progress = new ArrayList<>();
        VoIPCallTaskResult[] result = {null};
        // runTask returns only after the callbacks are done, so the assertions below read their
        // values without waiting.
        CellUtils.runTask(host.app, request, new VoIPTask.VoIPTaskListener() {
            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onResult(VoIPCallTaskResult r) {
                result[0] = r;
            }
        });
        // Progress moves in steps of 100 / callAttemptCount: with 2 attempts, 50 and then 100.
        assertEquals("[50, 100]", progress.toString());
        assertEquals(2, result[0].successfulCalls);
        // The echo returns every packet, so received equals sent.
        assertTrue(result[0].toString(), result[0].packetsSent > 10 && result[0].packetsReceived == result[0].packetsSent);
        assertTrue(result[0].toString(), result[0].mos > 3);
        assertTrue(server.bodies.get("/logc").contains("VOIP|CallAttempts=2|SuccessfulCalls=2"));
    }

    /** The YouTube test's command (behind the licence gate) loads the page from the stand-in. */
    @Test
    public void youtubePageLoads() {
        String result = ProbeCommandRunner.run(host.app, "PAGELOADWPTCEF|url=http://videotest.example/YoutubeVideoTestAndroid.html?v=kTJczUoc26U"
                + "|script=x|getDomains=1|afterFrameLoadTimeout=15000");
        assertTrue(result, result.startsWith("PAGELOADWPTCEF|pageLoadTime=") && result.contains("|domains=127.0.0.1"));
        assertFalse(result, result.contains("ERROR"));
        assertTrue(server.requests.contains("GET /YoutubeVideoTestAndroid.html"));
    }

    @Test
    public void twampReturnsLossFigures() {
        String result = PacketLossTwamp.runTest("host=127.0.0.1|port=" + StandInServer.ECHO_PORT + "|packetCount=5|interval=20");
        // the echo answers every packet, within the same millisecond on loopback
        assertTrue(result, result.startsWith("|PacketsSend=5|PacketLoss=") && !result.contains("ERROR"));
        // Exactly zero loss, with a delta of 0.
        assertEquals(result, 0.0, PacketLossTwamp.lastResult.packetLoss, 0);
    }

    @Test
    public void twampWithOneReplyReportsItsFigures() {
        String result = PacketLossTwamp.runTest("host=127.0.0.1|port=" + StandInServer.ECHO_PORT + "|packetCount=1|interval=20");
        // A single reply still gives full figures: loss 0.0, jitter 0 and a minimum.
        assertTrue(result, result.startsWith("|PacketsSend=1|PacketLoss=0.0") && result.contains("|Jitter=0|") && result.contains("|min="));
        assertEquals(result, 0, PacketLossTwamp.lastResult.jitter);
    }

    /** A run cut short (here by an interrupt) still closes its socket, so its receiver ends at the deadline. */
    @Test
    public void interruptedTwampReleasesItsReceiver() throws Exception {
        // These are the threads alive before the run, so only threads this run starts are counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // This socket never replies, so the receiver can end only when its socket closes or its
        // deadline passes.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The interrupt flag is set beforehand, so the run stops early and returns "".
            Thread.currentThread().interrupt();
            assertEquals("", PacketLossTwamp.runTest("127.0.0.1", 2, silent.getLocalPort(), 20L, 44));
            // This clears the flag, or the sleep and join below would throw InterruptedException.
            Thread.interrupted();
            Thread.sleep(100);
            int receivers = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A receiver is recognised by PacketLossTwamp frames in its stack.
                if (!before.contains(t) && Arrays.toString(t.getStackTrace()).contains("PacketLossTwamp")) {
                    receivers++;
                    t.join(3000);
                    assertFalse(Arrays.toString(t.getStackTrace()), t.isAlive());
                }
            }
            // The run starts exactly one receiver.
            assertEquals(1, receivers);
        }
    }

    @Test
    public void packetLossBeforeAnyRunIsNull() throws Exception {
        // Static state outlives a test, so the URL is cleared to match the state before any run.
        Field url = PacketLossTest.class.getDeclaredField("testServerUrl");
        url.setAccessible(true);
        url.set(null, null);
        assertNull(PacketLossTest.getPacketLoss());
    }

    /** Six packets with the third one lost: runs of 2 and 3, one gap that is loss, not reordering. */
    @Test
    public void packetLossCountsInOrderRuns() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread reflector = new Thread(() -> {
                byte[] buf = new byte[2048];
                // The loop handles exactly the six packets, and a receive or send error ends the
                // reflector early.
                for (int n = 0; n < 6; n++) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        peer.receive(p);
                        // Index 2 is dropped, so indices 0–1 and 3–5 come back: runs of 2 and 3.
                        if (n == 2) continue;
                        byte[] reply = (new String(buf, 0, p.getLength()) + "|" + n + "|" + n).getBytes();
                        peer.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            reflector.start();
            PacketLossTest.startTest(host.app, "127.0.0.1", 6, peer.getLocalPort());
            reflector.join(5000);
            // The extra wait lets the last reply be counted before the result is read.
            Thread.sleep(200);
            PacketLossResult r = PacketLossTest.getPacketLoss();
            PacketLossTest.stopTest();
            assertEquals(2, (int) r.minSequential);
            assertEquals(3, (int) r.maxSequential);
            assertEquals(0, (int) r.packetsOutOfOrder);
        }
    }

    @Test
    public void packetLossRunWithoutGapsIsOneRun() throws Exception {
        PacketLossTest.startTest(host.app, "127.0.0.1", 4, StandInServer.UDP_PORT);
        Thread.sleep(1000);
        PacketLossResult r = PacketLossTest.getPacketLoss();
        PacketLossTest.stopTest();
        assertEquals(4, (int) r.minSequential);
        assertEquals(4, (int) r.maxSequential);
    }

    @Test
    public void upnpHeaderWithoutFinalLineEnd() {
        // The header ends without a trailing CRLF, and its last line must still be parsed.
        UPnPDevice device = new UPnPDevice("127.0.0.1", "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://127.0.0.1:5000/rootDesc.xml");
        assertEquals("http://127.0.0.1:5000/rootDesc.xml", device.getLocation());
    }

    /** In the free build the VoIP and YouTube calls stop at the licence gate: no test starts, no callback. */
    @Test
    public void voipAndYoutubeStopAtTheLicenceGate() {
        List<String> calls = new ArrayList<>();
        BradaniaSDK.VoIPTest.startTest(host.app, "127.0.0.1", 300, 1, 1000, PayloadType.G723_2, new IVoIPTestListener() {
            public void onProgress(int progress) {
                calls.add("onProgress");
            }

            public void onResult(VoIPCallTaskResult result) {
                calls.add("onResult");
            }

            public void onFatalError(String message) {
                calls.add(message);
            }
        });
        BradaniaSDK.startYoutubeTest(host.app, new YouTubeTestListener() {
            public void onResult(YouTubeTestResult result) {
                calls.add("onResult");
            }

            public void onError(String message) {
                calls.add(message);
            }
        });
        // No VoIP thread was created, and neither listener got any call, not even an error.
        assertNull(BaseProbe.voipThread);
        assertEquals("[]", calls.toString());
    }

    /** Unknown commands and bad parameters give "ERROR" results (BaseProbe's onError). */
    @Test
    public void failedCommandsReportErrors() {
        // PING is not a command the runner knows.
        assertEquals("PING|ERROR=Unknown command", ProbeCommandRunner.run(host.app, "PING|host=127.0.0.1|"));
        // VOIP without its call parameters fails with an error result.
        assertTrue(ProbeCommandRunner.run(host.app, "VOIP|serverIP=127.0.0.1|").startsWith("VOIP|ERROR="));
    }
}
