/*
 * Relays activity transition updates from Google Play services location APIs, turning each event
 * into its own state bundle.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradania.android.sdk.util.NetworkUtils;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

/**
 * Each activity transition event in the intent becomes one Bundle with state "ARE", passed to
 * NetworkUtils.broadcastState with the application context.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Exceptions, such as one thrown while extracting the result, are swallowed and do not
        // propagate out of onReceive.
        try {
            // Intents without transition data are skipped and produce no broadcast.
            if (ActivityTransitionResult.hasResult(intent)) {
                for (ActivityTransitionEvent event : ActivityTransitionResult.extractResult(intent).getTransitionEvents()) {
                    Bundle trEventBundle = new Bundle();
                    trEventBundle.putString("state", "ARE");
                    // Activity and transition types stay raw integer codes; ertn is the event time
                    // on the elapsed-realtime clock in nanoseconds.
                    trEventBundle.putInt("at", event.getActivityType());
                    trEventBundle.putInt("tt", event.getTransitionType());
                    trEventBundle.putLong("ertn", event.getElapsedRealTimeNanos());

                    // The application context is passed rather than the receiver's own context.
                    NetworkUtils.broadcastState(context.getApplicationContext(), trEventBundle);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
