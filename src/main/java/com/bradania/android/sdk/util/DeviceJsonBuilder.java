package com.bradania.android.sdk.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device fields of the SDK's result logs.
 */
public class DeviceJsonBuilder {

    /**
     * Adds manufacturer, model, default locale, time zone id and screen dpi to json. A failing put
     * is passed on to the caller.
     */
    public static void addDeviceInfo(Context context, JSONObject json) throws Exception {
        json.put("Manufacturer", Build.MANUFACTURER);
        json.put("Model", Build.MODEL);
        json.put("Language", Locale.getDefault().toString());
        json.put("TimeZone", TimeZone.getDefault().getID());
        json.put("ScreenDensity", context.getResources().getDisplayMetrics().densityDpi);
    }
}
