package com.bradania.android.sdk.config.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Location updates for the SDK's background parts. The updater listens to the passive provider, so
 * it receives the fixes other apps and the SDK itself request, without asking for any.
 */
public class LocationProviderFactory {

    public static LocationUpdater create(Context context, final String name) {
        final LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return new LocationUpdater() {
            private android.location.LocationListener systemListener;

            @Override
            public void requestLocationUpdates(long intervalMs, LocationListener listener) {
                // Drops the previous registration first, so an updater holds at most one system
                // listener.
                removeLocationUpdates();
                systemListener = listener::onLocationReceived;
                try {
                    // Minimum distance 0, so every passive fix at the interval is delivered, on
                    // the main thread.
                    manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, intervalMs, 0, systemListener, Looper.getMainLooper());
                } catch (Exception e) {
                    // A missing location permission ends here as onFailed. name only labels the
                    // log line.
                    EDebug.l(name + "::requestLocationUpdates: " + e);
                    listener.onFailed(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void removeLocationUpdates() {
                if (systemListener != null) {
                    manager.removeUpdates(systemListener);
                    systemListener = null;
                }
            }
        };
    }
}
