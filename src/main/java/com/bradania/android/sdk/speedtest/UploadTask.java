package com.bradania.android.sdk.speedtest;

/**
 * An upload worker thread of the speed test. A worker reports isRunning once connected, waits for
 * setReady(true) and then sends until cancel; getTotalBytesLoaded is its byte count.
 */
public interface UploadTask {
    /**
     * These signatures match Thread's own methods, so a Thread subclass satisfies them without
     * extra code.
     */
    void start();

    Thread.State getState();

    boolean isRunning();

    void setReady(boolean ready);

    long getTotalBytesLoaded();

    void cancel();

    boolean isStopped();
}
