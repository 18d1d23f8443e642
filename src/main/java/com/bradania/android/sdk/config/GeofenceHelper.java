/*
 * Registers two Play services geofences around the device and stores their centers as JSON in
 * SettingsStore. The small "MainArea" fence is snapped to a 100 m grid anchored at the first
 * successfully registered point. The 100 km "BigArea" fence is registered only while no big-area
 * center is stored, except through resetBigGeofence. Each public entry point creates the
 * geofencing client, then registers from a given location or the last known one. Success callbacks
 * save the centers, which isWithinBigArea and getBigAreaLocation read back. Transitions reach
 * GeofenceBroadcastReceiver through one cached PendingIntent, and nothing is registered without
 * fine-location permission.
 */
package com.bradania.android.sdk.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.LocationProvider;
import com.bradania.android.sdk.util.SettingsStore;
import com.google.gson.Gson;

public class GeofenceHelper {
    // half the diagonal of a 100 m grid cell
    public static final float mainAreaRadius = (float) (50.f * Math.sqrt(2.f));

    Context context;
    /**
     * Assigned by start, addGeofence and resetBigGeofence before any registration, and the private
     * register methods rely on it being set.
     */
    GeofencingClient geofencingClient;
    Gson jsonParser;


    public GeofenceHelper(Context base) {
        context = base.getApplicationContext();
        jsonParser = new Gson();
    }

    /**
     * Both fences use these settings: about 5 s responsiveness, no expiry, and enter, exit and
     * dwell transitions, with dwell after 3 minutes inside. A later registration with the same
     * request id replaces the earlier fence.
     */
    private Geofence buildGeofence(Location location, float radius, String id) {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        radius
                )
                .setNotificationResponsiveness(5 * 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER
                                | Geofence.GEOFENCE_TRANSITION_EXIT
                                | Geofence.GEOFENCE_TRANSITION_DWELL
                )
                .setLoiteringDelay(180 * 1000) // 3 minutes to consider as a device staying there
                .build();
    }

    private GeofencingRequest buildRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Snaps the location onto the grid around the stored main location and registers the main
     * fence there. The passed Location is changed in place. Exceptions, including JSON parse
     * errors, are logged and swallowed.
     */
    @SuppressLint("MissingPermission")
    private void registerGeofence(Location location) {

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                String mainLocation = SettingsStore.getInstance(context).getMainLocationJson();

                // Without a main location the raw point is used, and on success it becomes the
                // main location and grid origin.
                if (mainLocation != null) {
                    SimpleLocation mainSimpleLocation = jsonParser.fromJson(mainLocation, SimpleLocation.class);

                    Location mainAreaLocation = mainSimpleLocation.generateLocation();

                    long[] coord = ConfigJobHelper.latLonToMeters(
                            mainAreaLocation.getLatitude(),
                            mainAreaLocation.getLongitude(),
                            location.getLatitude(),
                            location.getLongitude()
                    );

                    // The code treats index 0 as the north offset and index 1 as east, with
                    // negative meaning south or west. Signs are set aside so rounding works on
                    // magnitudes and stays symmetric around the origin.
                    boolean isSouth = coord[0] < 0;
                    boolean isWest = coord[1] < 0;

                    coord[0] = Math.abs(coord[0]);
                    coord[1] = Math.abs(coord[1]);

                    // round to the nearest 100 m grid step
                    coord[0] += 50;
                    coord[1] += 50;
                    if (isSouth) {
                        coord[0] *= -1;
                    }

                    if (isWest) {
                        coord[1] *= -1;
                    }

                    // Adding 50 and then dividing by 100 rounds to the nearest 100 m, with halves
                    // going away from zero. For example, 149 becomes 199 and gives 1 step; 150
                    // becomes 200 and gives 2 steps; -149 becomes 149, then 199, then -199, which
                    // gives -1 step.
                    int northSteps = (int)(coord[0] / 100);
                    int eastSteps = (int)(coord[1] / 100);

                    double[] newCoord = ConfigJobHelper.offsetLatLon(
                            mainAreaLocation.getLatitude(),
                            mainAreaLocation.getLongitude(),
                            (northSteps * 100),
                            (eastSteps * 100)
                    );

                    // Writing into the argument makes the success callback save the snapped point
                    // rather than the raw one.
                    location.setLatitude(newCoord[0]);
                    location.setLongitude(newCoord[1]);
                }

                // The radius of 50·√2 ≈ 70.7 m reaches the corners of the 100 m cell of points
                // that snap to this center.
                geofencingClient.addGeofences(
                        buildRequest(buildGeofence(
                                location,
                                mainAreaRadius,
                                "MainArea")
                        ),
                        getGeofencePendingIntent()
                )
                .addOnSuccessListener(v -> onMainGeofenceRegistered(location, v))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
                        EDebug.l(e);
                    }
                });
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Registers the 100 km fence centred on the location, and its center is stored only on
     * success. Exceptions here are not caught and reach the caller.
     */
    @SuppressLint("MissingPermission")
    private void registerBigGeofence(Location location) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            geofencingClient.addGeofences(
                    buildRequest(buildGeofence(location, 100000.f, "BigArea")),
                    getGeofencePendingIntent()
            )
                .addOnSuccessListener(v -> onBigGeofenceRegistered(location, v))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        EDebug.l("@ GeofenceHelper::registerBigGeofence::onFailure");
                        EDebug.l(e);
                    }
                });
        }
    }

    PendingIntent geofencePendingIntent = null;
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for the receiver.
        // FLAG_MUTABLE lets Play services add transition details when the intent fires.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return geofencePendingIntent;
    }

    private void onMainGeofenceRegistered(Location location, Void unused) {
        EDebug.l("GeofenceHelper::registerGeofence::onSuccess");
        saveRegisteredLocation(location);
    }

    private void onBigGeofenceRegistered(Location location, Void unused) {
        EDebug.l("GeofenceHelper::registerBigGeofence::onSuccess");
        saveBigAreaLocation(location);
    }

    private void storeLocation(SettingsStore store, SimpleLocation simpleLocation) {
    }

    /**
     * The first successful center becomes the main location, the grid origin, and stays fixed. The
     * registered location is overwritten on every success.
     */
    private void saveRegisteredLocation(Location location) {
        SettingsStore store = SettingsStore.getInstance(context);

        SimpleLocation simpleLocation = SimpleLocation.create(location);

        if(store.getMainLocationJson() == null) {
            store.setMainLocationJson(
                    jsonParser.toJson(simpleLocation)
            );
        }
        store.setRegisteredLocationJson(
                jsonParser.toJson(simpleLocation)
        );

        storeLocation(store, simpleLocation);
    }

    private void saveBigAreaLocation(Location location) {
        SettingsStore store = SettingsStore.getInstance(context);

        SimpleLocation simpleLocation = SimpleLocation.create(location);

        store.setBigAreaJson(
                jsonParser.toJson(simpleLocation)
        );
    }

    /**
     * Nothing is registered when no last known location exists. The main fence runs first, so when
     * a main location exists the big fence is centred on the already snapped point.
     */
    private void requestAndRegisterGeofence() {
        LocationProvider locationProvider = LocationProvider.getInstance(context);

        Location lastLocation = locationProvider.getLastKnownLocation();

        if (lastLocation != null) {
            registerGeofence(lastLocation);

            if (getBigAreaLocation() == null) {
                EDebug.l("GeofenceHelper::requestLocationAndRegisterGeofence: register BIG geofence");
                registerBigGeofence(lastLocation);
            }
        }
    }


    public void start() {
        geofencingClient = LocationServices.getGeofencingClient(context);
        requestAndRegisterGeofence();
    }

    /**
     * A null location falls back to start and its last known location. Otherwise the big fence is
     * registered first, only when none is stored, and then the main fence.
     */
    public void addGeofence(Location location) {
        if(location == null) {
            start();
            return;
        }

        geofencingClient = LocationServices.getGeofencingClient(context);

        if(getBigAreaLocation() == null) {
            EDebug.l("GeofenceHelper::addGeofence: register BIG geofence");
           registerBigGeofence(location);
        }

        registerGeofence(location);
    }

    /**
     * True only when a big-area center is stored and the location is under 100 km from it, the
     * same radius as the registered fence. Missing data or any failure gives false; for example,
     * 99 km gives true and 100 km gives false.
     */
    public boolean isWithinBigArea(Context context, Location location) {
        try {
            String bigAreaJson = SettingsStore.getInstance(context).getBigAreaJson();

            if (bigAreaJson == null || location == null || context == null) {
                return false;
            }

            Gson jsonParser = new Gson();

            SimpleLocation bigSimpleLocation = jsonParser.fromJson(bigAreaJson, SimpleLocation.class);

            Location bigAreaLocation = bigSimpleLocation.generateLocation();

            // distanceBetween writes meters to element 0 and bearings to the others, hence the
            // size 3.
            float[] distance = new float[3];
            Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    bigAreaLocation.getLatitude(),
                    bigAreaLocation.getLongitude(),
                    distance
            );

            final float bigAreaRadius = 100000.f;

            if (distance[0] < bigAreaRadius) {
                // we are in the big test area
                return true;
            }
        } catch (Exception e) {
            // skipped
        }
        return false;
    }

    /**
     * Null means no big fence has been registered successfully yet, which is what lets addGeofence
     * and requestAndRegisterGeofence register one.
     */
    public Location getBigAreaLocation() {
        String bigLocation = SettingsStore.getInstance(context).getBigAreaJson();
        if (bigLocation == null) {
            EDebug.l("GeofenceHelper::setBigTestAreaLocationsJson == NULL");
            return null;
        }

        SimpleLocation bigSimpleLocation = jsonParser.fromJson(bigLocation, SimpleLocation.class);

        return bigSimpleLocation.generateLocation();
    }

    /**
     * Registers the big fence even when one is stored. The same request id replaces the old fence,
     * and the stored center updates on success.
     */
    public void resetBigGeofence(Location location) {
        geofencingClient = LocationServices.getGeofencingClient(context);

        registerBigGeofence(location);
    }
}
