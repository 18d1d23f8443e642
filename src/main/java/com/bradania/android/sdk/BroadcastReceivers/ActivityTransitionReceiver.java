package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradania.android.sdk.g.a_2;

import u2.e_2;
import u2.g_2;

/**
 * Each activity transition event in the intent becomes one Bundle with state "ARE", passed to
 * a_2.a with the application context.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (g_2.j(intent)) {
                for (e_2 event : g_2.f(intent).h()) {
                    Bundle trEventBundle = new Bundle();
                    trEventBundle.putString("state", "ARE");
                    trEventBundle.putInt("at", event.f());
                    trEventBundle.putInt("tt", event.j());
                    trEventBundle.putLong("ertn", event.h());

                    a_2.a(context.getApplicationContext(), trEventBundle);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
