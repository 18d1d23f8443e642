package com.quasarel.android.localwifispeedtesterpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ToggleButton;


import com.quasarel.android.localwifispeedtesterpro.fragments.GraphActivityForResult;
import com.quasarel.android.localwifispeedtesterpro.providers.WSTContentProvider;
import com.bradania.android.sdk.SdkHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import peer.UdpPeer;
import speedtest.TransferWorker;

/**
 * LAN test from the main screen's toggle against peers on 127.0.0.1: the app's own server mode,
 * the stand-in UDP peer, and samba, vsftpd, iperf and iperf3, which scripts/lan-peers.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LanSpeedTestTest {
    MainFragmentActivity main;

    @BeforeClass
    public static void peers() throws Exception {
        // The peers must be running before any test, and the script must exit with status 0.
        assertEquals(0, new ProcessBuilder("sh", "scripts/lan-peers.sh").inheritIO().start().waitFor());
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Wi-Fi's DHCP info gives the broadcast address: loopback here.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = 0x0100007f;
        dhcp.netmask = -1;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSSID("lan");
        shadowOf(wifi).setConnectionInfo(info);
        // FTP uses the pub directory. A UDP rate of 3000 is what pushes the bit rate past an int.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("edittextPrefFtpDirectory", "pub").putString("edittextPrefUdpRate", "3000").commit();
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.tabHost.setCurrentTabByTag("lan");
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls until done or 30 s pass; a timeout fails the test.
        assertTrue(SdkHost.await(done, 30000));
    }

    Cursor rows() {
        Cursor c = main.getContentResolver().query(WSTContentProvider.contentUri, null, null, null, null);
        // Leaves the cursor on the first row, the newest.
        c.moveToFirst();
        return c;
    }

    /** Runs the mode from the start toggle; returns the toast that ends it. */
    String toast(int mode, boolean upload, String address) throws Exception {
        ((RadioButton) main.findViewById(mode)).setChecked(true);
        ((RadioButton) main.findViewById(upload ? R.id.uploadRadio : R.id.downloadRadio)).setChecked(true);
        ((EditText) main.findViewById(R.id.serverAddress)).setText(address);
        // The toggle starts the LAN task. Waiting for the AsyncTask to finish, not for the toast,
        // makes the latest toast the one that ended it.
        main.startToggle.performClick();
        waitFor(() -> main.lanTask.getStatus() == AsyncTask.Status.FINISHED);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the mode from the start toggle; returns the saved row (newest) as mode, transfer, target. */
    String run(int mode, boolean upload, String address) throws Exception {
        // Any other toast fails here, before the row is read.
        assertEquals(main.getString(R.string.test_finished), toast(mode, upload, address));
        Cursor c = rows();
        return String.format("%s %s %s", c.getString(c.getColumnIndex("_mode")), c.getString(c.getColumnIndex("_transfer")),
                c.getString(c.getColumnIndex("_target")));
    }

    ShadowProgressDialog serverDialog() {
        // The first dialog shown is the server's progress dialog, but only when server mode was
        // started first.
        return shadowOf((android.app.ProgressDialog) ShadowDialog.getShownDialogs().get(0));
    }

    void cancelServer() throws Exception {
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !((ToggleButton) main.findViewById(R.id.serverToggle)).isChecked());
    }

    /** Discovery's list; a tap on its first row. */
    ListView discover() throws Exception {
        main.findViewById(R.id.discoverButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Tapping the first row either fills in the address or, when nothing was found, leaves it
        // empty.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return list;
    }

    @Test
    public void serverModeAnswersTcpUploadAndPushDownload() throws Exception {
        main.findViewById(R.id.serverToggle).performClick();
        String waiting = main.getString(R.string.task_dlg_waiting_msg);
        // Gives the server time to listen before the client connects.
        Thread.sleep(500);
        assertEquals("TCP Up 127.0.0.1:4444", run(R.id.tcpRadio, true, "127.0.0.1"));
        // 10 MB in 4096-byte blocks: 2442 blocks, 80019 kbit, counted by the server too
        assertEquals("80019", rows().getString(rows().getColumnIndex("_sent_data_size")));
        // 2442 × 4096 = 10,002,432 bytes, and 10,002,432 / 1,048,576 ≈ 9.54 MB.
        waitFor(() -> serverDialog().getMessage().toString().equals(main.getString(R.string.task_dlg_receiving_msg) + " 9.54 MB"));
        assertTrue(main.uploadSeries.getValues().length > 0 && main.progressBar.getProgress() == 100);
        // the server listens again for the next round and answers "push"
        waitFor(() -> serverDialog().getMessage().toString().startsWith(waiting));
        // Lets the server listen again before the download round.
        Thread.sleep(500);
        assertEquals("TCP Down 127.0.0.1:4444", run(R.id.tcpRadio, false, "127.0.0.1:4444"));
        // shown in the saved results; a tap opens its graph
        ListView history = main.findViewById(R.id.historyList);
        // A tap on the newest saved result must open its graph.
        history.performItemClick(null, 0, history.getAdapter().getItemId(0));
        assertEquals(GraphActivityForResult.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        cancelServer();
    }

    @Test
    public void serverModeEndsAPushOfZeroBytes() throws Exception {
        main.findViewById(R.id.serverToggle).performClick();
        Thread.sleep(500);
        try (Socket s = new Socket("127.0.0.1", 4444)) {
            // A hang fails after 5 s instead of blocking the test.
            s.setSoTimeout(5000);
            s.getOutputStream().write("push 0 1000\n".getBytes());
            // A push of 0 bytes sends nothing, so the first read sees the end of the stream.
            assertEquals(-1, s.getInputStream().read());
        }
        // the round ends and the server listens again
        waitFor(() -> serverDialog().getMessage().toString().startsWith(main.getString(R.string.task_dlg_sending_msg)));
        waitFor(() -> serverDialog().getMessage().toString().startsWith(main.getString(R.string.task_dlg_waiting_msg)));
        Thread.sleep(500);
        cancelServer();
    }

    // Counts this process's open sockets from /proc/self/fd, which works on Linux only. Links that
    // cannot be read are skipped.
    static long sockets() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(f -> {
                try {
                    return Files.readSymbolicLink(f).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void serverModeBroadcastsWithoutKeepingSockets() throws Exception {
        main.findViewById(R.id.serverToggle).performClick();
        Thread.sleep(1000);
        long open = sockets();
        // about one broadcast a second
        Thread.sleep(5000);
        // One extra socket in flight is allowed. A socket kept per broadcast would add about five
        // over 5 s.
        assertTrue(sockets() < open + 2);
        cancelServer();
    }

    @Test
    public void discoveryFindsServerModeAndTapFillsAddress() throws Exception {
        main.findViewById(R.id.serverToggle).performClick();
        ListView list = discover();
        // The server appears once, even though it keeps broadcasting.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("127.0.0.1", ((EditText) main.findViewById(R.id.serverAddress)).getText().toString());
        cancelServer();
    }

    @Test
    public void discoveryWithoutServerFindsNothing() throws Exception {
        ListView list = discover();
        assertTrue(list.getAdapter().getItem(0).toString().contains(main.getString(R.string.task_dlg_nothing_found)));
        assertEquals("", ((EditText) main.findViewById(R.id.serverAddress)).getText().toString());
    }

    @Test
    public void finishDialogsDeleteTheRowOrAddAComment() throws Exception {
        main.prefs.edit().putBoolean("checkboxPrefPromptOnFinish", false).commit();
        run(R.id.iperf3Radio, true, "127.0.0.1:5201");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete reaches the provider through the main looper.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, rows().getCount());
        run(R.id.iperf3Radio, true, "127.0.0.1:5201");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(comment).getView()).setText("kitchen");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("kitchen", rows().getString(rows().getColumnIndex("_comment")));
    }

    @Test
    public void pushDownloadFromPeerThatClosesEarlyFails() throws Exception {
        // The peer reads the request, sends 1000 bytes, then closes.
        try (ServerSocket peer = new ServerSocket(4456)) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    s.getInputStream().read(new byte[64]);
                    s.getOutputStream().write(new byte[1000]);
                } catch (IOException e) {
                    // the test fails on its own
                }
            }).start();
            assertEquals("Unknown error: The end of the source stream has been reached, peer possible closed the connection",
                    toast(R.id.tcpRadio, false, "127.0.0.1:4456"));
            // the end of the stream counts nothing
            assertEquals(1000, main.speedMeter.getProcessedDataSizeInByte());
        }
    }

    @Test
    public void rawDownloadStopsAtEndOfStreamAndCountsNoFailedRead() throws Exception {
        // A 10-byte stream read through a 4-byte buffer gives 4 + 4 + 2 bytes. Then the end of the
        // stream sets the error and counts nothing.
        TransferWorker ended = new TransferWorker(new ByteArrayInputStream(new byte[10]), null, new byte[4], 100);
        ended.startDownload();
        waitFor(() -> ended.getError() != null);
        // Waits so that any count made after the error would show in the total.
        Thread.sleep(200);
        assertEquals(10, ended.getBytesTransferred());
        // four bytes, then every read fails
        TransferWorker failing = new TransferWorker(new InputStream() {
            int n;

            @Override
            public int read() throws IOException {
                // The first four reads return one byte each; every read after that throws.
                if (n++ < 4) return 0;
                throw new IOException("gone");
            }
        }, null, new byte[4], 100);
        failing.startDownload();
        waitFor(() -> failing.getError() != null);
        Thread.sleep(200);
        failing.stop();
        // Only the four bytes count; the failed reads add nothing.
        assertEquals(4, failing.getBytesTransferred());
    }

    /** The SMB test file in the share that scripts/lan-peers.sh sets up. */
    static Path smbFile() {
        String dir = System.getenv("LAN_PEERS_DIR");
        // Falls back to /tmp/lan-peers when LAN_PEERS_DIR is unset.
        return Paths.get(dir == null ? "/tmp/lan-peers" : dir, "smb", "localwifispeedtest.output");
    }

    static boolean smb2Released() {
        // True once no thread named "Packet Reader for …" remains.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Packet Reader for"));
    }

    @Test
    public void smbDownloadOfAShortFileCountsItAndSmb2IsReleased() throws Exception {
        String end = "Unknown error: The end of the source stream has been reached. Try to run an upload test before downloading";
        // A 1000-byte file ends before the download does, so the download ends with the
        // end-of-stream toast.
        Files.write(smbFile(), new byte[1000]);
        assertEquals(end, toast(R.id.smb1Radio, false, "127.0.0.1/lwst"));
        // The 1000 bytes read before the end still count.
        assertEquals(1000, main.speedMeter.getProcessedDataSizeInByte());
        assertEquals(end, toast(R.id.smb2Radio, false, "127.0.0.1/lwst"));
        assertEquals(1000, main.speedMeter.getProcessedDataSizeInByte());
        waitFor(LanSpeedTestTest::smb2Released);
        // no file to open after connecting
        Files.delete(smbFile());
        // The share connects, but there is no file to open.
        assertTrue(toast(R.id.smb2Radio, false, "127.0.0.1/lwst").startsWith("Unknown error: STATUS_OBJECT_NAME_NOT_FOUND"));
        waitFor(LanSpeedTestTest::smb2Released);
    }

    @Test
    public void udpAgainstPeerAboveTheIntRate() throws Exception {
        UdpPeer peer = new UdpPeer(4455);
        peer.start();
        try {
            // 3000 Mbit/s is past an int of bits per second
            assertEquals("UDP Up 127.0.0.1:4455", run(R.id.udpRadio, true, "127.0.0.1:4455"));
            // the result dialog compares what was sent with the count the peer answered
            assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                    .contains(String.format("Received by the server: %s bytes", main.speedMeter.getUdpReceviedDataString())));
            assertEquals("UDP Down 127.0.0.1:4455", run(R.id.udpRadio, false, "127.0.0.1:4455"));
        } finally {
            peer.close();
        }
    }

    @Test
    public void smb1() throws Exception {
        assertEquals("SMB Up 127.0.0.1/lwst (SMBv1)", run(R.id.smb1Radio, true, "127.0.0.1/lwst"));
        assertEquals("SMB Down 127.0.0.1/lwst (SMBv1)", run(R.id.smb1Radio, false, "127.0.0.1/lwst"));
    }

    @Test
    public void smb2() throws Exception {
        // The saved transfer shows the dialect negotiated; SMBv3 is expected here.
        assertTrue(run(R.id.smb2Radio, true, "127.0.0.1/lwst").startsWith("SMB Up 127.0.0.1/lwst (SMBv3"));
        // the latency is measured to the server, not to "server/share"
        assertNotEquals("N/A", rows().getString(rows().getColumnIndex("_latency")));
        assertTrue(run(R.id.smb2Radio, false, "127.0.0.1/lwst").startsWith("SMB Down 127.0.0.1/lwst (SMBv3"));
        waitFor(LanSpeedTestTest::smb2Released);
    }

    @Test
    public void ftpWithUserAndDirectory() throws Exception {
        // The saved FTP target drops the port.
        assertEquals("FTP Up 127.0.0.1", run(R.id.ftpRadio, true, "127.0.0.1:2121"));
        assertEquals("FTP Down 127.0.0.1", run(R.id.ftpRadio, false, "127.0.0.1:2121"));
    }

    @Test
    public void iperf() throws Exception {
        assertEquals("iPerf Up 127.0.0.1:5001", run(R.id.iperfRadio, true, "127.0.0.1:5001"));
        assertEquals("iPerf Down 127.0.0.1:5001", run(R.id.iperfRadio, false, "127.0.0.1:5001"));
    }

    @Test
    public void iperf3() throws Exception {
        assertEquals("iPerf3 Up 127.0.0.1:5201", run(R.id.iperf3Radio, true, "127.0.0.1:5201"));
        assertEquals("iPerf3 Down 127.0.0.1:5201", run(R.id.iperf3Radio, false, "127.0.0.1:5201"));
    }
}
