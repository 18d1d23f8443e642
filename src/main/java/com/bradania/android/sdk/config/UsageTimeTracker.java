package com.bradania.android.sdk.config;

import android.content.Context;

import java.util.HashMap;

/**
 * Adds up how long SDK parts run: the time between startTracking and stopTracking of a key is added
 * to its total, kept in the SDK's preferences under that key.
 */
public class UsageTimeTracker {

    private static final UsageTimeTracker instance = new UsageTimeTracker();
    private final HashMap<String, Long> started = new HashMap<>();

    public static UsageTimeTracker getInstance() {
        return instance;
    }

    public synchronized void startTracking(String key) {
        // A second start of a running key restarts it, and the earlier start is dropped.
        started.put(key, System.currentTimeMillis());
    }

    public synchronized void stopTracking(Context context, String key) {
        Long start = started.remove(key);
        // A stop without a start adds nothing.
        if (start == null) {
            return;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("bradania_sdk_usage", Context.MODE_PRIVATE);
        // Adds this run's milliseconds to the stored total. apply writes in the background.
        prefs.edit().putLong(key, prefs.getLong(key, 0) + System.currentTimeMillis() - start).apply();
    }
}
