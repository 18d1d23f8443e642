package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the SDK's speed-test, config and log servers, on loopback only (127.0.0.1).
 * HTTP on a free port (server list, download bytes, upload sink, result logs); HTTPS and WSS on 443,
 * where the upload workers fix https/wss, with a certificate this JVM is made to trust; the UDP
 * packet-loss responder on 2112, where SpeedTestTask fixes it; a UDP echo on 5060 (VoIP test, TWAMP); pages (*.html)
 * for the page-load test. The WebSocket and SSE upload channels
 * report the bytes received on the matching POST as {"totalBytesLoaded":N}.
 * Run (as root, for port 443): mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer
 */
public class StandInServer {

    public static final int TLS_PORT = 443;
    public static final int UDP_PORT = 2112;
    /** UDP echo: the VoIP test's SIP/RTP peer and the TWAMP reflector. */
    public static final int ECHO_PORT = 5060;
    private static StandInServer running;

    /** "METHOD /path" of every request served, oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Last request body per path (POSTs other than the upload sinks). */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> counterSinks = new ConcurrentHashMap<>();
    private final Handler http = new Handler(0);
    private final Handler https = new Handler(TLS_PORT);
    private final DatagramSocket udp;
    private final DatagramSocket echo;

    private StandInServer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost").build();
        trust(cert);
        // A client dropping a download mid-body is normal here.
        java.util.logging.Logger.getLogger(NanoHTTPD.class.getName()).setLevel(java.util.logging.Level.OFF);
        https.makeSecure(new HandshakeCertificates.Builder().heldCertificate(cert).build()
                .sslContext().getServerSocketFactory(), null);
        http.start(0, true);
        https.start(0, true);
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), UDP_PORT));
        Thread t = new Thread(this::answerPacketLoss, "standin-udp");
        t.setDaemon(true);
        t.start();
        echo = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ECHO_PORT));
        Thread e = new Thread(this::echoPackets, "standin-echo");
        e.setDaemon(true);
        e.start();
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) running = new StandInServer();
        return running;
    }

    public int getPort() {
        return http.getListeningPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getTlsBaseUrl() {
        return "https://127.0.0.1";
    }

    /**
     * The SDK config (GET on the config URL): a grid job and a launch job of the app's package, each
     * with a short VoIP probe against the UDP echo.
     */
    public static final String CONFIG = """
            {"version": 1, "checkInterval": 3600, "maxMobileMB": 50, "minBatteryPercent": 20,
             "jobs": [{"id": "job1", "appIds": ["com.quasarel.android.localwifispeedtesterpro"], "sdkVersions": ["4.2.284"],
               "countries": [], "gridSize": 500, "hourlyFrequency": 4,
               "commands": [{"id": "cmd1", "connectionType": "wifi", "count": 1, "areaInterval": 3600, "gridInterval": 600,
                 "command": "VOIP|serverIP=127.0.0.1|callAttemptCount=1|callDuration=1000|payloadTypeValue=4|sipTimeout=2000|rtpTimeout=2000"}]}],
             "launchJobs": [{"appIds": ["com.quasarel.android.localwifispeedtesterpro"], "launchMode": "all",
               "commands": [{"id": "launch1", "connectionType": "wifi",
                 "command": "VOIP|serverIP=127.0.0.1|callAttemptCount=1|callDuration=1000|payloadTypeValue=4|sipTimeout=2000|rtpTimeout=2000"}]}],
             "settings": {"foregroundModeInterval": 120000,
               "general": {"alarmWakeupIntervalPerApp": [{"appId": "com.quasarel.android.localwifispeedtesterpro", "value": 60}]}}}
            """;

    /** JSON list of one server: domain 127.0.0.1, download/upload on this HTTP port. */
    public String serverListJson() {
        return "[{\"Id\":1,\"Domain\":\"127.0.0.1\",\"Scheme\":\"http\",\"DownloadFolderPath\":\":" + getPort()
                + "/\",\"UploadFolderPath\":\":" + getPort() + "/\",\"Script\":\"php\",\"UserIP\":\"127.0.0.1\",\"UserISP\":\"loopback\"}]";
    }

    /** Makes this JVM's TLS clients (HttpsURLConnection and OkHttp's platform trust) trust the certificate. */
    private static void trust(HeldCertificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("standin", cert.certificate());
        Path file = Files.createTempFile("standin-trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            ks.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext client = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslContext();
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    /** Answers "SCv1|uuid|NNN" with "SCv1|uuid|NNN|received|sent", counted per uuid. */
    private void answerPacketLoss() {
        Map<String, Integer> counts = new ConcurrentHashMap<>();
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String[] f = msg.split("\\|");
                int n = counts.merge(f[1], 1, Integer::sum);
                byte[] reply = (msg + "|" + n + "|" + n).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    private void echoPackets() {
        byte[] buf = new byte[2048];
        while (!echo.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                echo.receive(p);
                echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    private class Handler extends NanoWSD {
        Handler(int port) {
            super("127.0.0.1", port);
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false;
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            requests.add("WS " + handshake.getUri());
            return new WebSocket(handshake) {
                @Override
                protected void onMessage(WebSocketFrame frame) {
                    try {
                        String id = com.google.gson.JsonParser.parseString(frame.getTextPayload()).getAsJsonObject().get("clientID").getAsString();
                        counterSinks.put(id, text -> {
                            try {
                                send(text);
                            } catch (IOException ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }

                @Override
                protected void onOpen() {
                }

                @Override
                protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
                }

                @Override
                protected void onPong(WebSocketFrame pong) {
                }

                @Override
                protected void onException(IOException e) {
                }
            };
        }

        @Override
        protected Response serveHttp(IHTTPSession s) {
            String uri = s.getUri();
            requests.add(s.getMethod() + " " + uri);
            try {
                if (uri.startsWith("/server-http/upload-")) {
                    countUpload(s);
                    return newFixedLengthResponse("OK");
                }
                if (uri.equals("/server-http/connect")) {
                    PipedInputStream in = new PipedInputStream(4096);
                    PipedOutputStream out = new PipedOutputStream(in);
                    counterSinks.put(s.getParms().get("clientID"), text -> {
                        try {
                            out.write(("data: " + text + "\n\n").getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        } catch (IOException ignored) {
                        }
                    });
                    return newChunkedResponse(Response.Status.OK, "text/event-stream", in);
                }
                if (uri.endsWith(".html")) {
                    return newFixedLengthResponse(Response.Status.OK, "text/html", "<html><body>" + uri + "</body></html>");
                }
                if (uri.endsWith("/image31.jpg")) {
                    return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new Zeros(), Zeros.SIZE);
                }
                String body = readBody(s);
                if (uri.contains("/upload.")) {
                    return newFixedLengthResponse("OK");
                }
                if (uri.equals("/") && body == null) {
                    return newFixedLengthResponse(Response.Status.OK, "application/json", CONFIG);
                }
                if (uri.equals("/servers")) {
                    return newFixedLengthResponse(Response.Status.OK, "application/json", serverListJson());
                }
                if (body != null) {
                    bodies.put(uri, body);
                    return newFixedLengthResponse("OK");
                }
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }

        /** Reads the streamed upload, reporting the running total to the client's WS/SSE channel. */
        private void countUpload(IHTTPSession s) {
            String id = s.getHeaders().get("sc-client-id");
            long length = Long.parseLong(s.getHeaders().getOrDefault("content-length", "0"));
            byte[] buf = new byte[65536];
            long total = 0;
            long lastReport = 0;
            try {
                InputStream in = s.getInputStream();
                int n;
                while (total < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - total))) > 0) {
                    total += n;
                    long now = System.currentTimeMillis();
                    Consumer<String> sink = counterSinks.get(id);
                    if (sink != null && now - lastReport >= 100) {
                        sink.accept("{\"totalBytesLoaded\":" + total + "}");
                        lastReport = now;
                    }
                }
            } catch (IOException ignored) {
            }
        }

        private String readBody(IHTTPSession s) throws IOException {
            String len = s.getHeaders().get("content-length");
            if (len == null) return null;
            long left = Long.parseLong(len);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while (left > 0 && (n = s.getInputStream().read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                if (body.size() < (1 << 20)) body.write(buf, 0, n);
                left -= n;
            }
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** SIZE zero bytes, the download body. */
    private static class Zeros extends InputStream {
        static final long SIZE = 16L << 20;
        private long left = SIZE;

        @Override
        public int read() {
            return left-- > 0 ? 0 : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (left <= 0) return -1;
            int n = (int) Math.min(len, left);
            java.util.Arrays.fill(b, off, off + n, (byte) 0);
            left -= n;
            return n;
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        System.out.println("Stand-in server: " + s.getBaseUrl() + " (server list: " + s.getBaseUrl()
                + "/servers), " + s.getTlsBaseUrl() + ":" + TLS_PORT + ", UDP 127.0.0.1:" + UDP_PORT + ", UDP echo 127.0.0.1:" + ECHO_PORT);
        Thread.currentThread().join();
    }
}
