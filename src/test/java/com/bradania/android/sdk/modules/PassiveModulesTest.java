package com.bradania.android.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.passive.CollectingTimeStore;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.util.SettingsStore;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.List;
import java.util.concurrent.FutureTask;

/** The rules the passive engine's output rests on: what the modules count and when they report. */
@RunWith(RobolectricTestRunner.class)
public class PassiveModulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Location here = new Location("gps");

    /**
     * Builds a snapshot with no TelephonyManager behind it. Only service, call and network type
     * vary between snapshots; data state is always disconnected.
     */
    private static PState state(int subId, int serviceState, int callState, int networkType) {
        PState s = new PState((TelephonyManager) null, subId);
        s.lServiceState = serviceState;
        s.tCallState = callState;
        s.tDataState = TelephonyManager.DATA_DISCONNECTED;
        s.tNetworkType = networkType;
        return s;
    }

    /** Feeds the snapshots one by one, as the engine does each second, and returns the module's JSON. */
    private JSONObject feed(PassiveModule module, Location location, PState... states) {
        for (PState s : states) {
            module.start(location, s);
            // Each start may post work to another looper. Idling every looper except the main one
            // runs that work before the next snapshot, so counts follow the order the snapshots
            // were fed.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
        JSONObject json = new JSONObject();
        // A module with no results leaves the object empty, so length 0 means nothing was
        // reported.
        if (module.hasResults()) module.putJsonResult(json, true, false);
        return json;
    }

    @Test
    public void coverageCountsEntriesIntoOutOfServiceAndReportsOnlyWithALocation() throws Exception {
        int in = ServiceState.STATE_IN_SERVICE, out = ServiceState.STATE_OUT_OF_SERVICE, lte = TelephonyManager.NETWORK_TYPE_LTE;
        // Without a location, even an out-of-service sample yields no report.
        assertEquals(0, feed(new CoverageModule(app), null, state(1, out, 0, lte)).length());

        // In, out, out, in, out gives two entries into out-of-service (samples 2 and 5), because a
        // run of outs is one entry. It also gives three out-of-service seconds and two in-service
        // seconds.
        JSONObject sub = feed(new CoverageModule(app), here, state(1, in, 0, lte), state(1, out, 0, lte),
                state(1, out, 0, lte), state(1, in, 0, lte), state(1, out, 0, lte)).getJSONObject("subId_1");
        assertEquals(2, sub.getInt("out_of_serv_state_num"));
        assertEquals(3, sub.getInt("out_of_serv_state_tim"));
        assertEquals(2, sub.getInt("in_serv_state_tim"));
    }

    @Test
    public void phoneStateCountsACallOnlyOnTheDefaultSubscription() throws Exception {
        // Only subscription 1 is the default. The off-hook sample on 2 is therefore counted as
        // idle, so both of its samples land in state_idle.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        int in = ServiceState.STATE_IN_SERVICE, lte = TelephonyManager.NETWORK_TYPE_LTE, offhook = TelephonyManager.CALL_STATE_OFFHOOK;
        JSONObject json = feed(new PhoneStateModule(app), here, state(1, in, offhook, lte), state(2, in, offhook, lte), state(2, in, 0, lte));
        assertEquals(1, json.getJSONObject("subId_1").getInt("state_call"));
        assertEquals(2, json.getJSONObject("subId_2").getInt("state_idle"));
        assertFalse(json.getJSONObject("subId_2").has("state_call"));
    }

    @Test
    public void callBlockCountsAnOffHookShortlyAfterIdleWithServiceJustLost() throws Exception {
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        int in = ServiceState.STATE_IN_SERVICE, out = ServiceState.STATE_OUT_OF_SERVICE, lte = TelephonyManager.NETWORK_TYPE_LTE;
        int offhook = TelephonyManager.CALL_STATE_OFFHOOK;
        // Off-hook after an idle sample that was in service is an ordinary call, not a block.
        assertEquals(0, feed(new CallBlockModule(app), here, state(1, in, 0, lte), state(1, in, offhook, lte)).length());

        // Idle while out of service, then off-hook: one block, counted under the LTE network type.
        JSONObject json = feed(new CallBlockModule(app), here, state(1, out, 0, lte), state(1, in, offhook, lte));
        assertEquals(1, json.getJSONObject("subId_1").getInt("CallBlockLTE"));
    }

    @Test
    public void dominatingNetworksReportsIdleSamplesOnHspaAndHspaPlus() throws Exception {
        int in = ServiceState.STATE_IN_SERVICE;
        // HSPA and HSPA+ are counted apart: one sample and two samples.
        JSONObject sub = feed(new DominatingNetworksModule(app), here, state(1, in, 0, TelephonyManager.NETWORK_TYPE_HSPA),
                state(1, in, 0, TelephonyManager.NETWORK_TYPE_HSPAP), state(1, in, 0, TelephonyManager.NETWORK_TYPE_HSPAP)).getJSONObject("subId_1");
        assertEquals(1, sub.getInt("access_netw_hspa_idle"));
        assertEquals(2, sub.getInt("access_netw_hspap_idle"));
    }

    @Test
    public void cellDummyObjectHoldsTwoReadingsInEachList() {
        PCellInfo dummy = PCellInfo.getDummyObject();
        assertEquals(List.of(2, 3), dummy.getLteRsrpList());
        assertEquals(List.of(2, 3), dummy.getNrSsSinrList());
    }

    @Test
    public void cellCopyKeepsThePhysicalIds() throws Exception {
        // A registered LTE cell is the one taken as serving.
        PCellInfo lte = PCellInfo.getServingCellInfo(List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(1000).setPci(7).setEarfcn(1300).build()).build()));
        assertTrue(PCellInfo.copy(lte).isEqual(lte));
        assertEquals(7, PCellInfo.copy(lte).getJsonObject().getInt("LtePci"));

        // The CDMA ids are set after construction, and the copy must carry them as well as the LTE
        // ids.
        PCellInfo cdma = new PCellInfo(3, "Cdma", Integer.MAX_VALUE);
        cdma.setCdmaNetworkId(4);
        cdma.setCdmaSystemId(5);
        JSONObject copied = PCellInfo.copy(cdma).getJsonObject();
        assertEquals(4, copied.getInt("CdmaNetworkId"));
        assertEquals(5, copied.getInt("CdmaSystemId"));
    }

    @Test
    public void neighbourCellsWithoutACellIdReportNoCellOrDerivedIds() throws Exception {
        // With an UNAVAILABLE cell id, the PCI is still reported, but neither the cell id nor any
        // id derived from it is.
        CellInfo nr = CellInfoNrBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(CellInfo.UNAVAILABLE_LONG).setPci(17).setNrarfcn(632628).build()).build();
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(CellInfo.UNAVAILABLE).setPci(9).setEarfcn(1300).build()).build();
        List<PCellInfo> neighbours = PCellInfo.getNeighborCellInfoList(List.of(nr, lte));
        JSONObject nrJson = neighbours.get(0).getJsonObject(), lteJson = neighbours.get(1).getJsonObject();
        assertEquals(17, nrJson.getInt("NrPci"));
        assertFalse(nrJson.has("cellId") || nrJson.has("NrENBId") || nrJson.has("NrCellId"));
        assertEquals(9, lteJson.getInt("LtePci"));
        assertFalse(lteJson.has("LteENBId") || lteJson.has("LteSectorId"));
    }

    @Test
    public void aFreshCachedCellListIsUsedWithoutAnUpdate() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The cached list is stamped with the current time, so it counts as fresh. The callback
        // list is empty, so getting one cell back shows the cached list was used.
        shadowOf(tm).setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(SystemClock.elapsedRealtimeNanos()).build()));
        shadowOf(tm).setCallbackCellInfos(List.of());
        // Off the main thread, so that an update the method asks for reaches it through the main looper.
        FutureTask<List<CellInfo>> cells = new FutureTask<>(() -> PCellInfo.getCellListSupportBGAndroid10(app, tm));
        new Thread(cells).start();
        while (!cells.isDone()) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cells.get().size());
    }

    @Test
    public void lteWithAConnectedNrLegAndNoServingCellIsReportedAsNr() {
        // Reading the service state needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The service state's text carries nrState=CONNECTED while the network type reads LTE.
        shadowOf(tm).setServiceState(new ServiceState() {
            @Override
            public String toString() {
                return "nrState=CONNECTED";
            }
        });
        PState s = new PState(tm, 1);
        s.generateNewState(app);
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, s.tNetworkType);
        assertEquals("NSA", s.t5GMode);
    }

    @Test
    public void collectingTimeAsksForLocationsBelowExpectedAndStopsAtMax() {
        // Expected time is 60 s and maximum is 120 s, with this app's package listed in appIds.
        Config config = new Gson().fromJson("{\"settings\": {\"passiveMeasurement\": {\"appIds\": [\"" + app.getPackageName()
                + "\"], \"expectedCollectionTimeSec\": 60, \"maxCollectionTimeSec\": 120}}}", Config.class);
        SettingsStore.getInstance(app).setConfig(config);
        CollectingTimeStore store = CollectingTimeStore.getInstance();
        // At 0 s collected, below the expected 60, aggressive location requests are on.
        assertTrue(store.getCollectingState(app).aggressiveLocationRequest);
        store.saveCollectingTime(app, 60);
        // Collected time reaches the expected 60: aggressive requests stop, but the 120 maximum is
        // not reached.
        assertFalse(store.getCollectingState(app).aggressiveLocationRequest);
        assertFalse(store.getCollectingState(app).reachMaxCollectionTime);
        store.saveCollectingTime(app, 60);
        // Saved times add up, so a second 60 makes 120, the maximum.
        assertTrue(store.getCollectingState(app).reachMaxCollectionTime);
    }
}
