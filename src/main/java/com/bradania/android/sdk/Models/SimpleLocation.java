package com.bradania.android.sdk.Models;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Location as it travels in JSON (worker input, stored geofences).
 */
public class SimpleLocation {
    @Expose
    @SerializedName("provider")
    public String provider;
    @Expose
    @SerializedName("latitude")
    public double latitude;
    @Expose
    @SerializedName("longitude")
    public double longitude;
    @Expose
    @SerializedName("accuracy")
    public float accuracy;
    @Expose
    @SerializedName("time")
    public long time;

    /**
     * Only provider, position, accuracy and time are copied, so speed, bearing, altitude and
     * extras are lost on the round trip. A null location throws.
     */
    public static SimpleLocation create(Location location) {
        SimpleLocation loc = new SimpleLocation();
        loc.provider = location.getProvider();
        loc.latitude = location.getLatitude();
        loc.longitude = location.getLongitude();
        loc.accuracy = location.getAccuracy();
        loc.time = location.getTime();
        return loc;
    }

    /**
     * Every field not copied here keeps Location's default value.
     */
    public Location generateLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
