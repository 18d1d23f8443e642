package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.work.WorkInfo;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.passive.PassiveWorker2;
import com.bradania.android.sdk.util.SettingsStore;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

/** Passive measurement as WorkManager runs it: worker -> bound service -> engine -> modules -> /logPM. */
@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementJobTest {

    @Test
    public void passiveWorkerRunsTheServiceEngineAndSendsEachSimAtTheDeadline() throws Exception {
        SdkHost host = new SdkHost();
        Application app = host.app;
        // A session time of 5 in both charging states keeps the run short, so the service stops
        // within the polling loop.
        SettingsStore.getInstance(app).setConfig(new Gson().fromJson("{\"checkInterval\": 3600, \"settings\": {\"passiveMeasurement\": "
                + "{\"appIds\": [\"" + app.getPackageName() + "\"], \"maxWorkerSessionTime\": 5, \"maxWorkerSessionTimeInCharging\": 5}}}", Config.class));
        // Needed to read the cells and the per-SIM operators.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Location here = host.moveTo(SdkHost.LAT, SdkHost.LON);

        // Two SIMs of two operators on one LTE cell (Robolectric keeps one cell list for all).
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // Voice goes to SIM 2, while data, SMS and the default go to SIM 1.
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(2);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        List<CellInfo> cells = List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("10").setCi(1000).setTac(7).setEarfcn(1300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRsrq(-10).build()).build());
        shadowOf(tm).setAllCellInfo(cells);
        // The cell list is set both for direct reads and for callback updates.
        shadowOf(tm).setCallbackCellInfos(cells);
        for (int sub = 1; sub <= 2; sub++) {
            // TelephonyManager's per-subscription constructor is hidden, so it is called by
            // reflection. Each SIM gets its own operator: "23411" and "23412".
            TelephonyManager simTm = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, sub));
            shadowOf(simTm).setNetworkOperator("2341" + sub);
            shadowOf(tm).setTelephonyManagerForSubscriptionId(sub, simTm);
        }

        // Another app with the SDK, signed with another key, offers a newer passive service.
        PackageManager pm = app.getPackageManager();
        // The own package is signed "01" and the other app "02", so the signers differ.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("01")};
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[]{new Signature("02")};
        shadowOf(pm).installPackage(other);
        ComponentName otherService = new ComponentName(other.packageName, other.packageName + ".PassiveService");
        ServiceInfo otherInfo = shadowOf(pm).addServiceIfNotPresent(otherService);
        otherInfo.metaData = new Bundle();
        // The other app's service declares version 2.
        otherInfo.metaData.putInt("version", 2);
        shadowOf(pm).addOrUpdateService(otherInfo);
        shadowOf(pm).addIntentFilterForService(otherService, new IntentFilter("com.bradania.android.sdk.passive.START_SERVICE"));

        PassiveMeasurementsService service = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        // Binding to the own service returns its real binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PassiveMeasurementsService.class), service.onBind(null));
        BradaniaSDK.Probe.startPassiveWorkerOnce(app);

        LocationManager lm = app.getSystemService(LocationManager.class);
        // For up to 120 s: every 500 ms a restamped fix is fed in and the main looper is advanced
        // by 500 ms, until the service stops itself.
        for (long end = System.currentTimeMillis() + 120_000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; Thread.sleep(500)) {
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        assertTrue(shadowOf(service).isStoppedBySelf());
        // The own service is started, not the other app's newer one with a different signature.
        assertEquals(new ComponentName(app, PassiveMeasurementsService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(WorkInfo.State.SUCCEEDED, host.work("PASSIVE_WORKER_ONE_TIME").get(0).getState());
        // The /logPM body is Base64 of a JSON object.
        JSONObject sent = new JSONObject(new String(Base64.decode(host.server.bodies.get("/logPM"), Base64.DEFAULT)));
        assertEquals(SettingsStore.getInstance(app).getUniqueId(), sent.getString("uniqueID"));
        for (int sub = 1; sub <= 2; sub++) {
            // One object per SIM, keyed by subscription id.
            JSONObject sim = sent.getJSONObject("subId_" + sub);
            assertEquals("2341" + sub, sim.getString("NetworkOperator"));
            assertEquals(1000, sim.getInt("CellID"));
            assertEquals("WIFI", sim.getString("ActiveConnType"));
            assertTrue(sim.getInt("state_idle") > 0);
            assertEquals(SdkHost.LAT, sim.getJSONObject("Location").getDouble("Latitude"), 1e-9);
        }
    }

    @Test
    public void passiveServiceTakesAnEarlyLocationBroadcastRatesTrafficAndStopsWhenDestroyed() throws Exception {
        SdkHost host = new SdkHost();
        Application app = host.app;
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Reset first, so the later check that the rate is above 0 comes from this test alone.
        PassiveMeasurementsService.collectionRate = 0.0;
        // Starts the received total at 1000 KiB.
        ShadowTrafficStats.setTotalRxBytes(1000 * 1024);

        // Init waits for the engine while the test holds it; a location-required broadcast comes meanwhile.
        ServiceController<PassiveMeasurementsService> controller;
        // Holding this monitor keeps the engine from starting, so the broadcast arrives before
        // init has finished.
        synchronized (PassiveWorker2.class) {
            controller = Robolectric.buildService(PassiveMeasurementsService.class).create();
            // Waits for the receiver to be registered, or the broadcast would reach no one.
            assertTrue(SdkHost.await(() -> shadowOf(app).getRegisteredReceivers().stream()
                    .anyMatch(r -> r.intentFilter.hasAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION")), 10_000));
            app.sendBroadcast(new Intent("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION").putExtra("isLocation", true));
            // Delivers the broadcast on the main looper while the monitor is still held.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After release, the early broadcast still led to a passive-provider listener.
        assertTrue(SdkHost.await(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty(), 10_000));

        // 1000 KiB more traffic by the next fix
        ShadowTrafficStats.setTotalRxBytes(2000 * 1024);
        shadowOf(lm).simulateLocation(host.moveTo(SdkHost.LAT, SdkHost.LON));
        shadowOf(Looper.getMainLooper()).idle();
        // A 1000 KiB rise between two fixes gives a rate above 0.
        assertTrue(PassiveMeasurementsService.collectionRate > 0);

        // The system destroys it once its clients are gone: it saves and stops as on timeout.
        controller.destroy();
        assertTrue(SdkHost.await(() -> shadowOf(controller.get()).isStoppedBySelf(), 10_000));
        // The location listener is removed when the service stops.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());
    }
}
