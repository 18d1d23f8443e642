package com.bradania.android.sdk.core;

import android.content.Context;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.speedtest.SpeedTestTask;

/**
 * Runs BradaniaSDK.SpeedTest's internet speed test on a SpeedTestTask; the listener set here gets
 * its events on the main thread.
 */
public class SpeedTestRunner {

    /**
     * Read when a test starts, so a listener set later does not reach a task already running.
     */
    private static SpeedTestListener listener;
    private static SpeedTestTask task;

    public static void setListener(SpeedTestListener speedTestListener) {
        listener = speedTestListener;
    }

    /** A null server lets the task pick one from the fetched server list. */
    public static synchronized void startTest(Context context, Server server, SpeedTestOptions options) {
        // Replaces the task without stopping an earlier one still running. interruptTest reaches
        // only the newest task.
        task = new SpeedTestTask(server);
        task.setListener(listener);
        task.setOptions(options);
        task.startAsync(context);
    }

    /** Tests against the server of this DNS name, reached at ip when given. */
    public static void startTest(Context context, String dnsName, String ip, SpeedTestOptions options) {
        Server server = new Server();
        // A non-empty ip becomes the domain, and the DNS name is then not used at all.
        server.Domain = ip != null && !ip.isEmpty() ? ip : dnsName;
        server.Scheme = "https";
        server.DownloadFolderPath = "/";
        server.UploadFolderPath = "/";
        server.Script = "php";
        startTest(context, server, options);
    }

    public static synchronized void interruptTest() {
        if (task != null) {
            task.stopTest();
        }
    }

    public static void getBestServer(Context context, SpeedTestListener.GetBestServer callback) {
        SpeedTestTask.findBestServer(context, callback);
    }
}
