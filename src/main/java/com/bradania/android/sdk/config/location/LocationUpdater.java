package com.bradania.android.sdk.config.location;

/**
 * In the factory's updater, a new request replaces the old one.
 */
public interface LocationUpdater {
    void requestLocationUpdates(long intervalMs, LocationListener listener);

    void removeLocationUpdates();
}
