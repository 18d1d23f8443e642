/*
 * Reacts to geofencing event broadcasts. After a permission check, it drops events that carry an
 * error or lack a triggering location. It then flags which triggering geofences have the request
 * id "MainArea" or "BigArea". The transition type and those flags decide what happens next:
 * appending the location to a JSON list in SettingsStore, calling GeofenceHelper to add or reset
 * geofences, bumping a stored event count, or enqueueing a one-time ConfigWorker through
 * WorkManager. Every event that passes the early returns ends with a check of whether the location
 * is still inside the big area.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import com.google.gson.Gson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.config.GeofenceHelper;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.util.CounterRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Converts the location to a SimpleLocation, serializes it with Gson, and appends it to the
     * JSON array string kept in SettingsStore, then writes the whole array back. For example, a
     * stored "[{...}]" becomes a two-element array.
     */
    private void saveTestPoints(Context context, Location geofenceLocation) {
        SimpleLocation loc = SimpleLocation.create(geofenceLocation);

        String savedJson = SettingsStore.getInstance(context).getTestPoints();

        JSONArray array = null;

        try {
            // A null stored value starts a new array. A stored string that fails to parse throws
            // before array is assigned, so array stays null.
            if (savedJson != null) {
                array = new JSONArray(savedJson);
            } else {
                array = new JSONArray();
            }

            array.put(new JSONObject(new Gson().toJson(loc)));

        } catch (Exception e) {
            EDebug.l(e);
        }

        // Array is null only when parsing the stored string failed; in that case the earlier
        // points are overwritten by an empty array without the new point. If only the append
        // failed, the parsed array is saved unchanged.
        if (array == null) {
            array = new JSONArray();
        }

        String json = array.toString();

        EDebug.l("saveTestPoints -> " + json);

        SettingsStore.getInstance(context).setTestPoints(json);
    }

    /**
     * Builds and enqueues a one-time ConfigWorker carrying the force flag and, when available, the
     * location JSON. The whole step is skipped while either of the two worker names is reported as
     * scheduled.
     */
    private void startTest(Context context, Location geofenceLocation, boolean isForcePing) {
        EDebug.l("GeofenceBroadcastReceiver:startTest()");

        Context appContext = context.getApplicationContext();

        Gson serializer = new Gson();
        String locationStr = null;

        // A null location or a Gson failure leaves locationStr null, so no LOCATION_KEY is put
        // into the worker input.
        if (geofenceLocation != null) {
            try {
                locationStr = serializer.toJson(SimpleLocation.create(geofenceLocation));
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        if (!NetworkUtils.isWorkerScheduled(appContext, "CONFIG_COMMAND_WORKER")
                && !NetworkUtils.isWorkerScheduled(appContext, "CONFIG_COMMAND_WORKER_ONE_TIME")) {

            // Static field on ConfigWorker, shared across calls, reset to 0 only on the path that
            // enqueues.
            ConfigWorker.version = 0;

            Data.Builder builder = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", isForcePing);

            // Uses the same non-empty test as the LOCATION_KEY branch below, e.g.
            // "forceStart:true|isLocation:true".
            CounterRegistry.getInstance().record(appContext,
                    CounterRegistry.EventType.GEOFENCE_REQUEST_START_CONFIG_WORKER, "forceStart:" + isForcePing + "|isLocation:" + (locationStr != null && !locationStr.isEmpty()));

            if (locationStr != null && !locationStr.isEmpty()) {
                builder = builder.putString("LOCATION_KEY", locationStr);
            }

            String WORK_NAME_ONE_TIME = "CONFIG_COMMAND_WORKER_ONE_TIME";

            // The same string serves as the request tag and as the unique work name.
            OneTimeWorkRequest configWorkerRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class).addTag(WORK_NAME_ONE_TIME).setInputData(builder.build()).build();

            // Pending work under this name is cancelled first; the REPLACE policy on the enqueue
            // also supersedes it.
            WorkManager.getInstance(appContext).cancelUniqueWork(WORK_NAME_ONE_TIME);
            WorkManager.getInstance(appContext).enqueueUniqueWork(WORK_NAME_ONE_TIME, ExistingWorkPolicy.REPLACE, configWorkerRequest);

            EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker STARTED");
        } else {
            EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker SKIPPED");
        }
    }

    /**
     * Returns early, with nothing recorded, when permissions are missing, the event has an error,
     * or there is no triggering location.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        EDebug.initWritableLogs(context);

        Context appContext = context.getApplicationContext();

        if (!FreeBuildCheck.getInstance(appContext).hasPermissions()) {
            EDebug.l("GeofenceBroadcastReceiver::ProbeConfig - permission denied");
            Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            EDebug.l("GeofenceBroadcastReceiver::onReceive(): " + GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        Location geofenceLocation;
        // Every later step needs a location, so both a null triggering location and an exception
        // while reading it end the handling.
        try {
            geofenceLocation = geofencingEvent.getTriggeringLocation();
            if (geofenceLocation == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        GeofenceHelper geofenceHelper = new GeofenceHelper(appContext);


        boolean isTriggeredActiveGeofence = false;
        boolean isTriggeredBigGeofence = false;

        // Request ids are matched case-insensitively and null ids are skipped. Both flags can end
        // up true when both areas fire in the same event.
        List<Geofence> geofencesList = geofencingEvent.getTriggeringGeofences();

        for (Geofence geofence : geofencesList) {
            if (geofence.getRequestId() == null) {
                continue;
            }

            if (geofence.getRequestId().equalsIgnoreCase("MainArea")) {
                isTriggeredActiveGeofence = true;
                continue;
            }

            if (geofence.getRequestId().equalsIgnoreCase("BigArea")) {
                isTriggeredBigGeofence = true;
            }
        }

        // Stays "???" for any transition other than EXIT, DWELL or ENTER, and appears that way in
        // the recorded event text.
        String geofenceEventString = "???";

        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                geofenceEventString = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                geofenceEventString = "DWELL";
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                geofenceEventString = "ENTER";
                break;
        }

        CounterRegistry.getInstance().record(appContext, CounterRegistry.EventType.GEOFENCE_ON_RECEIVE_EVENT,
                "transition:" + geofenceEventString + "|isTriggeredActiveGeofence:" + isTriggeredActiveGeofence + "|isTriggeredBigGeofence:" + isTriggeredBigGeofence);

        /** region GEOFENCE_ACTIVE_ID */
        if (isTriggeredActiveGeofence) {
            // re-register the active geofence only on exit event
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: EXIT");

                // On a main-area EXIT, the steps run in this order: store the test point, call
                // addGeofence at the exit location, start a forced test, then count the event.
                saveTestPoints(appContext, geofenceLocation);

                geofenceHelper.addGeofence(geofenceLocation);
                boolean isForcePing = true;

                startTest(appContext, geofenceLocation, isForcePing);

                // The stored count is incremented only while isGeofenceEnabled returns true;
                // otherwise the event is handled but not counted.
                if (NetworkUtils.isGeofenceEnabled(appContext)) {
                    int geofenceEventCount = SettingsStore.getInstance(appContext).getGeofenceEventCount();
                    geofenceEventCount++;
                    SettingsStore.getInstance(appContext).setGeofenceEventCount(geofenceEventCount);
                }
            }

            // A main-area DWELL starts an unforced test but neither stores a test point nor calls
            // addGeofence.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: DWELL");

                // init probe config
                boolean isForcePing = false;
                startTest(appContext, geofenceLocation, isForcePing);

                if (NetworkUtils.isGeofenceEnabled(appContext)) {
                    int geofenceEventCount = SettingsStore.getInstance(appContext).getGeofenceEventCount();
                    geofenceEventCount++;
                    SettingsStore.getInstance(appContext).setGeofenceEventCount(geofenceEventCount);
                }
            }

            // ENTER on the main area leads to no action.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: ENTER");
            }
        }
        /** endregion GEOFENCE_ACTIVE_ID */


        /** region GEOFENCE_BIG_ID */
        if (isTriggeredBigGeofence) {
            // resetBigGeofence only on exit event
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: EXIT");

                // Runs on a big-area EXIT even when MainArea fired in the same event.
                geofenceHelper.resetBigGeofence(geofenceLocation);
            }
        }
        // Big-area DWELL and ENTER are handled only when MainArea did not also fire, so one DWELL
        // event starts at most one test.
        if (!isTriggeredActiveGeofence && isTriggeredBigGeofence) {

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                // register active geofence only on dwell event
                geofenceHelper.addGeofence(geofenceLocation);
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: DWELL");

                // init Test
                boolean isForcePing = false;
                startTest(appContext, geofenceLocation, isForcePing);
            }

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: ENTER");
            }

        }
        /** endregion GEOFENCE_BIG_ID */


        if (!geofenceHelper.isWithinBigArea(appContext, geofenceLocation)) {
            EDebug.l("GeofenceBroadcastReceiver::onReceive():current location outside the BIG geofence. Register a new big geofence");
            geofenceHelper.resetBigGeofence(geofenceLocation);
        }
    }

}
