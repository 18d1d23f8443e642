package com.bradania.android.sdk.util;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Country and city of a location, by the platform Geocoder; the country falls back to the network's.
 */
public class CountryResolver {

    private static Address getAddress(Context context, Location location) {
        try {
            if (location != null && Geocoder.isPresent()) {
                // Geocoding may do network I/O. Failures and empty results both give null.
                List<Address> list = new Geocoder(context, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) return list.get(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getCountryCode(Context context, Location location) {
        Address address = getAddress(context, location);
        if (address != null && address.getCountryCode() != null) {
            // Both sources are upper-cased so callers get the same form either way.
            return address.getCountryCode().toUpperCase(Locale.US);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        // An empty network ISO, for example with no registered network, is returned as null.
        return iso == null || iso.isEmpty() ? null : iso.toUpperCase(Locale.US);
    }

    public static String getCityName(Context context, Location location, boolean withCountry) {
        Address address = getAddress(context, location);
        if (address == null || address.getLocality() == null) return null;
        // For example, "Berlin, DE" with the country, or "Berlin" without it.
        return withCountry && address.getCountryCode() != null ? address.getLocality() + ", " + address.getCountryCode() : address.getLocality();
    }

    public static boolean isFusedLocationAvailable(Context context) {
        // Only SUCCESS counts. A Play services version that needs an update counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static Location getCachedLocation(Context context) {
        return SettingsStore.getInstance(context).getCachedLocation();
    }

    public static void saveCachedLocation(Context context, Location location) {
        SettingsStore.getInstance(context).setCachedLocation(location);
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Either coarse or fine permission is enough.
        return NetworkUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || NetworkUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /** A location as the passive results carry it; null for none. */
    public static JSONObject locationToJson(Location location) {
        if (location == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("Latitude", location.getLatitude());
            json.put("Longitude", location.getLongitude());
            json.put("Accuracy", location.getAccuracy());
            json.put("Provider", location.getProvider());
            json.put("Time", location.getTime());
        } catch (Exception ignored) {
        }
        // If a put throws, the object is returned with only the fields written before it.
        return json;
    }
}
