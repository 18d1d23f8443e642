/*
 * Wraps Android subscription and telephony lookups for multi-SIM devices. The shared instance
 * reports default subscription ids and builds TelephonyManager objects, either per subscription or
 * for data. It also tells whether an earlier PState list no longer matches the current ids. The
 * static getSimStatesJson gathers all per-SIM states into one JSON object. Before API 24 the id
 * methods return null, and the manager methods here fall back to the plain default
 * TelephonyManager.
 */
package com.bradania.android.sdk.passive;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SubscriptionHelper {

    private static SubscriptionHelper instance;

    private SubscriptionHelper() {
    }

    /**
     * Created on first call with double-checked locking; the instance itself carries no state.
     */
    public static SubscriptionHelper getInstance() {
        if (instance == null) {
            synchronized (SubscriptionHelper.class) {
                if (instance == null) {
                    instance = new SubscriptionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Refreshes each per-SIM PState and merges them into one object. Any exception yields null
     * rather than a partial object, so callers must handle null.
     */
    public static JSONObject getSimStatesJson(Context context) {
        try {
            JSONObject simStatesJson = new JSONObject();
            List<PState> states = PState.getPStatePerSIMList(context);
            for (PState pState : states) {
                pState.generateNewState(context);
                pState.fillJson(simStatesJson, true);
            }
            return simStatesJson;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null context gives null; otherwise the count comes from the application context's
     * TelephonyManager.
     */
    public Integer getPhoneCount(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager localTm = getTelephonyManager(context.getApplicationContext());
        return localTm.getPhoneCount();
    }

    /**
     * Compares id sets, so order and duplicates in the list do not matter. Example: current ids
     * {1, 2} against states for 1 and 1 gives {1}, so it returns true. Before API 24 the current
     * ids are null and it returns false.
     */
    public boolean isSubscriptionListStale(List<PState> lastObtainedStates) {
        Set<Integer> currentFoundSubscriptionIds = getActiveSubscriptionIds();
        if (currentFoundSubscriptionIds == null) {
            return false;
        }

        Set<Integer> lastObtainedSubscriptionIds = new HashSet<>();

        for (PState pState : lastObtainedStates) {
            lastObtainedSubscriptionIds.add(pState.subscriptionId);
        }

        return !currentFoundSubscriptionIds.equals(lastObtainedSubscriptionIds);
    }

    /**
     * Before API 24, or with no ids found, the list holds only the default manager; otherwise
     * there is one manager per id, in the set's iteration order. A null context gives null.
     */
    public List<TelephonyManager> getTelephonyManagers(Context context) {
        if (context == null) {
            return null;
        }
        Context localContext = context.getApplicationContext();
        List<TelephonyManager> list = new ArrayList<>();
        Set<Integer> activeSubscriptions = getActiveSubscriptionIds();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activeSubscriptions != null && activeSubscriptions.size() > 0) {
            TelephonyManager defaultTelephonyManager = (TelephonyManager) localContext.getSystemService(Context.TELEPHONY_SERVICE);
            for (Integer subscriptionId : activeSubscriptions) {
                list.add(defaultTelephonyManager.createForSubscriptionId(subscriptionId));
            }
        } else {
            TelephonyManager defaultTelephonyManager = (TelephonyManager) localContext.getSystemService(Context.TELEPHONY_SERVICE);
            list.add(defaultTelephonyManager);
        }
        return list;
    }

    /**
     * Gathers the default data, default, SMS and voice subscription ids; the set drops duplicates
     * and -1, SubscriptionManager.INVALID_SUBSCRIPTION_ID, is removed. Example: data 1, default 1,
     * SMS 2, voice -1 give {1, 2}. The result is null before API 24 and may be empty.
     */
    public Set<Integer> getActiveSubscriptionIds() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        Set<Integer> activeIds = new HashSet<>();

        Integer defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        Integer defaultSubscriptionId = SubscriptionManager.getDefaultSubscriptionId();
        Integer defaultSmsSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId();
        Integer defaultVoiceSubscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        activeIds.add(defaultDataSubscriptionId);
        activeIds.add(defaultSubscriptionId);
        activeIds.add(defaultSmsSubscriptionId);
        activeIds.add(defaultVoiceSubscriptionId);

        activeIds.remove(-1);

        return activeIds;
    }

    /**
     * There is no null check, so the caller must pass a non-null context.
     */
    public TelephonyManager getTelephonyManager(Context localContext) {
        return (TelephonyManager) localContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Null before API 24; CallBlockModule then skips remapping off-hook states on other SIMs.
     */
    public Integer getDefaultSubscriptionId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultSubscriptionId();
        }
        return null;
    }

    /**
     * Prefers a manager bound to the default data subscription; before API 24, or with no default
     * data subscription, it returns the plain default manager.
     */
    public TelephonyManager getDataTelephonyManager(Context context) {
        TelephonyManager defaultTelephonyManager = getTelephonyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Integer dataSubId = getDefaultDataSubscriptionId();
            if (dataSubId != null && dataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return defaultTelephonyManager.createForSubscriptionId(dataSubId);
            }
        }
        return defaultTelephonyManager;
    }

    /**
     * Null before API 24.
     */
    public Integer getDefaultDataSubscriptionId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return null;
    }
}
