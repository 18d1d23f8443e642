package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.GeofenceTestAction;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.config.ConfigJobHelper;
import com.bradania.android.sdk.config.GdprChecker;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.SettingsStore;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the config job rests on: the worker's gates, the job's frequency, grid and area, and GDPR. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    private SdkHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        app = host.app;
    }

    @Test
    public void configIsFetchedFromServerOffTheMainThread() throws Exception {
        // Called on the main thread, getConfig returns null.
        assertEquals(null, ConfigUtils.getConfig(app, null));
        Config[] config = {null};
        Thread thread = new Thread(() -> config[0] = ConfigUtils.getConfig(app, null));
        thread.start();
        thread.join();
        assertTrue(host.server.requests.contains("GET /"));
        assertEquals("cmd1", config[0].getJobs().get(0).getCommands().get(0).getId());
        assertEquals("launch1", config[0].getLaunchJob(app).commands.get(0).getId());
        // The fetched config is kept in SettingsStore.
        assertNotNull(SettingsStore.getInstance(app).getConfig());
    }

    /** Runs the worker (it starts when the main looper runs) and waits for a gate to end it. */
    private long runUnforcedWorker() throws InterruptedException {
        // REPLACE puts a fresh run under the same name on each call, so get(0) below refers to it.
        WorkManager.getInstance(app).enqueueUniqueWork("config", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ConfigWorker.class).build());
        // The result of the wait is not checked. A timeout does not fail here; the returned time
        // is asserted instead.
        SdkHost.await(() -> host.work("config").get(0).getState().isFinished(), 5000);
        // A gate that stops the worker leaves this time unchanged. It stays 0 until a run passes
        // all the gates.
        return SettingsStore.getInstance(app).getLastConfigWorkerTime();
    }

    @Test
    public void configWorkerGates() throws InterruptedException {
        host.storeConfig("", "");
        host.battery(80);
        BradaniaSDK.setBackgroundNetworkTesting(app, false);
        // Background network testing is off.
        assertEquals(0, runUnforcedWorker());

        BradaniaSDK.setBackgroundNetworkTesting(app, true);
        host.battery(10);
        // Battery at 10 stops the worker, where 80 lets it pass.
        assertEquals(0, runUnforcedWorker());

        host.battery(80);
        // The app's own package is listed in configDisabledPerApp.
        host.storeConfig("\"general\": {", "\"general\": {\"configDisabledPerApp\": [\"" + SdkHost.PKG + "\"], ");
        assertEquals(0, runUnforcedWorker());

        host.storeConfig("", "");
        // A run five minutes ago is too recent: the stored time is kept as it was.
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
        SettingsStore.getInstance(app).setLastConfigWorkerTime(fiveMinutesAgo);
        assertEquals(fiveMinutesAgo, runUnforcedWorker());
        // None of the four gated runs posted to /logc.
        assertEquals(0, host.posts("/logc"));
    }

    private List<GeofenceTestAction> runJob() {
        new ConfigJobHelper().initProbe(app, null);
        // No action map gives null, which is what a job that never ran returns.
        List<GeofenceTestAction> actions = SettingsStore.getInstance(app).getActionMap() == null ? null
                : SettingsStore.getInstance(app).getActionMap().get("job1");
        return actions;
    }

    @Test
    public void jobRunsOncePerHourlyFrequencyAndGridCell() {
        host.storeConfig("", "");
        assertEquals(1, runJob().size());
        // A second run within the same hour adds no action and no post.
        assertEquals(1, runJob().size());
        assertEquals(1, host.posts("/logc"));

        // Without an hourly frequency the grid decides: the same cell waits its grid interval,
        // a cell two grid steps (500 m) north runs
        host.storeConfig("\"hourlyFrequency\": 4", "\"hourlyFrequency\": 0");
        assertEquals(1, runJob().size());
        // 0.0091 degrees of latitude is about 1012 m, which is two 500 m steps, so the cell index
        // becomes "2:0".
        host.moveTo(SdkHost.LAT + 0.0091, SdkHost.LON);
        List<GeofenceTestAction> actions = runJob();
        assertEquals("0:0", actions.get(0).getGridIndex());
        assertEquals("2:0", actions.get(1).getGridIndex());
        assertEquals(2, host.posts("/logc"));
    }

    @Test
    public void shortMoveToANewCellRunsEachCommandOnce() {
        Config config = host.storeConfig("\"hourlyFrequency\": 4", "\"hourlyFrequency\": 0");
        Command first = config.getJobs().get(0).getCommands().get(0);
        // Set before the copy, so both commands have a grid interval of 0.
        first.setGridInterval(0);
        // A Gson round trip gives an independent copy of the command.
        Command second = new Gson().fromJson(new Gson().toJson(first), Command.class);
        second.setId("cmd2");
        config.getJobs().get(0).getCommands().add(second);
        SettingsStore.getInstance(app).setConfig(config);
        assertEquals(2, runJob().size());

        // The next cell east is about 320 m away, less than the 500 m grid size
        host.moveTo(SdkHost.LAT, SdkHost.LON + 0.0046);
        List<GeofenceTestAction> actions = runJob();
        // Each command runs once in the new cell: two old actions plus two new ones, not more.
        assertEquals(4, actions.size());
        assertEquals("0:1", actions.get(3).getGridIndex());
    }

    @Test
    public void newMobileWindowRestartsTheUsedAndIspTotals() {
        SdkHost.connect(app, NetworkCapabilities.TRANSPORT_CELLULAR);
        Config config = host.storeConfig("\"hourlyFrequency\": 4", "\"hourlyFrequency\": 0");
        Command command = config.getJobs().get(0).getCommands().get(0);
        command.setConnectionType("mobile");
        command.setAreaInterval(0);
        command.setGridInterval(0);
        // Both limits are 10 MB.
        config.smTrafficMb = config.nonAppIspMb = 10L;
        SettingsStore store = SettingsStore.getInstance(app);
        store.setConfig(config);

        // Over both limits when the window ran out: first with no action in the cell, then with one
        for (int run = 1; run <= 2; run++) {
            // 31 days ago, so the mobile window has run out before each run.
            store.setMobileResetTime(System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS);
            store.setUsedMb(60);
            store.updateTrafficUsage(20, false, true);
            store.updateTrafficUsage(20, true, true);
            runJob();
            // One more post per run, even though usage is over both limits.
            assertEquals(run, host.posts("/logc"));
            // The used total restarted: it was 60 before the run.
            assertTrue(store.getUsedMb() < 50);
        }
    }

    @Test
    public void jobRunsOnlyInsideItsTestAreas() {
        // The only test area is far from the device, so the job must not run.
        host.storeConfig("\"countries\": []", "\"countries\": [], \"testAreas\": [{\"latitude\": 48.85, \"longitude\": 2.35, \"radius\": 1000}]");
        assertEquals(null, runJob());
        // This area of 1000 m radius around 51.5, -0.12 contains the device.
        host.storeConfig("\"countries\": []", "\"countries\": [], \"testAreas\": [{\"latitude\": 51.5, \"longitude\": -0.12, \"radius\": 1000}]");
        assertEquals(1, runJob().size());
        assertEquals(1, host.posts("/logc"));
    }

    @Test
    public void gdprFollowsTheHostsSettingAndTheCountry() {
        host.storeConfig("", "");
        // The host says GDPR applies, and the lowercase "de" is accepted.
        BradaniaSDK.isGDPR(app, true);
        assertTrue(GdprChecker.isGdprForCountry(app, "de"));
        BradaniaSDK.isGDPR(app, false);
        // The host setting false wins even for a GDPR country.
        assertFalse(GdprChecker.isGdprForCountry(app, "DE"));
    }

    @Test
    public void gdprChecksEachGivenCountry() {
        host.storeConfig("", "");
        // No host setting is given in this test, so the country alone decides.
        assertFalse(GdprChecker.isGdprForCountry(app, "US"));
        assertTrue(GdprChecker.isGdprForCountry(app, "DE"));
    }

    @Test
    public void gdprAppliesAgainWhenTheAppOrTheSettingIsNoLongerExempt() {
        // The device's network country is "de", a GDPR country.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        // The app is exempted by disabledGDPRApps.
        host.storeConfig("\"version\": 1", "\"version\": 1, \"disabledGDPRApps\": [\"" + SdkHost.PKG + "\"]");
        assertFalse(GdprChecker.isGdpr(app));
        host.storeConfig("", "");
        // The app exemption is gone, but the host's false still exempts.
        BradaniaSDK.isGDPR(app, false);
        assertFalse(GdprChecker.isGdpr(app));
        BradaniaSDK.isGDPR(app, true);
        assertTrue(GdprChecker.isGdpr(app));
    }

    @Test
    public void gdprAppliesWhenTheCountryLookupFails() {
        host.storeConfig("", "");
        // Every system service lookup throws. getApplicationContext returns this wrapper, so the
        // lookup cannot reach the real app.
        Context failing = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                throw new IllegalStateException(name);
            }
        };
        // A failed country lookup makes GDPR apply.
        assertTrue(GdprChecker.isGdpr(failing));
    }
}
