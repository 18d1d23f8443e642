package com.bradania.android.sdk.config;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.bradania.android.sdk.Models.UPnPDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the Wi-Fi gateway's UPnP Internet Gateway Device (an SSDP search sent to the gateway) and
 * reads its WAN byte counters. Listener keys: 100 = bytes received, 200 = bytes sent, 300 = error.
 */
public class UPnPDiscovery {

    public interface UPnPResultListener {
        void onResult(int key, Object value);
    }

    private static final String SERVICE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    /**
     * The lazy match takes the first controlURL after the WANCommonInterfaceConfig:1 service type.
     * DOTALL lets the match span lines.
     */
    private static final Pattern CONTROL_URL = Pattern.compile("WANCommonInterfaceConfig:1</serviceType>.*?<controlURL>(.*?)</controlURL>", Pattern.DOTALL);

    private final Context context;
    /**
     * Reports come from worker threads, not the main thread, and read the listener at the moment
     * they are made.
     */
    private volatile UPnPResultListener listener;
    private volatile boolean initFinished = false;
    private volatile boolean running = false;
    private volatile String controlUrl;

    public UPnPDiscovery(Context context, UPnPResultListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void setListener(UPnPResultListener listener) {
        this.listener = listener;
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // running goes false only when discovery fails. A success leaves it true.
        running = true;
        new Thread(this::discover).start();
    }

    private void report(int key, Object value) {
        UPnPResultListener l = listener;
        if (l != null) l.onResult(key, value);
    }

    private void discover() {
        try (DatagramSocket socket = new DatagramSocket()) {
            int gateway = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway;
            // DhcpInfo gives 0 when there is no Wi-Fi lease.
            if (gateway == 0) throw new Exception("no Wi-Fi gateway");
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            // receive waits at most 2 s. A timeout ends as a 300 report.
            socket.setSoTimeout(2000);
            // The search goes straight to the gateway on the SSDP port, not to the multicast group
            // named in HOST.
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(Formatter.formatIpAddress(gateway)), 1900));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            // Only the first reply is read. A reply longer than 2048 bytes is cut at the buffer
            // size.
            socket.receive(reply);
            UPnPDevice device = new UPnPDevice(reply.getAddress().getHostAddress(), new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
            URL location = new URL(device.getLocation());
            device.update(http(location, null, null));
            Matcher m = CONTROL_URL.matcher(device.getDescriptionXML());
            if (!m.find()) throw new Exception("no " + SERVICE);
            // The control URL may be relative, so it is resolved against the description's
            // location.
            controlUrl = new URL(location, m.group(1).trim()).toString();
        } catch (Exception e) {
            running = false;
            report(300, "UPnP discovery: " + e.getMessage() + ";");
        }
        // Set after success and failure alike, so it only says that discovery has ended.
        initFinished = true;
    }

    /** Reads the gateway's total received (100) and sent (200) bytes on a thread of its own. */
    public void requestStats() {
        new Thread(() -> {
            try {
                // Before discovery has found the device, this ends in a 300 report.
                if (controlUrl == null) throw new Exception("no gateway device");
                report(100, soap("GetTotalBytesReceived", "NewTotalBytesReceived"));
                // Sent bytes are asked for only after received bytes succeed. A failure of either
                // gives one 300 report.
                report(200, soap("GetTotalBytesSent", "NewTotalBytesSent"));
            } catch (Exception e) {
                report(300, "UPnP stats: " + e.getMessage() + ";");
            }
        }).start();
    }

    private String soap(String action, String field) throws Exception {
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                + SERVICE + "\"/></s:Body></s:Envelope>";
        String response = http(new URL(controlUrl), "\"" + SERVICE + "#" + action + "\"", body);
        // Only a run of digits matches. The count is handed on as a string.
        Matcher m = Pattern.compile("<" + field + ">(\\d+)</" + field + ">").matcher(response);
        if (!m.find()) throw new Exception(action + " failed");
        return m.group(1);
    }

    private static String http(URL url, String soapAction, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        // A body makes this a SOAP POST. Without one it is a GET of the device description.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPAction", soapAction);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an HTTP error status, so a SOAP fault surfaces as an exception.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
