package com.bradania.android.sdk.Public.Model;

/**
 * The location of the device's IP address, as the server answers it.
 */
public class UserLocation {
    /**
     * lat and lon read 0 and countryCode reads null when they are not filled.
     */
    public double lat;
    public double lon;
    public String countryCode;
}
