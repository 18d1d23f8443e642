package com.bradania.android.sdk.speedtest;

import com.bradania.android.sdk.Public.EDebug;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download worker: fetches the URL again and again until stopped, counting the bytes read.
 */
public class DownloadThread extends Thread {
    public volatile boolean stopped = false;

    private final int threadId;
    private final String url;
    private volatile long bytes = 0;
    private volatile boolean finished = false;

    public DownloadThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        try {
            // When a body ends, the same URL is opened again, so the download keeps going until
            // stopped.
            while (!stopped) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setUseCaches(false);
                try (InputStream in = connection.getInputStream()) {
                    int n;
                    // Stopping takes effect after the current read returns, not in the middle of a
                    // blocked read.
                    while (!stopped && (n = in.read(buffer)) != -1) {
                        bytes += n;
                    }
                }
                connection.disconnect();
            }
        } catch (Exception e) {
            EDebug.l("DownloadThread #" + threadId + ": " + e);
        }
        // This is also set after an error, so isFinished becomes true either way.
        finished = true;
    }

    public long getBytes() {
        return bytes;
    }

    public boolean isFinished() {
        return finished;
    }
}
