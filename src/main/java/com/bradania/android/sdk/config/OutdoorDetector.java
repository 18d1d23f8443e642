package com.bradania.android.sdk.config;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.Models.IndoorOutdoor;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Tells indoor from outdoor during a test from the device state (Wi-Fi, charging) and the GPS fix.
 * Status: 1 = indoor, 2 = outdoor, null = unknown.
 */
public class OutdoorDetector {
    public static final int INDOOR = 1;
    public static final int OUTDOOR = 2;

    private static OutdoorDetector instance;
    private final Context context;
    /**
     * startDetection replaces the snapshot as a whole. Readers take one reference and use only
     * that.
     */
    private volatile IndoorOutdoor state;

    private OutdoorDetector(Context context) {
        this.context = context;
    }

    public static synchronized OutdoorDetector getInstance(Context context) {
        if (instance == null) {
            instance = new OutdoorDetector(context.getApplicationContext());
        }
        return instance;
    }

    /** Takes the device-state snapshot the status is told from. */
    public void startDetection() {
        IndoorOutdoor snapshot = new IndoorOutdoor();
        snapshot.setTimestamp(System.currentTimeMillis());
        snapshot.setCharging(NetworkUtils.isCharging(context));
        boolean wifiConnected = NetworkUtils.isWifiConnected(context);
        snapshot.setWifiConnected(wifiConnected);
        if (wifiConnected) {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            snapshot.setWifiSignal(info.getRssi());
            snapshot.setWifiFrequency(info.getFrequency());
            // Frequency is in MHz: 2437 gives false, 5180 gives true.
            snapshot.setWifi5Ghz(info.getFrequency() > 4900);
        }
        // Published only once the Wi-Fi and charging fields are filled.
        state = snapshot;
    }

    /** Ends the detection with the last GPS fix, if location is permitted. */
    public void stopDetection() {
        IndoorOutdoor snapshot = state;
        try {
            // Without location permission this throws SecurityException, and the snapshot keeps no
            // GPS fields.
            Location gps = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (snapshot != null && gps != null) {
                setLocation(snapshot, gps);
            }
        } catch (SecurityException e) {
            EDebug.l(e);
        }
    }

    private static void setLocation(IndoorOutdoor snapshot, Location location) {
        snapshot.setGpsProvider(location.getProvider());
        snapshot.setGpsAccuracy(location.getAccuracy());
        snapshot.setSpeed(location.getSpeed());
    }

    public static Integer getIndoorOutdoorStatus() {
        // Null until getInstance has been called and startDetection has run.
        IndoorOutdoor snapshot = instance != null ? instance.state : null;
        if (snapshot == null) return null;
        // Wi-Fi or charging decides indoor before the GPS fix is looked at.
        if (Boolean.TRUE.equals(snapshot.getWifiConnected()) || Boolean.TRUE.equals(snapshot.getCharging())) return INDOOR;
        // Outdoor needs a fix from the GPS provider accurate to 10 m or better. An 8 m fix passes;
        // a 12 m fix gives unknown (null).
        if (LocationManager.GPS_PROVIDER.equals(snapshot.getGpsProvider()) && snapshot.getGpsAccuracy() != null && snapshot.getGpsAccuracy() <= 10) return OUTDOOR;
        return null;
    }

    public static void addToJson(Context context, Location location, JSONObject json) {
        IndoorOutdoor snapshot = getInstance(context).state;
        if (snapshot == null) return;
        try {
            if (location != null) {
                // A given location overwrites the GPS fields of the shared snapshot, so later
                // status calls use it too.
                setLocation(snapshot, location);
            }
            JSONObject detail = new JSONObject();
            // JSONObject.put with a null value removes the key, so unknown fields and an unknown
            // Status are left out.
            detail.put("WifiConnected", snapshot.getWifiConnected());
            detail.put("WifiSignal", snapshot.getWifiSignal());
            detail.put("WifiFrequency", snapshot.getWifiFrequency());
            detail.put("Charging", snapshot.getCharging());
            detail.put("GpsProvider", snapshot.getGpsProvider());
            detail.put("GpsAccuracy", snapshot.getGpsAccuracy());
            detail.put("Speed", snapshot.getSpeed());
            detail.put("Status", getIndoorOutdoorStatus());
            json.put("IndoorOutdoor", detail);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
