/*
 * Runs one upload stream of a speed test on its own thread, with byte counts reported over a
 * WebSocket instead of server-sent events. Each upload attempt makes a new client id, resets the
 * count, opens a socket that announces that id, and then streams random ASCII data in a POST
 * carrying the same id. The POST waits until another thread calls setReady(true) and continues
 * until cancel() is called. Incoming socket text messages update the count read through
 * getTotalBytesLoaded(), and the socket is closed when the upload ends, just before isStopped()
 * turns true.
 */
package com.bradania.android.sdk.speedtest;

import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class WebSocketUploadWorker extends Thread implements UploadTask {
    public static int bufferSize = 4096;
    private static SecureRandom random = new SecureRandom();

    private WebSocket webSocket;
    private int threadId;
    private String host;
    private byte[] payload;
    private boolean finished = false;
    private long totalBytesLoaded = 0;
    private boolean ready = false;
    private boolean running = false;
    /**
     * Read once per loop pass on the writer thread while cancel() sets it from another thread,
     * hence volatile.
     */
    private volatile Boolean cancelled;

    private String clientId;

    /**
     * clientId is not set here; uploadData assigns a new one at the start of each attempt.
     */
    public WebSocketUploadWorker(int threadId, String host) {
        this.threadId = threadId;
        this.host = host.replace("https://", "");
        cancelled = false;
        this.payload = randomString(bufferSize).getBytes();
    }

    /*
     * Creates randomized data
     * */
    private static String randomString(int len) {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(random.nextInt(AB.length())));
        return sb.toString();
    }

    /*
     * Replaces the retry id in url params
     * */
    private static String appendRetryId(String host) {
        // Drops the last "&retry=" suffix, if any, and appends a fresh one, e.g. "h?x=1&retry=a"
        // becomes "h?x=1&retry=<new uuid>".
        if (host.contains("&retry=")) {
            host = host.substring(0, host.lastIndexOf("&retry="));
        }
        host = host + "&retry=" + java.util.UUID.randomUUID().toString();
        return host;
    }

    /**
     * Called from OkHttp's listener thread, so it shares the lock with getTotalBytesLoaded.
     */
    private synchronized void setTotalBytesLoaded(long totalBytesLoaded){
        this.totalBytesLoaded = totalBytesLoaded;
    }


    private void uploadData() {

        try {
            // A fresh id per attempt keeps counts reported for an earlier attempt's socket apart
            // from this one.
            this.clientId = java.util.UUID.randomUUID().toString();
            resetTotalBytesLoaded();
            openWebSocket();

            // The connection message is sent from onOpen on OkHttp's thread; this one-second pause
            // is the only ordering between it and the POST, as nothing waits for onOpen itself.
            Thread.sleep(1000);
            String saURL = "https://" + host + "/server-http/upload-ws?a=" + System.currentTimeMillis();
            EDebug.l("UploadWorkerThread::startTest() -> " + saURL + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());
            URL url = new URL(saURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            // The declared length is 1,048,576,000 bytes; writing beyond it makes the stream
            // throw, which lands in the catch below.
            connection.setFixedLengthStreamingMode(1000 * 1024 * 1024);
            connection.setRequestProperty("sc-client-id", this.clientId);

            // Lets a controller see the POST is prepared before it releases the worker with
            // setReady.
            setRunning(true);

            //  Waiting for the READY
            while (!ready) {
                EDebug.l("#" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    EDebug.l(ex);
                }
            }

            // The request is sent from here in streaming mode, so no upload data leaves before the
            // ready signal.
            OutputStream outputStream = connection.getOutputStream();
            EDebug.l("Connected:%d:%s", threadId, host);

            byte[] data = randomString(bufferSize).getBytes();
            long startTime = System.currentTimeMillis();
            // Each pass writes and flushes the whole 4096-byte block, which depends on the ASCII
            // data being exactly bufferSize bytes long.
            do {
                outputStream.write(data, 0, bufferSize);
                outputStream.flush();
            } while (!cancelled);
            long endTime = System.currentTimeMillis();
            long diff = endTime - startTime;

            EDebug.l("run:Break:%d:%s|%d", threadId, host, diff);

            if (!cancelled) {
                if (this.threadId == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");

                host = appendRetryId(host);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, host);
                // Restart upload...
                connection.disconnect();
                uploadData();
                return;
            } else {
                // Reads the server's status so the exchange is finished from the client side; a
                // failure here is only logged by the catch.
                connection.getResponseCode();
            }


        } catch (Exception e) {
            EDebug.l(e);
        }
        EDebug.l("run:Stop:%d:%s", threadId, host);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

        // 1000 is the WebSocket code for a normal closure; the socket is closed after the catch
        // too, so an aborted upload does not leave it open.
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        finished = true;


    }

    @Override
    public synchronized long getTotalBytesLoaded() {
        return this.totalBytesLoaded;
    }

    /*
     * Sets status Ready
     * */
    @Override
    public void setReady(boolean ready) {
        // Polled every 10 ms by the waiting loop in uploadData, so the writer starts within about
        // that long after this is set.
        this.ready = ready;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public boolean isStopped() {
        return finished;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    @Override
    public void run() {
        uploadData();
    }

    /**
     * Called at the start of each attempt so a retry does not show the previous attempt's count.
     */
    public void resetTotalBytesLoaded(){
        this.totalBytesLoaded = 0;
    }

    public void openWebSocket() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        OkHttpClient client = new OkHttpClient();
        // The socket goes to the same host as the upload, under the server-ws path, over TLS.
        Request request = new Request.Builder().url("wss://" + host + "/server-ws/").build();

        this.webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                EDebug.l("WS[" + threadId + "]::onOpen(): " + response);
                // Announces this attempt's clientId as a JSON connection message, matching the
                // sc-client-id header of the POST.
                boolean result = WebSocketUploadWorker.this.webSocket.send("{"
                        + "    \"type\": \"connection\","
                        + "    \"clientID\": \"" + clientId + "\""
                        + "}");
                EDebug.l("WS[" + threadId + "] is sent: " + result);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                try{
                    JSONObject json = new JSONObject(text);
                    // Text messages carry the server's running total; it replaces the stored
                    // count, and anything unparsable is only logged.
                    int bytes = json.getInt("totalBytesLoaded");
                    setTotalBytesLoaded(bytes);
                } catch (Exception e) {
                    EDebug.l("@ WS::onMessage(String): " + text);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);

                EDebug.l("WS::onMessage(ByteString): " + bytes.toString());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                EDebug.l("WS::onClosing(): " + code + " | " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                EDebug.l("WS::onClosed(): " + code + " | " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                EDebug.l("WS::onFailure(): " + t.getMessage() + " | " + response);
            }
        });

        // A new client is built per attempt; shutting its executor stops it taking new calls while
        // the already enqueued socket connection still proceeds.
        client.dispatcher().executorService().shutdown();
    }

}
