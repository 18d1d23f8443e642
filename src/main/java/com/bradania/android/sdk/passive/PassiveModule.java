package com.bradania.android.sdk.passive;

import android.location.Location;

import com.bradania.android.sdk.Models.Passive.PState;

import org.json.JSONObject;

/**
 * A passive measurement module fed with PState snapshots by PassiveWorker2. The modules name their
 * result calls in two ways each; every pair below forwards in a ring, so a module overrides one of
 * them and the others reach it.
 */
public interface PassiveModule {

    interface ModuleResult {
        boolean hasData();
    }

    void start(Location location, PState... states);

    String getName();

    void stop();

    void reset();

    /**
     * Each ring of defaults only forwards. A module must override at least one method in each
     * ring, or the calls recurse until the stack overflows.
     */
    default void putJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        getJsonResult(result, includeLocation, includeTimestamps);
    }

    default void getJsonResult(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        putJsonResult(result, includeLocation, includeTimestamps);
    }

    default boolean hasResults() {
        return isValid();
    }

    default boolean isValid() {
        return hasData();
    }

    default boolean hasData() {
        return hasValidResult();
    }

    default boolean hasValidResult() {
        return hasResults();
    }
}
