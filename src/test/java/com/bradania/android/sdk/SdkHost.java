package com.bradania.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.config.GdprChecker;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.LocationProvider;
import com.bradania.android.sdk.util.SettingsStore;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host app's side for the SDK tests: a fresh SDK state, WorkManager on a direct executor, Wi-Fi,
 * a location fix and the stand-in server as the SDK's server.
 */
public final class SdkHost {
    static final String PKG = "com.quasarel.android.localwifispeedtesterpro";
    static final double LAT = 51.5, LON = -0.12;

    final Application app = RuntimeEnvironment.getApplication();
    final StandInServer server;

    SdkHost() throws Exception {
        // Static singletons outlive a test, so each class's instance and cachedResult go back to
        // unset; a class lacking either field is skipped.
        for (Class<?> c : new Class<?>[]{SettingsStore.class, FreeBuildCheck.class, LocationProvider.class, GdprChecker.class, AppDatabase.class}) {
            for (String name : new String[]{"instance", "cachedResult"}) reset(c, name);
        }
        // This is a long field, so reset stores 0.
        reset(ConfigUtils.class, "lastConfigRequestTime");
        // commit writes synchronously, so the prefs are empty before anything below reads them.
        app.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        server = StandInServer.start();
        // These are cleared after start, so counts such as posts() see only this test's requests.
        server.requests.clear();
        server.bodies.clear();
        SettingsStore.getInstance(app).setServerUrl(server.getBaseUrl());

        // WorkManager's own tasks on a direct executor, the workers on one thread of their own (as
        // a host's, off the main thread), and a database the test thread may use
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Runnable::run).setDefaultProcessName(PKG).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(Runnable::run), true));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        connect(app, NetworkCapabilities.TRANSPORT_WIFI);
        moveTo(LAT, LON);
    }

    /** Makes the active network one of this transport (Wi-Fi, cellular), with internet. */
    public static void connect(Context app, int transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void reset(Class<?> c, String name) throws Exception {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Null cannot go into a primitive field, so long fields get 0L, and any other
            // primitive type would make set throw.
            f.set(null, f.getType() == long.class ? (Object) 0L : null);
        } catch (NoSuchFieldException ignored) {
        }
    }

    Location moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy and both timestamps are set, so the fix reads as current and precise by wall
        // clock and by elapsed realtime.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    void battery(int percent) {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    /** Stores the stand-in's config as fetched, with `edit` applied to its JSON and passive work off for this app. */
    Config storeConfig(String from, String to) {
        // The injected list needs CONFIG to contain the exact text "general": {, otherwise that
        // replace does nothing.
        Config config = new Gson().fromJson(StandInServer.CONFIG.replace(from, to)
                .replace("\"general\": {", "\"general\": {\"passiveDisabledPerApp\": [\"" + PKG + "\"], "), Config.class);
        SettingsStore.getInstance(app).setConfig(config);
        return config;
    }

    List<WorkInfo> work(String name) {
        try {
            // This blocks until WorkManager answers, and any failure becomes a test failure.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    long posts(String path) {
        // Only exact "POST path" entries count, so query strings and other methods don't match.
        return server.requests.stream().filter(("POST " + path)::equals).count();
    }

    /** Waits for cond, letting the main looper run meanwhile. */
    public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
        // It polls every 50 ms, idling the main looper first so posted callbacks run before cond
        // is read.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
        }
        // One last check after the deadline means a condition met during the final sleep still
        // counts.
        return cond.getAsBoolean();
    }
}
