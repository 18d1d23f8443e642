package com.bradania.android.sdk;

import static com.bradania.android.sdk.SdkHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;

import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.util.SettingsStore;
import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/** The SDK's init, background work and settings calls, made as a host app makes them. */
@RunWith(RobolectricTestRunner.class)
public class BradaniaSDKTest {
    private SdkHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        app = host.app;
    }

    /**
     * True only when at least one run exists under the name and the first one has reached a final
     * state (succeeded, failed or cancelled). An empty list counts as not done.
     */
    private boolean done(String name) {
        return !host.work(name).isEmpty() && host.work(name).get(0).getState().isFinished();
    }

    @Test
    public void initSchedulesWorkersAlarmAndRunsLaunchJob() throws Exception {
        host.storeConfig("", "");
        // The battery is empty, yet the launch job is still expected to report.
        host.battery(0);
        BradaniaSDK.init(app, "some-key");

        // The launch command's id, launch1, must appear in the /logc body. Up to 30 s are allowed
        // for it.
        assertTrue(await(() -> host.server.bodies.getOrDefault("/logc", "").contains("PROBE|id=launch1|type=LaunchTest"), 30000));
        // The body is the failure message, so a failure shows what was actually sent.
        assertTrue(host.server.bodies.get("/logc"), host.server.bodies.get("/logc").contains("VOIP"));
        assertTrue(await(() -> !host.work("BackupWorker").isEmpty(), 10000));
        // Exactly one run under each unique name, so init must not enqueue duplicates.
        assertEquals(1, host.work("CONFIG_COMMAND_WORKER").size());
        assertEquals(1, host.work("PASSIVE_WORKER").size());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The key is stored, the licence gate stays
        assertThrows(RuntimeException.class, () -> BradaniaSDK.SpeedTest.startTest(app, new SpeedTestOptions()));
    }

    @Test
    public void configWorkerHandsJobCommandToProbeRunner() throws Exception {
        host.storeConfig("", "");
        host.battery(80);
        BradaniaSDK.Probe.startConfigWorkerOnce(app);

        // The config run fetches, runs the job and posts, so it gets the longest wait.
        assertTrue(await(() -> done("CONFIG_COMMAND_WORKER_ONE_TIME"), 60000));
        assertEquals(WorkInfo.State.SUCCEEDED, host.work("CONFIG_COMMAND_WORKER_ONE_TIME").get(0).getState());
        String log = host.server.bodies.get("/logc");
        assertTrue(log, log.contains("PROBE|id=cmd1") && log.contains("VOIP"));
        // The command run is recorded in the action map under its job id: "job1" holds the action
        // for "cmd1".
        assertEquals("cmd1", SettingsStore.getInstance(app).getActionMap().get("job1").get(0).getIdCommand());
        // A config run also enqueues one one-time passive run.
        assertEquals(1, host.work("PASSIVE_WORKER_ONE_TIME").size());
    }

    @Test
    public void backupWorkerResendsStoredResults() throws Exception {
        BackupEntry entry = new BackupEntry();
        entry.timestamp = System.currentTimeMillis();
        entry.type = "logS";
        entry.data = "{\"TestResult\":\"backed up\"}";
        // Done on a separate thread and joined before going on, because Room by default refuses
        // queries on the main thread.
        Thread insert = new Thread(() -> AppDatabase.getInstance(app).backupDao().insert(new BackupEntry[]{entry}));
        insert.start();
        insert.join();

        BradaniaSDK.Probe.startBackupWorkerOnce(app);

        assertTrue(await(() -> done("BackupWorker_ONE_TIME"), 20000));
        assertEquals(WorkInfo.State.SUCCEEDED, host.work("BackupWorker_ONE_TIME").get(0).getState());
        // The stored data is sent to /logs exactly as it was stored.
        assertEquals("{\"TestResult\":\"backed up\"}", host.server.bodies.get("/logs"));
        boolean[] empty = {false};
        // A one-element array, because the lambda cannot assign a local variable.
        Thread read = new Thread(() -> empty[0] = AppDatabase.getInstance(app).backupDao().getAll().isEmpty());
        read.start();
        read.join();
        // After a successful resend, the entry is removed from the database.
        assertTrue(empty[0]);
    }

    @Test
    public void foregroundModeEnqueuesMissingWorkers() throws Exception {
        host.storeConfig("", "");
        BradaniaSDK.Probe.startForegroundMode(app);
        try {
            assertTrue(await(() -> done("PASSIVE_WORKER_ONE_TIME") && done("CONFIG_COMMAND_WORKER_ONE_TIME") && done("BackupWorker_ONE_TIME"), 20000));
        } finally {
            // In finally, so foreground mode is stopped even when the wait fails and does not
            // carry over into later tests.
            BradaniaSDK.Probe.stopForegroundMode();
        }
    }

    @Test
    public void alarmEnqueuesMissingWorkers() throws Exception {
        host.storeConfig("", "");
        AlarmReceiver.scheduleAlarm(app);
        // Sends the scheduled alarm's PendingIntent as the system would when the alarm goes off.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        assertTrue(await(() -> done("PASSIVE_WORKER_ONE_TIME") && done("CONFIG_COMMAND_WORKER_ONE_TIME") && done("BackupWorker_ONE_TIME"), 20000));
    }

    @Test
    public void geofenceExitOfMainAreaSavesPointAndStartsForcedConfigRun() throws Exception {
        host.storeConfig("", "");
        Location exit = host.moveTo(51.51, -0.13);
        // The area has a 70 m radius around 51.5, -0.12. The exit point at 51.51, -0.13 is about
        // 1.3 km away, clearly outside it.
        Geofence main = new Geofence.Builder().setRequestId("MainArea").setCircularRegion(51.5, -0.12, 70)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // The geofence is parcelled and marshalled to bytes, the form the geofence_list extra
        // holds.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) main).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        Intent intent = new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", exit);

        // Called directly, so the saved point and the event count are checked at once. Only the
        // config run is awaited.
        new GeofenceBroadcastReceiver().onReceive(app, intent);

        // The message is the whole stored point list.
        assertTrue(SettingsStore.getInstance(app).getTestPoints(), SettingsStore.getInstance(app).getTestPoints().contains("51.51"));
        assertEquals(1, SettingsStore.getInstance(app).getGeofenceEventCount());
        assertTrue(await(() -> done("CONFIG_COMMAND_WORKER_ONE_TIME"), 20000));
    }

    @Test
    public void settingsAreReadBack() {
        BradaniaSDK.setCustomerID(app, "cust");
        BradaniaSDK.setCustomerTag(app, "tag");
        BradaniaSDK.setUserId(app, "user");
        BradaniaSDK.setMSISDN(app, "4420");
        BradaniaSDK.setShareLocation(app, false);
        BradaniaSDK.setBackgroundNetworkTesting(app, false);
        assertEquals("cust", BradaniaSDK.getCustomerID(app));
        assertEquals("tag", BradaniaSDK.getCustomerTag(app));
        assertEquals("user", BradaniaSDK.getUserId(app));
        assertEquals("4420", BradaniaSDK.getMSISDN(app));
        assertTrue(!BradaniaSDK.isShareLocation(app) && !BradaniaSDK.isBackgroundNetworkTesting(app));
        // The unique id is expected even though the test never sets it.
        assertNotNull(BradaniaSDK.getUniqueId(app));
    }

    @Test
    public void permissionsAreAskedInTwoSteps() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(!BradaniaSDK.hasRequiredPermissions(activity));
        BradaniaSDK.askPermissions(activity);
        // The first step asks for coarse and fine location together. Background location is not
        // asked for yet.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location alone is enough here, while background location is still denied.
        assertTrue(BradaniaSDK.hasRequiredPermissions(activity));
        BradaniaSDK.askPermissions(activity);
        // Once fine location is granted, the second step asks for background location on its own.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void currentNetworkIsAnswered() throws Exception {
        String[] type = {null};
        BradaniaSDK.getCurrentNetwork(app, networkType -> type[0] = networkType);
        // The answer comes through the callback and may come later, so it is polled for up to 5 s.
        assertTrue(await(() -> "WIFI".equals(type[0]), 5000));
    }

    @Test
    public void connectionIssueIsReported() throws Exception {
        // on mobile data (LTE) the report names the cell technology, as getCurrentNetwork does
        SdkHost.connect(app, NetworkCapabilities.TRANSPORT_CELLULAR);
        // getDataNetworkType needs READ_PHONE_STATE. LTE is expected to appear as "4G" in the
        // report.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        String[] answer = {null};
        HashMap<String, Object> params = new HashMap<>();
        params.put("Operator", "test");
        BradaniaSDK.reportConnectionIssue(app, 2, "test-7", "slow", params, new IReportConnectionIssue() {
            @Override
            public void onSuccess() {
                answer[0] = "ok";
            }

            @Override
            public void onError(String message) {
                answer[0] = message;
            }
        });
        // Either callback sets the answer. An error message then shows up as the value in the next
        // assertion.
        assertTrue(await(() -> answer[0] != null, 10000));
        assertEquals("ok", answer[0]);
        String report = host.server.bodies.get("/logr");
        // The test id and the caller's extra parameters are both expected in the /logr body.
        assertTrue(report, report.contains("\"TestID\":\"test-7\"") && report.contains("\"Operator\":\"test\"")
                && report.contains("\"Network\":\"4G\""));
    }
}
