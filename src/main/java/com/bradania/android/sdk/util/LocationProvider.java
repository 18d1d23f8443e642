/*
 * Supplies device locations from the platform LocationManager and the fused location client. Each
 * public instance method returns null when neither fine nor coarse location access is granted. A
 * process-wide singleton holds the application context. getLastKnownLocation returns the most
 * recent last-known fix, and getLocationWithAccuracy returns the most accurate fix that is also
 * young enough. requestLocation tries that second one first, then waits for fused updates and
 * falls back in turn. When NetworkUtils enables the location cache, results are read from and
 * saved to CountryResolver's cached location.
 */
package com.bradania.android.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.bradania.android.sdk.Public.EDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationProvider {

    private static volatile LocationProvider instance;

    /**
     * Always the application context, since the private constructor is reached only through
     * getInstance, so the singleton holds no activity.
     */
    private Context appContext;

    private LocationProvider(Context context) {
        this.appContext = context;
    }

    /**
     * @param location location obtained from any GPS/NETWORK/PASSIVE providers
     * @return time diff in seconds
     */
    public static long getLocationAgeSeconds(Location location) {
        // Uses the monotonic elapsed-realtime clock when the fix carries it, and wall-clock time
        // when that stamp is 0. A fix taken 2,999 ms ago gives 2, as the division truncates.
        long deltaLong = location.getElapsedRealtimeNanos() != 0 ?
                TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS)
                : System.currentTimeMillis() - location.getTime();
        return deltaLong / 1000;
    }

    /**
     * The first call fixes the context, and later calls ignore their argument.
     */
    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                instance = new LocationProvider(context.getApplicationContext());
            }
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    private boolean isLocationFresh(Location location, int wantedAccuracyMeters, long wantedAgeMs) {
        // Same age measure as getLocationAgeSeconds but kept in milliseconds. A fix passes only if
        // its accuracy radius is at most the wanted meters and its age is strictly below the
        // limit. For example, 30 m and 10,000 ms old passes against 50 m and 60,000 ms.
        long elapsedMilli = location.getElapsedRealtimeNanos() != 0 ? TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS) : System.currentTimeMillis() - location.getTime();
        return (location.getAccuracy() <= wantedAccuracyMeters && elapsedMilli < wantedAgeMs);
    }


    /**
     * @return null - if no permission
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public Location getLastKnownLocation() {

        // Either fine or coarse access is enough; null is returned only when both are denied.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // With the cache enabled, a cached location wins over every provider, whatever its age.
        if (NetworkUtils.isLocationCacheEnabled(appContext)) {
            Location cachedLocation = CountryResolver.getCachedLocation(appContext);
            if (cachedLocation != null) {
                return cachedLocation;
            }
        }

        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        if (locationManager != null) {

            List<String> providers = locationManager.getAllProviders();

            List<Location> lastKnownLocations = new ArrayList<Location>();
            for (String provider : providers) {
                // Providers without a last known fix add null entries, which are skipped below.
                lastKnownLocations.add(locationManager.getLastKnownLocation(provider));
            }

            // Pick the most recent of the last known locations
            for (Location l : lastKnownLocations) {
                if (l != null) {
                    if (bestLocation == null) {
                        bestLocation = l;
                    } else if (getLocationAgeSeconds(bestLocation) > getLocationAgeSeconds(l)) {
                        bestLocation = l;
                    }

                }
            }
            // A fused fix has its time reset to now and its elapsed-realtime stamp cleared.
            // getLocationAgeSeconds then takes the wall-clock path and reads its age as 0.
            if (bestLocation != null && LocationManager.FUSED_PROVIDER.equals(bestLocation.getProvider())) {
                bestLocation.setTime(System.currentTimeMillis());
                bestLocation.setElapsedRealtimeNanos(0);
            }
        }
        return bestLocation;
    }

    /**
     * Ignores the cache and picks by accuracy, unlike getLastKnownLocation. Among fixes passing
     * isLocationFresh, the one with the smallest accuracy radius wins, and null is returned when
     * none passes.
     */
    @SuppressLint("MissingPermission")
    public Location getLocationWithAccuracy(int preferredAccuracy, long validMaxAge) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        if (locationManager != null) {
            List<String> providers = locationManager.getAllProviders();

            List<Location> lastKnownLocations = new ArrayList<Location>();
            for (String provider : providers) {
                lastKnownLocations.add(locationManager.getLastKnownLocation(provider));
            }
            for (Location l : lastKnownLocations) {
                if (l != null) {
                    if (isLocationFresh(l, preferredAccuracy, validMaxAge)) {
                        if (bestLocation == null) {
                            bestLocation = l;
                        } else if (bestLocation.getAccuracy() > l.getAccuracy()) {
                            bestLocation = l;
                        }
                    }
                }
            }
        }
        return bestLocation;
    }

    /**
     * Waits up to the timeout for a fused location update, falling back to
     * last known and cached locations.
     *
     * @param timeout           time to wait for updates, in ms
     * @param preferredAccuracy
     * @param validMaxAge
     * @return best location
     */

    @SuppressLint("MissingPermission")
    public Location requestLocation(long timeout, final int preferredAccuracy, final int wantedAccuracy, long validMaxAge) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Without fused location only the last known location is returned, so the accuracy and age
        // limits are not applied on this path.
        if (!CountryResolver.isFusedLocationAvailable(appContext)) {
            return getLastKnownLocation();
        }

        // Slot 0 holds the latest update within preferredAccuracy and slot 1 the latest within
        // wantedAccuracy. The array lets the callback on the handler thread write them.
        final Location[] resultLocation = new Location[]{null, null};
        try{
            // A fresh last-known fix within preferredAccuracy returns at once, with no updates
            // requested and nothing saved to the cache.
            Location preferredLocation = getLocationWithAccuracy(preferredAccuracy, validMaxAge);
            if(preferredLocation != null) {
                return preferredLocation;
            }
            // Asks for updates every 2,000 ms for at most timeout ms, accepting a first fix no
            // older than validMaxAge.
            LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setIntervalMillis(2000)
                    .setDurationMillis(timeout)
                    .setMaxUpdateAgeMillis(validMaxAge)
                    .build();

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    for (Location loc : locationResult.getLocations()) {
                        if ((loc.getAccuracy() <= preferredAccuracy)) {
                            resultLocation[0] = loc;
                        }
                        if (loc.getAccuracy() <= wantedAccuracy) {
                            resultLocation[1] = loc;
                        }
                    }
                }
            };
            // Updates are delivered on this thread's looper, so the waiting loop below can block
            // the calling thread without stopping the callback.
            final HandlerThread handlerThread = new HandlerThread("LocationManager");

            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);

            handlerThread.start();
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());

            // Polls every 100 ms for up to timeout / 100 rounds, ending early only once slot 0 is
            // filled; a timeout of 5,000 gives at most 50 rounds. A slot 1 result alone does not
            // end the wait.
            for (int i = 0; i < timeout / 100 && resultLocation[0] == null; i++) {
                NetworkUtils.sleep(100);
            }
            handlerThread.quit();
            fusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (Exception ex){
            EDebug.l(ex);
        }
        // Prefers the preferred-accuracy fix, then the wanted-accuracy one, then a fresh
        // last-known fix within wantedAccuracy.
        Location l = resultLocation[0] != null ? resultLocation[0] : resultLocation[1];
        if (l == null) {
            l = getLocationWithAccuracy(wantedAccuracy, validMaxAge);
        }
        // Any location found replaces the cached one. When none was found, the cached location is
        // returned instead, whatever its age.
        if (NetworkUtils.isLocationCacheEnabled(appContext)) {
            if (l != null) {
                CountryResolver.saveCachedLocation(appContext, l);
            } else {
                Location cachedLocation = CountryResolver.getCachedLocation(appContext);
                if (cachedLocation != null) {
                    return cachedLocation;
                }
            }
        }
        return l;
    }
}
