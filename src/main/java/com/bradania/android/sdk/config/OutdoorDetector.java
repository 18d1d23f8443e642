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
        IndoorOutdoor s = new IndoorOutdoor();
        s.setTimestamp(System.currentTimeMillis());
        s.setCharging(NetworkUtils.isCharging(context));
        boolean wifiConnected = NetworkUtils.isWifiConnected(context);
        s.setWifiConnected(wifiConnected);
        if (wifiConnected) {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            s.setWifiSignal(info.getRssi());
            s.setWifiFrequency(info.getFrequency());
            s.setWifi5Ghz(info.getFrequency() > 4900);
        }
        state = s;
    }

    /** Ends the detection with the last GPS fix, if location is permitted. */
    public void stopDetection() {
        IndoorOutdoor s = state;
        try {
            Location gps = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (s != null && gps != null) {
                setLocation(s, gps);
            }
        } catch (SecurityException e) {
            EDebug.l(e);
        }
    }

    private static void setLocation(IndoorOutdoor s, Location location) {
        s.setGpsProvider(location.getProvider());
        s.setGpsAccuracy(location.getAccuracy());
        s.setSpeed(location.getSpeed());
    }

    public static Integer getIndoorOutdoorStatus() {
        IndoorOutdoor s = instance != null ? instance.state : null;
        if (s == null) return null;
        if (Boolean.TRUE.equals(s.getWifiConnected()) || Boolean.TRUE.equals(s.getCharging())) return INDOOR;
        if (LocationManager.GPS_PROVIDER.equals(s.getGpsProvider()) && s.getGpsAccuracy() != null && s.getGpsAccuracy() <= 10) return OUTDOOR;
        return null;
    }

    public static void addToJson(Context context, Location location, JSONObject json) {
        IndoorOutdoor s = getInstance(context).state;
        if (s == null) return;
        try {
            if (location != null) {
                setLocation(s, location);
            }
            JSONObject j = new JSONObject();
            j.put("WifiConnected", s.getWifiConnected());
            j.put("WifiSignal", s.getWifiSignal());
            j.put("WifiFrequency", s.getWifiFrequency());
            j.put("Charging", s.getCharging());
            j.put("GpsProvider", s.getGpsProvider());
            j.put("GpsAccuracy", s.getGpsAccuracy());
            j.put("Speed", s.getSpeed());
            j.put("Status", getIndoorOutdoorStatus());
            json.put("IndoorOutdoor", j);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
