/*
 * Runs one upload stream of a speed test on its own thread: run() opens a server-sent-events
 * channel for the client id, prepares a streaming POST, and waits until another thread calls
 * setReady(true). Random ASCII data is then written in bufferSize blocks until cancel() is called.
 * Meanwhile the event listener parses each server message for a byte count, which other threads
 * poll through getTotalBytesLoaded(). isRunning() turns true once the POST is prepared and
 * isStopped() once run() ends, so a controller can start all workers, wait for isRunning, then
 * release them together with setReady.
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
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SseUploadWorker extends Thread implements UploadTask {
    public static int bufferSize = 4096;
    private static SecureRandom random = new SecureRandom();
    private static int chunkSize = 32768;
    /**
     * Static initializers run in textual order, so random is already set when this runs; placing
     * payload above random would make randomString fail on a null generator.
     */
    public static String payload = randomString(bufferSize);

    private EventSources.EventSource eventSource;
    private int threadId;
    private String host;
    private boolean finished = false;
    private long totalBytesLoaded = 0;
    private boolean ready = false;
    private boolean running = false;
    /**
     * Written by cancel() on another thread and read on every pass of the upload loop, so it is
     * volatile to make the change visible to the writer thread.
     */
    private volatile Boolean cancelled;

    private String clientId;

    public SseUploadWorker(int threadId, String host) {
        this.clientId = UUID.randomUUID().toString();
        this.threadId = threadId;
        this.host = host.replace("https://", "");
        cancelled = false;
    }

    /*
     * Creates randomized data
     * */
    private static String randomString(int len) {
        // Every character is single-byte ASCII, so getBytes() on a string of len characters yields
        // exactly len bytes, which the write of bufferSize bytes relies on.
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
        // Only the last "&retry=" and what follows it are dropped before a new one is added, e.g.
        // "h?x=1&retry=a" becomes "h?x=1&retry=<new uuid>"; without one, the suffix is simply
        // appended.
        if (host.contains("&retry=")) {
            host = host.substring(0, host.lastIndexOf("&retry="));
        }
        host = host + "&retry=" + java.util.UUID.randomUUID().toString();
        return host;
    }

    /**
     * Synchronized with getTotalBytesLoaded because it is called from the event listener's
     * callback, not from this worker's thread.
     */
    private synchronized void setTotalBytesLoaded(long totalBytesLoaded){
        this.totalBytesLoaded = totalBytesLoaded;
    }

    private void openEventSource() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {

        // The same clientId goes into the sc-client-id header of the upload, tying this event
        // channel to the POST below.
        String url = "https://" + host + "/server-http/connect?clientID=" + clientId;
        Request request = new Request.Builder().url(url).build();

        EventSources.EventSource.EventSourceListener eventSourceListener = new EventSources.EventSource.EventSourceListener() {
            @Override
            public boolean onRetryTime(EventSources.EventSource es, long retryInMillis) {
                return false;
            }

            @Override
            public boolean onRetryError(EventSources.EventSource es, Throwable t, Response response) {
                return false;
            }

            @Override
            public void onOpen(EventSources.EventSource eventSource, Response response) {
                EDebug.l("SSE: onOpen(): " + response.toString());
            }

            @Override
            public Request onPreRetry(EventSources.EventSource es, Request originalRequest) {
                return null;
            }

            @Override
            public void onComment(EventSources.EventSource eventSource, String comment) {
            }

            @Override
            public void onClosed(EventSources.EventSource eventSource) {

            }

            @Override
            public void onMessage(final EventSources.EventSource eventSource, String id, String event, String msg) {
                try{
                    JSONObject json = new JSONObject(msg);
                    // Messages are expected as JSON with an integer totalBytesLoaded; the value
                    // replaces, not adds to, the stored count, e.g. {"totalBytesLoaded":8192} sets
                    // it to 8192.
                    int bytes = json.getInt("totalBytesLoaded");
                    setTotalBytesLoaded(bytes);
                } catch (Exception e) {
                    // Non-JSON messages or ones without that key only get logged and leave the
                    // count unchanged.
                    EDebug.l("@ SSE: onMessage(): id -> " + id + " | event -> " + event + " | msg -> " + msg);
                }
            }
        };

        EventSources.EventSourceFactory eventSourceFactory = new EventSources.EventSourceFactory();
        eventSource = eventSourceFactory.newEventSource(request, eventSourceListener);
    }

    private void closeEventSource() {
        if (eventSource != null) {
            eventSource.close();
        }
    }


    private void uploadData() {

        try {
            openEventSource();

            String saURL = "https://" + host + "/server-http/upload-sse?a=" + System.currentTimeMillis();
            EDebug.l("UploadWorkerThread::startTestUsingChunks() -> " + saURL + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());
            URL url = new URL(saURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            // Declares a body of 1,048,576,000 bytes so the data is streamed without buffering;
            // HttpURLConnection throws if more than that is written, which ends the loop through
            // the catch block.
            connection.setFixedLengthStreamingMode(1000 * 1024 * 1024);
            connection.setRequestProperty("sc-client-id", this.clientId);

            // Set before the wait so a controller can see this worker is prepared and then call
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

            // In streaming mode this is where the request is actually sent, so nothing reaches the
            // server before the ready signal.
            OutputStream outputStream = connection.getOutputStream();
            EDebug.l("Connected:%d:%s", threadId, host);

            byte[] data = randomString(bufferSize).getBytes();
            long startTime = System.currentTimeMillis();
            // The same 4096-byte block is resent on each pass; flushing pushes it onto the network
            // at once so the server-side count follows the real send rate.
            do {
                outputStream.write(data, 0, bufferSize);
                outputStream.flush();
            } while (!cancelled);
            long endTime = System.currentTimeMillis();
            long diff = endTime - startTime;
            // The event channel is closed before the retry branch, which opens a fresh one when it
            // calls this method again.
            closeEventSource();

            EDebug.l("run:Break:%d:%s|%d", threadId, host, diff);

            if (!cancelled) {
                if (this.threadId == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");

                host = appendRetryId(host);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, host);
                // Restart upload...
                connection.disconnect();
                uploadData();
                return;
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
        EDebug.l("run:Stop:%d:%s", threadId, host);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

        // Set after the catch as well, so isStopped() turns true whether the upload ended by
        // cancellation or by an exception.
        finished = true;
    }

    @Override
    public synchronized long getTotalBytesLoaded(){
        return this.totalBytesLoaded;
    }

    /*
     * Sets status Ready
     * */
    @Override
    public void setReady(boolean ready) {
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
}
