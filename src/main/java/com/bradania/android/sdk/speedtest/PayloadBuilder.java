package com.bradania.android.sdk.speedtest;

import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Upload worker that POSTs payloads of the current chunk size to the upload URL, one after another,
 * until cancelled; it counts the bytes written.
 */
public class PayloadBuilder extends Thread implements UploadTask {
    private static final int MIN_CHUNK_SIZE = 16384;
    /**
     * This is static, so one setChunkSize changes the size for all workers, starting with each
     * worker's next request.
     */
    private static volatile int chunkSize = MIN_CHUNK_SIZE;

    private final int threadId;
    private final String url;
    private volatile boolean ready = false;
    private volatile boolean running = false;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;
    private volatile long totalBytesLoaded = 0;

    public PayloadBuilder(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
    }

    public static void setChunkSize(int size) {
        // Sizes below 16384, including zero or negative, are raised to 16384.
        chunkSize = Math.max(size, MIN_CHUNK_SIZE);
    }

    /** A payload string of the given length. */
    public static String build(int length) {
        char[] chars = new char[Math.max(length, 0)];
        Arrays.fill(chars, '0');
        return new String(chars);
    }

    @Override
    public void run() {
        byte[] buffer = build(4096).getBytes();
        // Set before waiting for ready, so the coordinator can see the thread is up.
        running = true;
        try {
            while (!ready && !cancelled) {
                Thread.sleep(10);
            }
            while (!cancelled) {
                // Read once per request, so the declared fixed length matches the bytes actually
                // written.
                int size = chunkSize;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode(size);
                try (OutputStream out = connection.getOutputStream()) {
                    // For example, size 10000 with a 4096-byte buffer gives writes of 4096, 4096
                    // and 1808.
                    for (int sent = 0; sent < size; sent += buffer.length) {
                        int n = Math.min(buffer.length, size - sent);
                        out.write(buffer, 0, n);
                        // Bytes are counted as they are written to the stream, before the server
                        // answers.
                        totalBytesLoaded += n;
                    }
                }
                // Reading the response code completes the request before the next one starts.
                connection.getResponseCode();
                connection.disconnect();
            }
        } catch (Exception e) {
            EDebug.l("PayloadBuilder #" + threadId + ": " + e);
        }
        finished = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public long getTotalBytesLoaded() {
        return totalBytesLoaded;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isStopped() {
        return finished;
    }
}
