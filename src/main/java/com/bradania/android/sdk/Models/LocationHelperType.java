/*
 * String constants whose values equal their own names.
 */
package com.bradania.android.sdk.Models;

public class LocationHelperType {
    public static final String SC_MAIN = "SC_MAIN";
    public static final String SC_PASSIVE = "SC_PASSIVE";
    public static final String SC_OLD_LOCATION_MANAGER = "SC_OLD_LOCATION_MANAGER";
}
