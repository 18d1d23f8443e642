package com.bradania.android.sdk.passive;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.PassiveMeasurement;
import com.bradania.android.sdk.util.SettingsStore;

/**
 * Adds up the passive collecting time of the day (seconds: the Timer module counts 1 s samples) and
 * compares it with the PassiveMeasurement config: below expectedCollectionTimeSec the workers
 * request locations aggressively; at maxCollectionTimeSec the passive service stops.
 */
public class CollectingTimeStore {

    private static final CollectingTimeStore instance = new CollectingTimeStore();

    public static class CollectingState {
        public boolean aggressiveLocationRequest;
        public boolean reachMaxCollectionTime;
    }

    public static CollectingTimeStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bradania_sdk_collecting", Context.MODE_PRIVATE);
    }

    private static String todayKey() {
        return "total_" + System.currentTimeMillis() / 86_400_000L;
    }

    public synchronized void saveCollectingTime(Context context, int seconds) {
        // Synchronized so that two saves from different threads cannot both read the same old
        // total and lose one increment.
        SharedPreferences prefs = prefs(context);
        // The key is the UTC day number, e.g. 1_700_000_000_000 ms / 86_400_000 = day 19675, so
        // "total_19675". clear() drops every older day's key so only today's total remains; the
        // editor applies clear() before the put, and the old value has already been read.
        prefs.edit().clear().putLong(todayKey(), prefs.getLong(todayKey(), 0) + seconds).apply();
    }

    public CollectingState getCollectingState(Context context) {
        CollectingState state = new CollectingState();
        long total = prefs(context).getLong(todayKey(), 0);
        Config config = SettingsStore.getInstance(context).getConfig();
        PassiveMeasurement pm = config != null && config.getSettings() != null ? config.getSettings().getPassiveMeasurement() : null;
        Integer expected = pm != null ? pm.getExpectedCollectionTimeSec(context) : null;
        Integer max = pm != null ? pm.getMaxCollectionTimeSec(context) : null;
        // With no config or no expected time, requests are never aggressive.
        state.aggressiveLocationRequest = expected != null && total < expected;
        // With no max time, the service never stops for collecting time.
        state.reachMaxCollectionTime = max != null && total >= max;
        return state;
    }
}
