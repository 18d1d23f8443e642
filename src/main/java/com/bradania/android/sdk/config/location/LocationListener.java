package com.bradania.android.sdk.config.location;

import android.location.Location;

/**
 * Receives each fix, or the reason updates could not be requested.
 */
public interface LocationListener {
    void onLocationReceived(Location location);

    void onFailed(String message);
}
