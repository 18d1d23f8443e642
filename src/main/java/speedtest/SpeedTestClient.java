/*
 * Runs one network throughput test against a host over one of several transports: SMBv1 through
 * jcifs, SMB2/3 through smbj, FTP through Commons Net, UDP, an external iperf or iperf3 process,
 * or plain TCP when no mode flag is set. runTest is a polling loop that stays idle until setBusy
 * (or waitForFinish) marks the client busy. Its first pass then opens the connection, wraps the
 * streams or socket in a TransferWorker, starts a latency probe and the transfer, and starts a
 * sampler thread that reports progress to the SampleListener. Later passes end the test once the
 * worker reports the target byte count or a timeout, and closeAll tears down that mode's
 * resources. The flags busy, testing, running, stopRequested and finished are plain fields shared
 * by the caller's thread, the sampler thread and stop().
 */
package speedtest;

import android.graphics.Color;
import android.util.Log;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.auth.NtlmAuthenticator;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.quasarel.android.localwifispeedtesterpro.gui.SpeedMeter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.EnumSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class SpeedTestClient {
    /**
     * Set only in process mode; closeAll waits up to one second for it to exit and then destroys
     * it.
     */
    Process process;
    /**
     * runTest only sleeps in 100 ms steps until this is true; closeAll clears it.
     */
    public boolean busy;
    private boolean downloadMode;
    InetAddress remoteAddress;
    private int udpRate;
    /**
     * Rebuilt on every test by runTest's first pass; closeAll and stop() act on whichever worker
     * is current.
     */
    TransferWorker worker;
    private BufferedInputStream socketIn;
    private BufferedOutputStream socketOut;
    private DiskShare diskShare;
    private SMBClient smbClient;
    private Session smbSession;
    private Connection smbConnection;
    private DatagramSocket udpSocket;
    private Socket tcpSocket;
    private String host;
    private int port;
    private String tmpDir;
    private FTPClient ftpClient;
    private boolean useIperf3;
    private String ftpUser;
    private String ftpPassword;
    private String ftpDirectory;
    private String iperfBinary;
    private String iperf3Binary;
    private SmbFile smbFile;
    private String smbUser;
    private String smbPassword;
    private String smbDomain;
    private SpeedMeter speedMeter;
    /**
     * Length in bytes of the buffer createPayload builds for the worker; its last byte is a
     * newline.
     */
    public int payloadSize;
    /**
     * Target byte count: runTest ends the test once the worker reports at least this many bytes,
     * and the iperf commands pass it with -n.
     */
    public long totalBytes;
    public boolean failed;
    /**
     * Checked at the top of every runTest pass, where it triggers closeAll; set by stop() and by
     * runTest itself when the target is reached.
     */
    private boolean stopRequested;
    private SampleListener listener;
    /**
     * Loop condition of the sampler thread; clearing it makes the sampler send one final sample
     * and exit.
     */
    private boolean running;
    private boolean udpMode;
    private OutputStream outStream;
    private InputStream inStream;
    private boolean smbMode;
    private boolean smb2;
    private SmbFileOutputStream smbOut;
    private SmbFileInputStream smbIn;
    private boolean ftpMode;
    private boolean processMode;
    public boolean testing;
    /**
     * Set by closeAll and by runTest's exits; breaks the runTest loop, and stop() waits on it for
     * up to 5 seconds.
     */
    private boolean finished;
    /**
     * Used only by the iperf3 command, where -P is added only for values above 1.
     */
    private int parallelStreams;
    long sampleTime;
    private int okColor;
    private int failColor;

    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms.
     */
    public static long nanosToMillis(long nanos) {
        return nanos / 1000000L;
    }

    /**
     * The binary string is split on whitespace, so it may carry extra leading arguments; for
     * example "iperf -u" with port 5001 and 1000000 bytes gives [iperf, -u, -c, host, -p, 5001,
     * -i, 0.5, -n, 1000000].
     */
    private static List<String> iperfCommand(String binary, String host, int port, long totalBytes) {
        List<String> cmd = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(binary);
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        cmd.add("-c");
        cmd.add(host);
        cmd.add("-p");
        cmd.add(String.valueOf(port));
        cmd.add("-i");
        cmd.add("0.5");
        cmd.add("-n");
        cmd.add(String.valueOf(totalBytes));
        return cmd;
    }

    private Process startIperf(String host, int port, long totalBytes) throws IOException {
        List<String> cmd = iperfCommand(iperfBinary, host, port, totalBytes);
        // The single-stream run asks for CSV reports ("-y C"), which worker.startCsvTest reads; a
        // download reverses the direction with -R, which iperf does not take with -C.
        cmd.add("-y");
        cmd.add("C");
        cmd.add(downloadMode ? "-R" : "-C");
        // exec with an argument array starts the program directly, so no shell parses the host or
        // the other arguments.
        return Runtime.getRuntime().exec(cmd.toArray(new String[0]));
    }

    private Process startIperf3(String host, int port, long totalBytes, boolean iperfDownload, int streams) throws IOException {
        List<String> cmd;
        Runtime rt;
        rt = Runtime.getRuntime();
        cmd = iperfCommand(iperf3Binary, host, port, totalBytes);
        if (iperfDownload) {
            cmd.add("-R");
        }
        // --forceflush makes iperf3 flush each interval report as it is written, so the reader
        // sees reports while the run is still going.
        cmd.add("--forceflush");
        if (streams > 1) {
            cmd.add("-P");
            cmd.add(String.valueOf(streams));
        }
        // A non-null environment array replaces the child's whole environment, so iperf3 runs with
        // TMPDIR as its only variable.
        return rt.exec(cmd.toArray(new String[0]), new String[]{String.format("TMPDIR=%s", tmpDir)});
    }

    /**
     * Opens the fixed output file on the SMBv1 path and keeps the stream in smbIn or smbOut for
     * the worker; returns "" on success or the exception message.
     */
    private String openSmbFile(boolean download, long requestedBytes) {
        try {
            NtlmPasswordAuthentication smbAuth = null;
            // An empty user name leads to credentials built from null domain, user and password
            // instead of the configured ones.
            if (smbUser.equals("")) {
                smbAuth = new NtlmPasswordAuthentication(null, null, null);
            } else {
                smbAuth = new NtlmPasswordAuthentication(smbDomain, smbUser, smbPassword);
            }
            smbFile = new SmbFile(String.format("smb://%s/localwifispeedtest.output", host), smbAuth);
            smbFile.setUseCaches(true);

            if (download) {
                // A download needs the file left by an earlier upload; only its existence is
                // checked here, not its size.
                if (!smbFile.exists()) {
                    return "Please run upload test before download in SMB client mode";
                }
                smbIn = new SmbFileInputStream(smbFile);
            } else {
                smbOut = new SmbFileOutputStream(smbFile);
            }
            return "";
        } catch (SmbException e) {
            return e.getMessage();
        } catch (MalformedURLException e) {
            return e.getMessage();
        } catch (UnknownHostException e) {
            return e.getMessage();
        }
    }

    /**
     * Parses host as server, then share, then an optional folder path, separated by '/' or,
     * failing that, by backslashes. For example, "nas/media/tests/a" gives server "nas", share
     * "media" and path "tests/a/localwifispeedtest.output", while "nas" alone returns the
     * wrong-address error.
     */
    private String connectSmb(boolean download) {
        SmbConfig cfg = SmbConfig.builder()
                .withSecurityProvider(new BCSecurityProvider())
                .withSoTimeout(10, TimeUnit.SECONDS)
                .withAuthenticators(new NtlmAuthenticator.Factory())
                .build();
        smbClient = new SMBClient(cfg);
        String[] pathparts = host.split("/");
        String server, share, path;
        server = share = path = "";
        if (pathparts.length <= 1) {
            // The regex "\\\\" matches a single backslash, so "nas\media" splits into nas and
            // media; this is tried only when splitting on '/' gives at most one part.
            pathparts = host.split("\\\\");
            if (pathparts.length <= 1) {
                return "Unknown error: wrong address";
            }
        }
        for (int i = 0; i < pathparts.length; i++) {
            if (i == 0) {
                server = pathparts[i];
                continue;
            }
            if (i == 1) {
                share = pathparts[i];
                continue;
            }
            // Each path segment is stripped of any leftover '/' and doubled backslash before the
            // segments are rejoined with '/'.
            pathparts[i] = pathparts[i].replace("\\\\", "");
            pathparts[i] = pathparts[i].replace("/", "");
            if (path.isEmpty()) {
                path = String.format("%s", pathparts[i]);
            } else {
                path = String.format("%s/%s", path, pathparts[i]);
            }
        }
        if (!path.isEmpty()) {
            path = String.format("%s/%s", path, "localwifispeedtest.output");
        } else {
            path = "localwifispeedtest.output";
        }
        try {
            // The connection, session and share are kept in fields so that getConnectionInfo and
            // closeAll can use them after this method returns.
            smbConnection = smbClient.connect(server);
            AuthenticationContext ac;
            if (smbUser.equals("")) {
                ac = AuthenticationContext.guest();
            } else {
                ac = new AuthenticationContext(smbUser, smbPassword.toCharArray(), smbDomain);
            }
            smbSession = smbConnection.authenticate(ac);
            diskShare = (DiskShare) smbSession.connectShare(share);
            if (download) {
                // FILE_OPEN opens only an existing file, so a download fails here unless an upload
                // has created the file. FILE_OVERWRITE_IF in the upload branch creates the file or
                // truncates it.
                inStream = diskShare.openFile(path, EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).getInputStream();
            } else {
                outStream = diskShare.openFile(path, EnumSet.of(AccessMask.GENERIC_ALL), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null).getOutputStream();
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            smbClient.close();
            return e.getMessage();
        } catch (RuntimeException e) {
            smbClient.close();
            throw e;
        }
    }

    /**
     * Each setup step returns its exception's message on failure, and "" means success, which is
     * what runTest tests for. Connecting has a 3 s timeout and reads a 5 s timeout.
     */
    private String connectTcp() {
        try {
            remoteAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return String.format("%s", e.getMessage());
        }
        tcpSocket = new Socket();
        try {
            tcpSocket.connect(new InetSocketAddress(remoteAddress, port), 3000);
        } catch (IOException e) {
            return String.format("%s", e.getMessage());
        }
        try {
            tcpSocket.setSoTimeout(5000);
        } catch (SocketException e) {
            return String.format("%s", e.getMessage());
        }
        try {
            // The output buffer is one byte under 64 KiB and the input buffer is 128 KiB; the
            // worker reads and writes through these wrappers, not the raw socket streams.
            socketOut = new BufferedOutputStream(tcpSocket.getOutputStream(), 64 * 1024 - 1);
        } catch (IOException e) {
            return String.format("%s", e.getMessage());
        }
        try {
            socketIn = new BufferedInputStream(tcpSocket.getInputStream(), 128 * 1024);
        } catch (IOException e) {
            return String.format("%s", e.getMessage());
        }
        return "";
    }

    private String connectUdp() {
        try {
            remoteAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return String.format("%s", e.getMessage());
        }
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setReceiveBufferSize(256 * 1024);
            udpSocket.setSendBufferSize(256 * 1024);
            // Connecting a DatagramSocket fixes its single peer, so the worker's sends go to that
            // peer and datagrams from other addresses are not received.
            udpSocket.connect(new InetSocketAddress(remoteAddress, port));
        } catch (IOException e) {
            return String.format("%s", e.getMessage());
        }
        try {
            // A 3 s receive timeout; receiveUdpReply later raises it to 5 s for the server's final
            // reply.
            udpSocket.setSoTimeout(3000);
        } catch (SocketException e) {
            return String.format("%s", e.getMessage());
        }
        return "";
    }

    /**
     * Connects, logs in, changes to the configured directory and opens a binary data stream on the
     * fixed output file; returns "" on success or the server's reply or error text.
     */
    private String connectFtp(boolean download, long requestedBytes) {
        ftpClient = new FTPClient();
        try {
            ftpClient.setConnectTimeout(10 * 1000);
            ftpClient.setBufferSize(0);
            ftpClient.connect(InetAddress.getByName(host), port);
            int reply = ftpClient.getReplyCode();
            // Only a 2xx greeting counts as accepted; any other reply disconnects and returns the
            // server's text.
            if (!FTPReply.isPositiveCompletion(reply)) {
                String rs = ftpClient.getReplyString();
                ftpClient.disconnect();
                return String.format("FTP server refused connection, reason: %s", rs);
            }
            ftpClient.login(ftpUser, ftpPassword);
            ftpClient.changeWorkingDirectory(ftpDirectory);
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            if (download) {
                FTPFile res = ftpClient.mlistFile("localwifispeedtest.output");
                long outSize = 0L;
                reply = ftpClient.getReplyCode();
                // A 5xx reply means MLST was not accepted, so the size comes from a LIST of the
                // file instead; a result of 0 there means no size could be learned.
                if (reply >= 500) {
                    //MLST is not understood by the remote side, get file size using LIST
                    outSize = listFileSize("localwifispeedtest.output", ftpClient);
                    if (outSize <= 0L) {
                        return "FTP server does not know either MLST or LIST command, only upload test is supported";
                    }
                } else {
                    if (res != null) {
                        outSize = res.getSize();
                    } else {
                        outSize = 0L;
                    }
                }
                // The file must hold at least the requested bytes; for example, after a 100 MB
                // upload, a 200 MB download request is refused.
                if (outSize < requestedBytes) {
                    return "Please run upload test before download in FTP client mode";
                }
                // This opens a data connection that stays pending until closeAll closes the stream
                // and calls completePendingCommand.
                inStream = ftpClient.retrieveFileStream("localwifispeedtest.output");
            } else {
                outStream = ftpClient.storeFileStream("localwifispeedtest.output");
            }

            // A null stream means the server did not start the transfer, so its last reply is
            // returned as the error.
            if (download ? inStream == null : outStream == null) {
                String rs = ftpClient.getReplyString();
                ftpClient.disconnect();
                return rs;
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return e.getMessage();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }
        return "";
    }

    /**
     * Returns the size of the last entry the listing yields, or 0 when the listing is empty or
     * throws IOException.
     */
    private long listFileSize(String filename, FTPClient ftpClient) {
        long size = 0L;
        try {
            FTPFile[] files = ftpClient.listFiles(filename);
            for (FTPFile file : files) {
                size = file.getSize();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Maps the negotiated smbj dialect to a short label for getConnectionInfo; SMB_2XX and
     * SMB_2_0_2 both map to "SMBv2".
     */
    private String dialectName(SMB2Dialect dialect) {
        switch (dialect) {
            case SMB_2XX:
                return "SMBv2";
            case SMB_2_0_2:
                return "SMBv2";
            case SMB_2_1:
                return "SMBv2.1";
            case SMB_3_0:
                return "SMBv3";
            case SMB_3_0_2:
                return "SMBv3";
            case SMB_3_1_1:
                return "SMBv3.1";
            default:
                return "SMBv?";
        }
    }

    /**
     * Waits up to 5 s for one datagram of up to 4096 bytes and returns its text, or "" on timeout
     * or error.
     */
    private String receiveUdpReply(DatagramSocket socket) {
        byte[] receiveData = new byte[4096];
        DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
        String out = "";
        try {
            socket.setSoTimeout(5000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        try {
            socket.receive(packet);
            // The whole 4096-byte buffer is decoded, and trim drops the zero bytes after the reply
            // because it removes every char at or below a space.
            out = new String(packet.getData()).trim();
        } catch (IOException e) {
            //nothing to do here...
        }
        return out;
    }

    /**
     * Runs the probe on its own thread and returns null at once; the result reaches speedMeter as
     * milliseconds or as "N/A". The fallback through the worker is taken only when
     * useFirstPacketAsAck is true, which in runTest happens only for TCP upload.
     */
    private String measureLatency(TransferWorker worker, boolean useFirstPacketAsAck, String server) {
        Thread latency = new Thread() {
            @Override
            public void run() {
                long latencyMs = 0L;
                boolean error = false;
                try {
                    long startMs = System.currentTimeMillis();
                    // isReachable may use an ICMP echo or a TCP connection to the echo port, so
                    // the measured time includes the name lookup and up to the 3 s timeout.
                    if (InetAddress.getByName(server).isReachable(3 * 1000)) {
                        long stopMs = System.currentTimeMillis();
                        latencyMs = stopMs - startMs;
                        error = false;
                    } else {
                        if (useFirstPacketAsAck == false) {
                            error = true;
                        } else {
                            // fall back to timing a small payload sent through the worker
                            Log.e("WST", "Latency: Server cannot be reached on normal way, trying workaround");
                            startMs = System.currentTimeMillis();
                            // Times a 64-byte payload (63 '0' characters and a newline) sent
                            // through the worker, so the result is the time sendBytes takes to
                            // return.
                            boolean sentOk = worker.sendBytes(createPayload(64));
                            if (!sentOk) {
                                error = true;
                            } else {
                                long stopMs = System.currentTimeMillis();
                                latencyMs = stopMs - startMs;
                                error = false;
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    Log.e("WST", String.format("Not reachable: %s", e.getMessage()));
                    error = true;
                } catch (IOException e) {
                    Log.e("WST", String.format("Not reachable: %s", e.getMessage()));
                    error = true;
                }
                if (error) {
                    speedMeter.setLatency("N/A");
                } else {
                    speedMeter.setLatency(String.format("%s", latencyMs));
                }
            }
        };
        latency.start();
        return null;
    }

    static boolean isRunning(SpeedTestClient test) {
        return test.running;
    }

    /**
     * Called by the sampler thread about every sample interval with bytes moved so far, the
     * target, and System.nanoTime stamps for the start and now; called once more after running is
     * cleared.
     */
    public interface SampleListener {
        public void onSample(long transferredBytes, long totalBytes, long startNanos, long nowNanos);
    }

    public void setSmbMode(boolean smbMode) {
        this.smbMode = smbMode;
    }

    public void setSmbDomain(String smbDomain) {
        this.smbDomain = smbDomain;
    }

    public void setSmbPassword(String smbPassword) {
        this.smbPassword = smbPassword;
    }

    public void setSmbUser(String smbUser) {
        this.smbUser = smbUser;
    }

    public void setUdpRate(int udpRate) {
        this.udpRate = udpRate;
    }

    public void setSmb2(boolean smb2) {
        this.smb2 = smb2;
    }

    /**
     * SMB, FTP, credentials, UDP rate and stream count are set through setters before runTest;
     * credentials default to "", and an empty user selects guest or null credentials. runTest
     * checks smbMode, then ftpMode, then udpMode, then processMode, and falls back to TCP, so an
     * SMB or FTP flag overrides the udpMode and processMode passed here.
     */
    public SpeedTestClient(String host, int port, int payloadSize, long totalBytes, SpeedMeter speedMeter, SampleListener listener, boolean downloadMode, boolean udpMode, String iperfBinary, boolean processMode, String iperf3Binary, boolean useIperf3, String tmpDir) {
        finished = false;
        busy = false;
        testing = false;
        failed = false;
        okColor = Color.BLUE;
        failColor = Color.RED;
        stopRequested = false;
        running = false;
        sampleTime = 0L;
        tcpSocket = null ;
        udpSocket = null;
        smbOut = null;
        smbIn = null;
        smbMode = false;
        outStream = null;
        inStream = null;
        smbFile = null;
        smbUser = "";
        smbPassword = "";
        smbDomain = "";
        ftpClient = null;
        ftpDirectory = "";
        ftpUser = "";
        ftpPassword = "";
        ftpMode = false;
        smb2 = false;
        parallelStreams = 1;
        this.tmpDir = tmpDir;
        this.useIperf3 = useIperf3;
        this.host = host;
        this.port = port;
        this.payloadSize = payloadSize;
        this.totalBytes = totalBytes;
        this.listener = listener;
        this.speedMeter = speedMeter;
        this.downloadMode = downloadMode;
        this.udpMode = udpMode;
        this.iperfBinary = iperfBinary;
        this.iperf3Binary = iperf3Binary;
        this.processMode = processMode;
    }

    /**
     * An interrupt ends the sleep early, and its status is not restored.
     */
    public void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the client busy so that runTest starts the test, then polls every 10 ms until
     * runTest's first pass has set testing or the test has failed. It returns once the transfer
     * has started, not when it has finished.
     */
    public void waitForFinish() {
        setBusy();
        stopRequested = false;
        while (!isTesting() && !failed){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //we don't care about premature wakeups
            }
        }
        if (failed) {
            speedMeter.setStatus("failed", failColor);
        }
    }

    /*
    Sampler thread for sending statistics to GUI thread
     */
    public void startSampling(final long startNanos, final long sampleIntervalMs, final TransferWorker worker) {
        Runnable sampler = new Runnable() {
            public void run() {
                long lastNanos = 0L;
                long nowNanos = 0L;
                // The first pass sets lastNanos to now, so the delta is 0 and it pauses one
                // interval; after that pause the delta is at least the interval and a sample is
                // sent. With 200 ms this gives one sample roughly every 200 ms plus loop time.
                while (isRunning(SpeedTestClient.this)) {
                    nowNanos = System.nanoTime();
                    if (lastNanos == 0L) lastNanos = nowNanos;
                    long deltaMs = nanosToMillis(nowNanos - lastNanos);
                    if (deltaMs >= sampleIntervalMs) {
                        listener.onSample(worker.getBytesTransferred(), getTotalBytes(), startNanos, nowNanos);
                        lastNanos = nowNanos;
                    } else {
                        pause(sampleIntervalMs);
                    }
                }
                //the test is ended in another thread, but record the last sample
                listener.onSample(worker.getBytesTransferred(), getTotalBytes(), startNanos, System.nanoTime());
            }
        };
        // start the sampler thread
        setRunning(this, true);
        Thread samplerThread = new Thread(sampler);
        samplerThread.start();
    }

    /**
     * Sets stopRequested so that runTest's next pass calls closeAll, then waits in 100 ms steps
     * for up to 5 s for finished. When a TCP socket exists, it closes it and runs closeAll from
     * this thread as well.
     */
    public void stop() {
        stopRequested = true;
        long nowNanos = System.nanoTime();
        long startNanos = nowNanos;
        while (!finished && nanosToMillis(nowNanos - startNanos) < 5000L) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nowNanos = System.nanoTime();
        }
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
                closeAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        speedMeter.setStatus("stopped", okColor);
    }

    /*
    Wait for notification to run test
     */
    public boolean isBusy() {
        return busy;
    }

    public void clearBusy() {
        busy = false;
    }

    public void setBusy() {
        busy = true;
    }

    /**
     * Builds size-1 '0' characters followed by '\n'; for example, size 4 gives "000\n", four
     * bytes. A size below 1 throws EmptyStackException.
     */
    public byte[] createPayload(int size) {
        StringBuffer payload = new StringBuffer();
        if (size < 1) {
            throw new EmptyStackException();
        }
        for (int i=1; i < size; i++) {
            payload.append("0");
        }
         payload.append("\n");
        return payload.toString().getBytes();
    }


    /**
     * Stops the worker first, then tears down in the same mode order as runTest. After that it
     * resets testing and busy and sets finished, which ends the runTest loop on its next pass.
     */
    private String closeAll() throws IOException {
        if (worker != null) {
            worker.stop();
        }
        if (smbMode) {
            // The worker closes the SMB2 stream itself; once it has, the SMB2 client closes its
            // connection with the session and share.
            if (!smb2) {
                if (downloadMode) {
                    if (smbIn != null) smbIn.close();
                } else {
                    if (smbOut != null) smbOut.close();
                }
            } else if (smbClient != null) {
                try {
                    // Joining the worker thread lets it finish with the SMB2 stream before the
                    // client, and with it the session and share, is closed.
                    if (worker != null && worker.thread != null) worker.thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                smbClient.close();
            }
        } else if (ftpMode) {
            if (downloadMode) {
                // Closing the data stream comes before completePendingCommand, which reads the
                // server's end-of-transfer reply; Commons Net needs this step before the control
                // connection is used again.
                inStream.close();
            } else {
                outStream.close();
            }
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.completePendingCommand();
                    running = false;
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (udpMode) {
            running = false;
            // In download mode the byte count comes from the worker. In upload mode it is the
            // server's text reply, or "" if nothing arrives within 5 s.
            if (downloadMode) {
                if (worker != null) {
                    speedMeter.setUdpReceviedDataString(String.valueOf(worker.getBytesTransferred()));
                }
            } else {
                speedMeter.setUdpReceviedDataString(receiveUdpReply(udpSocket));
            }
            udpSocket.close();
            udpSocket.disconnect();
        } else if (processMode) {
            running = false;
            try {
                // Allows the process up to one second to exit on its own before it is destroyed.
                process.waitFor(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process.destroy();
        } else {
            try {
                tcpSocket.close();
            } catch (IOException e) {
                Log.e("WST", "Error during socket closing, possible the connection was terminated unexpectedly");
            }
        }
        speedMeter.setStatus("OK", okColor);
        setTesting(false);
        clearBusy();
        finished = true;
        running = false;
        // The 200 ms pause runs after finished is set, so a thread polling finished can see it
        // before this method returns.
        pause(200);
        return "";
    }

    /**
     * Gives "server/share (dialect)", for example "nas/media (SMBv3)". It reads fields set by
     * connectSmb or openSmbFile, so it is usable only after an SMB test has connected.
     */
    public String getConnectionInfo() {
        String outputString;
        if (smb2) {
            outputString = String.format("%s/%s (%s)",
                    smbConnection.getConnectionContext().getServerName(),
                    diskShare.getSmbPath().getShareName(),
                    dialectName(smbConnection.getNegotiatedProtocol().getDialect())
            );
        } else {
            outputString = String.format("%s/%s (SMBv1)", smbFile.getServer(), smbFile.getShare());
        }
        return outputString;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Blocks the calling thread for the whole test and returns "Test finished", a connection error
     * message, or "Unknown error: ..." with failed set. The first pass runs once busy is set, and
     * later passes watch the worker until closeAll sets finished.
     */
    public String runTest()  {
        finished = false;
        running = false;
        try {
            while (true) {
                if (finished) break;
                // closeAll sets finished, so the following pass breaks out of the loop.
                if (stopRequested) {
                    closeAll();
                }
                if (isBusy()) {
                    if (!isTesting()) { //first pass
                        byte[] payload = createPayload(getPayloadSize());
                        String errstring;
                        long startNanos;
                        if (smbMode) {
                            if (smb2) {
                                errstring = connectSmb(downloadMode);
                                if (!errstring.equals("")) {
                                    failed = true;
                                    return errstring;
                                }
                                worker = new TransferWorker(inStream, outStream, payload, totalBytes);
                                // Latency probes pass false for SMB, FTP and process modes, so an
                                // unreachable host shows "N/A" and no fallback is tried.
                                measureLatency(worker, false, smbConnection.getConnectionContext().getServerName());
                                startNanos = System.nanoTime();
                                if (downloadMode) {
                                    worker.startStreamDownload();
                                } else {
                                    worker.startStreamUpload();
                                }
                            } else {
                                errstring = openSmbFile(downloadMode, getTotalBytes());
                                if (!errstring.equals("")) {
                                    failed = true;
                                    return errstring;
                                }
                                worker = new TransferWorker(smbIn, smbOut, payload, totalBytes);
                                measureLatency(worker, false, smbFile.getServer());
                                startNanos = System.nanoTime();
                                if (downloadMode) {
                                    worker.startSmbDownload();
                                } else {
                                    worker.startSmbUpload();
                                }
                            }
                        } else if (ftpMode) {
                            errstring = connectFtp(downloadMode, getTotalBytes());
                            if (!errstring.equals("")) {
                                failed = true;
                                return errstring;
                            }

                            worker = new TransferWorker(inStream, outStream, payload, totalBytes);
                            measureLatency(worker, false, host);
                            startNanos = System.nanoTime();
                            if (downloadMode) {
                                worker.startDownload();
                            } else {
                                worker.startRawUpload();
                            }
                        } else if (udpMode) {
                            errstring = connectUdp();
                            if (!errstring.equals("")) {
                                failed = true;
                                return errstring;
                            }
                            // The UDP worker gets the connected socket, peer and rate; this mode
                            // runs no latency probe.
                            worker = new TransferWorker(udpSocket, remoteAddress, port, payload, totalBytes, udpRate);
                            startNanos = System.nanoTime();
                            if (downloadMode) {
                                worker.startUdpDownload();
                            } else {
                                worker.startUdpUpload();
                            }
                        } else if (processMode) {
                            // In process mode the worker is built with the target only; the
                            // external process started below produces the data it reads.
                            worker = new TransferWorker(totalBytes);
                            measureLatency(worker, false, host);
                            startNanos = System.nanoTime();
                            if (downloadMode) {
                                if (useIperf3) {
                                    // -R in the iperf3 command reverses the direction so the
                                    // server sends; -P is added only when more than one stream is
                                    // asked for.
                                    process = startIperf3(host, port, totalBytes, downloadMode, parallelStreams);
                                    worker.startIperfTest(process, parallelStreams);
                                } else {
                                    process = startIperf(host, port, totalBytes);
                                    worker.startCsvTest(process);
                                }
                            } else {
                                if (useIperf3) {
                                    process = startIperf3(host, port, totalBytes, downloadMode, parallelStreams);
                                    worker.startIperfTest(process, parallelStreams);
                                } else {
                                    process = startIperf(host, port, totalBytes);
                                    worker.startCsvTest(process);
                                }
                            }
                        } else {
                            errstring = connectTcp();
                            if (!errstring.equals("")) {
                                failed = true;
                                return errstring;
                            }
                            worker = new TransferWorker(socketIn, socketOut, payload, totalBytes);

                            // in upload mode the latency fallback times a payload sent through the worker
                            measureLatency(worker, !downloadMode, host);

                            startNanos = System.nanoTime();
                            if (downloadMode) {
                                worker.startPushDownload();
                            } else {
                                worker.startUpload();
                            }
                        }
                        // Setting testing releases waitForFinish and moves later passes to the
                        // else branch; the sampler reports every 200 ms.
                        setTesting(true);
                        startSampling(startNanos, 200, worker);
                    }
                    else {
                        // Polls continuously with no sleep. Reaching the target or a worker
                        // timeout sets stopRequested, so the next pass calls closeAll, and clears
                        // running, which ends the sampler.
                        if ((worker.getBytesTransferred() >= getTotalBytes())
                                || worker.isTimedOut())
                        {
                            stopRequested = true;
                            running = false;
                        }
                        if (worker.getError()!=null) {
                            Log.e("WST", "Error during upload");
                            // closeAll runs before the worker's error is rethrown, so resources
                            // are released even though the catch below reports the failure.
                            closeAll();
                            throw worker.getError();
                        }
                        continue;
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            finished = true;
            if (worker != null) {
                worker.stop();
            }
            e.printStackTrace();
            failed = true;
            return String.format("Unknown error: %s", e.getMessage());
        }
        running = false;
        finished = true;
        if (worker != null) {
            worker.stop();
        }
        return "Test finished";
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public void setFtpMode(boolean ftpMode) {
        this.ftpMode = ftpMode;
    }

    public void setFtpDirectory(String ftpDirectory) {
        this.ftpDirectory = ftpDirectory;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    public void setFtpUser(String ftpUser) {
        this.ftpUser = ftpUser;
    }

    public void setParallelStreams(int parallelStreams) {
        this.parallelStreams = parallelStreams;
    }

    /**
     * Static accessors like this one and isRunning give other code access to the private running
     * flag, speed meter and listener.
     */
    static void setRunning(SpeedTestClient test, boolean running) {
        test.running = running;
    }

    static SpeedMeter getSpeedMeter(SpeedTestClient test) {
        return test.speedMeter;
    }
    static SampleListener getListener(SpeedTestClient test) {
        return test.listener;
    }

}
