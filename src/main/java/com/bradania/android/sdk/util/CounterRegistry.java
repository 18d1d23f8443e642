package com.bradania.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Public.EDebug;

/**
 * Counts the SDK's log events and debug counters in SharedPreferences.
 */
public class CounterRegistry {

    /**
     * The enum names are the preference keys, so renaming a constant restarts its count at 0.
     */
    public enum EventType {
        LOG_S_SENT_RESULT, LOG_S_BACKUP_RESULT,
        PASSIVE_WORKER_START, PASSIVE_SERVICE_START, PASSIVE_SERVICE_ON_DESTROY, PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME,
        INIT_SDK, REPORT_CONN_ISSUE_START, CONFIG_WORKER_START, GEOFENCE_ON_RECEIVE_EVENT, GEOFENCE_REQUEST_START_CONFIG_WORKER
    }

    private static final CounterRegistry instance = new CounterRegistry();

    public static CounterRegistry getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bradania_sdk_counters", Context.MODE_PRIVATE);
    }

    /**
     * Static and synchronized so that read, add one, write is never interleaved within the
     * process. The in-memory value updates at once, even though apply() writes to disk later.
     */
    private static synchronized void add(Context context, String key) {
        SharedPreferences p = prefs(context);
        p.edit().putLong(key, p.getLong(key, 0) + 1).apply();
    }

    public void increment(Context context, DebugCounters.Counter counter) {
        // Counter names share one file with event names and must not collide with them.
        add(context, counter.name());
    }

    public void logEvent(Context context, EventType event) {
        add(context, event.name());
    }

    /** Counts the event; the detail goes to the debug log. */
    public void record(Context context, EventType event, String detail) {
        EDebug.l("CounterRegistry::" + event + " " + detail);
        add(context, event.name());
    }

    /**
     * Counters that were never written read as 0.
     */
    public DebugCounters getCounters(Context context) {
        SharedPreferences p = prefs(context);
        DebugCounters c = new DebugCounters();
        c.setDbLogS(p.getLong(DebugCounters.Counter.DB_LOG_S.name(), 0));
        c.setDbLogC(p.getLong(DebugCounters.Counter.DB_LOG_C.name(), 0));
        c.setDbLogPM(p.getLong(DebugCounters.Counter.DB_LOG_PM.name(), 0));
        c.setSentLogS(p.getLong(DebugCounters.Counter.SENT_LOG_S.name(), 0));
        c.setSentLogC(p.getLong(DebugCounters.Counter.SENT_LOG_C.name(), 0));
        c.setSentLogPM(p.getLong(DebugCounters.Counter.SENT_LOG_PM.name(), 0));
        c.setDbClearLogS(p.getLong(DebugCounters.Counter.DB_CLEAR_LOG_S.name(), 0));
        c.setDbClearLogC(p.getLong(DebugCounters.Counter.DB_CLEAR_LOG_C.name(), 0));
        c.setDbClearLogPM(p.getLong(DebugCounters.Counter.DB_CLEAR_LOG_PM.name(), 0));
        return c;
    }
}
