package com.bradania.android.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.app.ActivityManager;
import android.telephony.TelephonyDisplayInfo;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Models.CellularTech;
import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.core.FreeBuildCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static network, device and number helpers of the SDK.
 */
public class NetworkUtils {

    private static NetworkCapabilities getCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service. The callers treat null as not connected.
        return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    public static boolean isConnected(Context context) {
        NetworkCapabilities nc = getCapabilities(context);
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities nc = getCapabilities(context);
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can see it. The sleep may end early.
            Thread.currentThread().interrupt();
        }
    }

    public static double round(double value, int places) {
        // Rounds half up after scaling, e.g. 1.236 with places 2 gives 123.6, then 124, then 1.24.
        // Scaled values beyond the long range saturate in Math.round.
        return Math.round(value * Math.pow(10, places)) / Math.pow(10, places);
    }

    public static float round(float value, int places) {
        return (float) round((double) value, places);
    }

    /** The value rounded to two places, as text for result strings. */
    public static String formatValue(double value) {
        return String.valueOf(round(value, 2));
    }

    public static boolean is2G(int type) {
        return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE || type == TelephonyManager.NETWORK_TYPE_CDMA
                || type == TelephonyManager.NETWORK_TYPE_1xRTT || type == TelephonyManager.NETWORK_TYPE_IDEN || type == TelephonyManager.NETWORK_TYPE_GSM;
    }

    public static boolean is3G(int type) {
        return type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_EVDO_0 || type == TelephonyManager.NETWORK_TYPE_EVDO_A
                || type == TelephonyManager.NETWORK_TYPE_HSDPA || type == TelephonyManager.NETWORK_TYPE_HSUPA || type == TelephonyManager.NETWORK_TYPE_HSPA
                || type == TelephonyManager.NETWORK_TYPE_EVDO_B || type == TelephonyManager.NETWORK_TYPE_EHRPD || type == TelephonyManager.NETWORK_TYPE_HSPAP
                || type == TelephonyManager.NETWORK_TYPE_TD_SCDMA;
    }

    public static boolean is4G(int type) {
        return type == TelephonyManager.NETWORK_TYPE_LTE || type == TelephonyManager.NETWORK_TYPE_IWLAN || type == 19; // 19: LTE_CA
    }

    public static boolean is5G(int type) {
        return type == TelephonyManager.NETWORK_TYPE_NR;
    }

    /** "WIFI", the cellular generation ("2G".."5G", "UNKNOWN") or "NONE" without a connection. */
    @SuppressLint("MissingPermission")
    public static String getNetworkType(Context context, TelephonyManager tm) {
        if (isWifiConnected(context)) return "WIFI";
        // Wi-Fi is checked first and only by transport, so a Wi-Fi network without the internet
        // capability still gives "WIFI".
        if (!isConnected(context)) return "NONE";
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            // Without READ_PHONE_STATE the SecurityException leaves the type at UNKNOWN.
            if (tm != null) type = tm.getDataNetworkType();
        } catch (SecurityException ignored) {
        }
        return new CellularTech(type).getTechStr();
    }

    /** Sends the SDK state broadcast (action com.bradania.android.sdk.STATE) to this app. */
    public static void broadcastState(Context context, Bundle bundle) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent("com.bradania.android.sdk.STATE").setPackage(context.getPackageName()).putExtras(bundle));
    }

    private static boolean hasWorkState(Context context, String tag, boolean runningOnly) {
        try {
            // get() blocks the calling thread until WorkManager answers. Any failure, including an
            // interrupt, gives false.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(tag).get()) {
                // Only RUNNING counts when runningOnly is set, otherwise ENQUEUED counts too.
                // BLOCKED and finished states never count.
                if (info.getState() == WorkInfo.State.RUNNING || (!runningOnly && info.getState() == WorkInfo.State.ENQUEUED)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isWorkerScheduled(Context context, String tag) {
        return hasWorkState(context, tag, false);
    }

    public static boolean isWorkerRunning(Context context, String tag) {
        return hasWorkState(context, tag, true);
    }

    /** Holds a partial wake lock for ms, so the device stays up while probes run. */
    public static void keepAlive(Context context, long ms) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The timed acquire releases itself after ms. Each call makes a new lock, so overlapping
        // calls each hold their own.
        if (pm != null) pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bradania:keepAlive").acquire(ms);
    }

    /** False while the time of day (HH:mm) lies in one of the ranges; a range may run over midnight. */
    public static Boolean isAllowedByHourRange(List<Command.DateRangeString> ranges) {
        // A null list allows everything. Null ranges and ranges with a null end are skipped.
        if (ranges == null) return true;
        // Zero-padded HH:mm text sorts like the time itself, so string comparison orders times
        // correctly.
        String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        for (Command.DateRangeString range : ranges) {
            if (range == null || range.from == null || range.to == null) continue;
            // from is inclusive and to exclusive. With 22:00-06:00 (from after to) 23:30 and 05:59
            // are inside. With from equal to to the range is empty and never blocks.
            boolean inside = range.from.compareTo(range.to) <= 0
                    ? now.compareTo(range.from) >= 0 && now.compareTo(range.to) < 0
                    : now.compareTo(range.from) >= 0 || now.compareTo(range.to) < 0;
            if (inside) return false;
        }
        return true;
    }

    public static int getBatteryPercent(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // 0 when there is no battery service.
        return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** 1 when the app is exempt from battery optimisation, else 0. */
    public static int getBatteryOptimization(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName()) ? 1 : 0;
    }

    /** Geofences can fire: fine location and, from Android Q, background location granted. */
    public static boolean isGeofenceEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isLocationCacheEnabled(Context context) {
        return SettingsStore.getInstance(context).isLocationCacheEnabled();
    }

    /**
     * The index equals the NETWORK_TYPE_* value, so the order must stay, e.g. 13 is "LTE" and 20
     * is "NR".
     */
    private static final String[] NETWORK_TYPE_NAMES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A",
            "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    /** TelephonyManager.NETWORK_TYPE_* as its name; "" for a value outside them (Integer.MAX_VALUE: not read). */
    public static String getNetworkTypeName(int type) {
        return type >= 0 && type < NETWORK_TYPE_NAMES.length ? NETWORK_TYPE_NAMES[type] : "";
    }

    /** 5G mode of a getNrState code (100 NR NSA, 101 NR NSA on mmWave) or of NETWORK_TYPE_NR (20, standalone). */
    public static String get5GModeName(Integer code) {
        if (code == null) return null;
        return code == 100 ? "NSA" : code == 101 ? "NSA_MMWAVE" : code == TelephonyManager.NETWORK_TYPE_NR ? "SA" : null;
    }

    /** 100 (101 on mmWave) while an LTE cell has an NR leg connected (non-standalone 5G), else null. */
    @SuppressLint("MissingPermission")
    public static Integer getNrState(Context context, TelephonyManager tm) {
        try {
            // Reads the ServiceState text for "nrState=CONNECTED" and "FrequencyRange=4". Context
            // is never read, and any exception, including a null tm or a missing permission, gives
            // null.
            String state = String.valueOf(tm.getServiceState());
            if (state.contains("nrState=CONNECTED")) return state.contains("FrequencyRange=4") ? 101 : 100;
        } catch (Exception ignored) {
        }
        return null;
    }

    /** The data network type, null without READ_PHONE_STATE. */
    @SuppressLint("MissingPermission")
    public static Integer getDataNetworkType(Context context, TelephonyManager tm) {
        try {
            // A null tm throws inside the try and gives null.
            return hasPermission(context, Manifest.permission.READ_PHONE_STATE) ? tm.getDataNetworkType() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isRoaming(Context context, TelephonyManager tm) {
        try {
            // A null tm or any other failure counts as not roaming.
            return tm.isNetworkRoaming();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** 28-bit UMTS cell id: RNC in the upper 12 bits, cell in the lower 16. */
    public static int getWcdmaRnc(long cid) { return (int) (cid >> 16); }

    /**
     * E.g. cid 0x0ABC1234 gives cell 0x1234 (4660) and, from getWcdmaRnc, RNC 0xABC (2748).
     */
    public static int getWcdmaCellId(long cid) { return (int) (cid & 0xFFFF); }

    /** 28-bit LTE ECI: eNodeB id in the upper 20 bits, sector in the lower 8. */
    public static int getLteEnbId(long eci) { return (int) (eci >> 8); }

    /**
     * E.g. eci 0xABCD12 gives sector 0x12 (18) and, from getLteEnbId, eNodeB 0xABCD (43981).
     */
    public static int getLteSectorId(long eci) { return (int) (eci & 0xFF); }

    /** 36-bit NR NCI, taken with a 24-bit gNodeB id and a 12-bit cell id. */
    public static int getNrEnbId(long nci) { return (int) (nci >> 12); }

    /**
     * E.g. nci 0x123456789 gives cell 0x789 (1929) and, from getNrEnbId, gNodeB 0x123456
     * (1193046). The 24-bit id always fits an int.
     */
    public static int getNrCellId(long nci) { return (int) (nci & 0xFFF); }

    /** MD5 of the text as hex. */
    public static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x writes each byte, negative ones too, as two hex digits, so the result is 32
            // characters. On any failure, also with null text, the input comes back unhashed.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return text;
        }
    }

    /** {"key": count, ...} of a histogram. */
    public static JSONObject sparseArrayToJson(SparseIntArray array) {
        JSONObject json = new JSONObject();
        try {
            // A null array gives {}. Keys become decimal strings.
            for (int i = 0; array != null && i < array.size(); i++) json.put(String.valueOf(array.keyAt(i)), array.valueAt(i));
        } catch (Exception ignored) {
        }
        return json;
    }

    /** Mean absolute difference of consecutive ping samples (ms); 0 with fewer than two. */
    public static double calculateJitter(List<Float> samples) {
        if (samples == null || samples.size() < 2) return 0;
        double sum = 0;
        // E.g. samples 10, 14 and 11 give (4 + 3) / 2 = 3.5. A null sample throws on unboxing.
        for (int i = 1; i < samples.size(); i++) sum += Math.abs(samples.get(i) - samples.get(i - 1));
        return sum / (samples.size() - 1);
    }

    /** True while the SDK's log output is set. */
    public static boolean isLoggingEnabled(Context context) {
        return EDebug.outLog != null;
    }

    /** Bytes sent and received by the device, in kB. */
    public static int getTrafficCount(Context context) {
        // Clamping at 0 keeps an unsupported (-1) counter from lowering the sum. 1 kB here is 1024
        // bytes.
        return (int) ((Math.max(0, TrafficStats.getTotalRxBytes()) + Math.max(0, TrafficStats.getTotalTxBytes())) / 1024);
    }

    /** From the sticky battery broadcast; null when there is none. */
    public static Boolean isCharging(Context context) {
        // A null receiver only reads the sticky intent and registers nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery, so any plug type counts as charging.
        return battery == null ? null : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** False while the licence limits tests to Wi-Fi and Wi-Fi is not connected. */
    public static boolean isSendAllowed(Context context) {
        return !FreeBuildCheck.getInstance(context).isTestsWithWifiConnectionOnly() || isWifiConnected(context);
    }

    public static Float roundFloat(Float value, int places) {
        return value == null ? null : round((float) value, places);
    }

    /** Standard deviation as a percent of the mean; 0 for no samples. */
    public static double percentDeviation(List<Double> samples) {
        // Throws on a null list.
        if (samples.isEmpty()) return 0;
        double mean = 0;
        for (double v : samples) mean += v;
        mean /= samples.size();
        // A zero mean returns 0 instead of dividing by it.
        if (mean == 0) return 0;
        double var = 0;
        for (double v : samples) var += (v - mean) * (v - mean);
        // Uses the population deviation, e.g. 9 and 11 give mean 10, deviation 1, so 10%.
        return Math.sqrt(var / samples.size()) * 100 / mean;
    }

    /** The speed samples without the slowest 30% and the fastest 10%. */
    public static List<Long> sliceSamples(List<Long> samples) {
        List<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        // E.g. with 10 samples from is 3 and to is 9, so sorted indices 3 to 8 are kept (6
        // samples).
        int from = sorted.size() * 3 / 10;
        // The lower bound keeps at least one sample for a non-empty list: 1 or 2 samples keep the
        // smallest. An empty list stays empty.
        int to = Math.max(Math.min(from + 1, sorted.size()), sorted.size() * 9 / 10);
        return new ArrayList<>(sorted.subList(from, to));
    }

    public static JSONObject mapToJson(HashMap<Long, String> map) throws Exception {
        JSONObject json = new JSONObject();
        // Keys become decimal strings. A null value removes the key instead of storing it.
        for (Map.Entry<Long, String> e : map.entrySet()) json.put(String.valueOf(e.getKey()), e.getValue());
        return json;
    }

    /** Tells the passive measurements that an active test runs (ACTIVE_TEST_* broadcasts). */
    public static void setTestRunning(Context context, boolean running) {
        context.sendBroadcast(new Intent(running ? "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION"
                : "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION").setPackage(context.getPackageName()));
    }

    /** The data goes with the state only while a debug URL is configured. */
    public static boolean shouldAttachData(Context context) {
        return ConfigUtils.getDebugUrl(context) != null;
    }

    /** One thread on slow (2G/3G) mobile connections. */
    public static boolean useSingleThread(Context context, TelephonyManager tm) {
        // Wi-Fi or no TelephonyManager always gives multiple threads.
        if (isWifiConnected(context) || tm == null) return false;
        try {
            int type = tm.getDataNetworkType();
            return is2G(type) || is3G(type);
        } catch (SecurityException e) {
            return false;
        }
    }

    /** TelephonyDisplayInfo's override type for non-standalone 5G (NR_NSA, NR_ADVANCED on mmWave), else null. */
    public static Integer getOverrideNetworkType(TelephonyManager tm) {
        // Null is passed as context because getNrState never reads it.
        Integer nr = getNrState(null, tm);
        return nr == null ? null : nr == 101 ? TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED : TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA;
    }

    /** The connection type, as 5G when the override type says 5G (above 2). */
    public static String getActiveConnection(String connectionType, Integer overrideType) {
        if (overrideType != null && overrideType > TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO) return "5G";
        return connectionType;
    }

    public static boolean isVpnActive() {
        try {
            for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                // Only tun* and ppp* interfaces that are up count. Any failure while listing gives
                // false.
                if (ni.isUp() && (ni.getName().startsWith("tun") || ni.getName().startsWith("ppp"))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** Available RAM in MB. */
    public static long getAvailableRam(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Bytes to MB: 1024 * 1024 bytes each.
        return info.availMem / (1024 * 1024);
    }

    public static WifiInfo getWifiInfo(Context context) {
        // The application context is used so WifiManager never holds an activity.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    public static String getBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    /** The Wi-Fi link (SSID, BSSID, link speed, RSSI, frequency) when on Wi-Fi. */
    public static void addNetworkInfo(Context context, JSONObject json) throws Exception {
        // Off Wi-Fi, json is left unchanged.
        if (!isWifiConnected(context)) return;
        WifiInfo info = getWifiInfo(context);
        if (info == null) return;
        // The SSID is stored as the platform returns it, without changes.
        json.put("WifiSSID", info.getSSID());
        json.put("WifiBSSID", info.getBSSID());
        json.put("WifiLinkSpeed", info.getLinkSpeed());
        json.put("WifiRSSI", info.getRssi());
        json.put("WifiFrequency", info.getFrequency());
    }
}
