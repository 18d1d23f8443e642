/*
 * Records the current wall-clock time through g_2 when an SDK state broadcast reports CW_START.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.g.g_2;

public class GlobalSDKStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Exceptions from reading extras or from the g_2 call are swallowed, so a failure leaves
        // the broadcast unhandled without crashing.
        try {
            // Acts only on action "com.bradania.android.sdk.STATE" whose extras hold state
            // "CW_START"; null intent, action, extras or state are ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().contentEquals("com.bradania.android.sdk.STATE")
                    && intent.getExtras() != null && (intent.getExtras().getString("state", null) != null)
                    && (intent.getExtras().getString("state", "").contentEquals("CW_START"))) {
                // Milliseconds since the epoch, read at receipt rather than from the intent, are
                // passed to f on the application-context instance.
                long timemillis = System.currentTimeMillis();
                g_2.a(context.getApplicationContext()).f(timemillis);
            }
        } catch (Exception ignored) {
        }
    }
}
