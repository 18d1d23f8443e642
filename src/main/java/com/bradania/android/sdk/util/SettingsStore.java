package com.bradania.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.GeofenceTestAction;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.Model.ServerInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's settings, kept in its own SharedPreferences file.
 */
public class SettingsStore {

    public static final String PREFS_NAME = "bradania_sdk_settings";
    public static final String DEFAULT_SERVER_URL = "https://api.sdk-host.example";

    private static SettingsStore instance;

    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lazily created once per process from the application context, so no activity is retained.
     * synchronized so two threads cannot create two stores.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Base URL of the SDK's servers (config, server list, result logs). */
    public String getServerUrl() {
        return prefs.getString("serverUrl", DEFAULT_SERVER_URL);
    }

    public void setServerUrl(String url) {
        prefs.edit().putString("serverUrl", url).apply();
    }

    private <T> T fromJson(String key, Type type) {
        String json = prefs.getString(key, null);
        // A missing key gives null, not a default object. Malformed stored JSON throws from Gson.
        return json == null ? null : new Gson().<T>fromJson(json, type);
    }

    private void putJson(String key, Object value) {
        // apply() writes asynchronously. The in-memory value is visible to the next read at once.
        prefs.edit().putString(key, new Gson().toJson(value)).apply();
    }

    public boolean isEnabled() { return prefs.getBoolean("enabled", true); }

    public int getInitCount() { return prefs.getInt("initCount", 0); }

    public void incrementInitCount() { prefs.edit().putInt("initCount", getInitCount() + 1).apply(); }

    public void setLicenseKey(String key) { prefs.edit().putString("licenseKey", key).apply(); }

    public String getCustomerId() { return prefs.getString("customerId", null); }

    public void setCustomerId(String id) { prefs.edit().putString("customerId", id).apply(); }

    public String getCustomerTag() { return prefs.getString("customerTag", null); }

    public void setCustomerTag(String tag) { prefs.edit().putString("customerTag", tag).apply(); }

    /**
     * Unlike getCustomerId and getCustomerTag, which give null when unset, userId and msisdn give
     * "".
     */
    public String getUserId() { return prefs.getString("userId", ""); }

    public void setUserId(String id) { prefs.edit().putString("userId", id).apply(); }

    public String getMsisdn() { return prefs.getString("msisdn", ""); }

    public void setMsisdn(String msisdn) { prefs.edit().putString("msisdn", msisdn).apply(); }

    public void setClientName(String name) { prefs.edit().putString("clientName", name).apply(); }

    public void setSendResultsToServerEnabled(boolean on) { prefs.edit().putBoolean("sendResults", on).apply(); }

    public void setPassiveMeasurementsEnabled(boolean on) { prefs.edit().putBoolean("passiveEnabled", on).apply(); }

    public boolean isShareLocation() { return prefs.getBoolean("shareLocation", true); }

    public void setShareLocation(boolean on) { prefs.edit().putBoolean("shareLocation", on).apply(); }

    /**
     * Reads the same "shareLocation" key as isShareLocation.
     */
    public boolean isDataSharingEnabled() { return isShareLocation(); }

    public boolean isBackgroundNetworkTesting() { return prefs.getBoolean("backgroundTesting", true); }

    public boolean isBackgroundNetworkTestingEnabled() { return isBackgroundNetworkTesting(); }

    public void setBackgroundNetworkTesting(boolean on) { prefs.edit().putBoolean("backgroundTesting", on).apply(); }

    /** Written by BradaniaSDK.isGDPR, read by GdprChecker. */
    public boolean isGdprEnabled() { return prefs.getBoolean("gdpr", true); }

    /**
     * Writes the same "gdpr" key that isGdprEnabled reads.
     */
    public void setGdprConsent(boolean on) { prefs.edit().putBoolean("gdpr", on).apply(); }

    /**
     * synchronized so two first callers cannot store different ids. Once stored, the id stays
     * until the preferences are cleared.
     */
    public synchronized String getUuid() {
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public String getUniqueId() { return getUuid(); }

    public Config getConfig() {
        return fromJson("config", Config.class);
    }

    public void setConfig(Config config) {
        putJson("config", config);
        // A second apply, so the config and its save time are written in two separate edits.
        prefs.edit().putLong("configSavedTime", System.currentTimeMillis()).apply();
    }

    public long getConfigSavedTime() { return prefs.getLong("configSavedTime", 0); }

    public long getLastConfigRequestTime() { return prefs.getLong("lastConfigRequestTime", 0); }

    public void setLastConfigRequestTime(long time) { prefs.edit().putLong("lastConfigRequestTime", time).apply(); }

    public List<ServerInfo> getServerList() {
        return fromJson("serverList", new TypeToken<List<ServerInfo>>() {}.getType());
    }

    public void setServerList(List<ServerInfo> list) { putJson("serverList", list); }

    public long getServerListTime() { return prefs.getLong("serverListTime", 0); }

    public void setServerListTime(long time) { prefs.edit().putLong("serverListTime", time).apply(); }

    /**
     * Defaults: 10000 ms timeout, 100 m and 500 m accuracy, and a 60000 ms validity.
     */
    public int getLocationTimeout() { return prefs.getInt("locationTimeout", 10000); }

    public void setLocationTimeout(int ms) { prefs.edit().putInt("locationTimeout", ms).apply(); }

    public int getMinAccuracy() { return prefs.getInt("minAccuracy", 100); }

    public void setMinAccuracy(int m) { prefs.edit().putInt("minAccuracy", m).apply(); }

    public int getMaxAccuracy() { return prefs.getInt("maxAccuracy", 500); }

    public void setMaxAccuracy(int m) { prefs.edit().putInt("maxAccuracy", m).apply(); }

    public int getMaxValidTimeMs() { return prefs.getInt("maxValidTimeMs", 60000); }

    public void setMaxValidTimeMs(int ms) { prefs.edit().putInt("maxValidTimeMs", ms).apply(); }

    public long getLastConfigWorkerTime() { return prefs.getLong("lastConfigWorkerTime", 0); }

    public void setLastConfigWorkerTime(long time) { prefs.edit().putLong("lastConfigWorkerTime", time).apply(); }

    public int getConfigWorkerCounter() { return prefs.getInt("configWorkerCounter", 0); }

    public void setConfigWorkerCounter(int count) { prefs.edit().putInt("configWorkerCounter", count).apply(); }

    /** Mobile MB used by config jobs in the current 30-day window. */
    public float getUsedMb() { return prefs.getFloat("usedMb", 0); }

    public void setUsedMb(float mb) { prefs.edit().putFloat("usedMb", mb).apply(); }

    public float getMobileDataUsedMB() { return getUsedMb(); }

    public long getMobileResetTime() { return prefs.getLong("mobileResetTime", 0); }

    public void setMobileResetTime(long time) { prefs.edit().putLong("mobileResetTime", time).apply(); }

    /** Cellular traffic of the probes, counted apart at home and roaming; reset starts a new total. */
    public void updateTrafficUsage(float mb, boolean roaming, boolean reset) {
        String key = roaming ? "roamingMb" : "ispMb";
        // reset replaces the total with mb, not with 0. E.g. 40 stored plus 5 gives 45, but 5 with
        // reset.
        prefs.edit().putFloat(key, (reset ? 0 : prefs.getFloat(key, 0)) + mb).apply();
    }

    /** The home total is held against smTrafficMb, the roaming total against nonAppIspMb. */
    public boolean isIspTrafficAllowed(boolean roaming, Long nonAppIspMb, Long smTrafficMb) {
        // The float total is compared with the long limit, e.g. 99.5 against 100 still allows. A
        // null limit for the side asked throws on unboxing.
        return prefs.getFloat(roaming ? "roamingMb" : "ispMb", 0) < (roaming ? nonAppIspMb : smTrafficMb);
    }

    /**
     * The home and roaming totals added together.
     */
    public float getMegabytes() { return prefs.getFloat("ispMb", 0) + prefs.getFloat("roamingMb", 0); }

    public HashMap<String, SimpleLocation> getStartLocations() {
        return fromJson("startLocations", new TypeToken<HashMap<String, SimpleLocation>>() {}.getType());
    }

    public void setStartLocation(String jobId, Location location) {
        // Read, change and write back the whole map, so other jobs' entries are kept.
        HashMap<String, SimpleLocation> map = getStartLocations();
        if (map == null) map = new HashMap<>();
        map.put(jobId, SimpleLocation.create(location));
        putJson("startLocations", map);
    }

    /** Job id to its last location as "lat|lon". */
    public HashMap<String, String> getJobLocations() {
        return fromJson("jobLocations", new TypeToken<HashMap<String, String>>() {}.getType());
    }

    public void setJobLocations(HashMap<String, String> map) { putJson("jobLocations", map); }

    public void clearJobLocation(String jobId) {
        HashMap<String, String> map = getJobLocations();
        // Writes only when the job had an entry.
        if (map != null && map.remove(jobId) != null) setJobLocations(map);
    }

    public Double[] getLastJobCoords(String jobId) {
        HashMap<String, String> map = getJobLocations();
        if (map == null || map.get(jobId) == null) return null;
        // split takes a regex, so the pipe is escaped. A value without "|" or with non-numeric
        // parts throws.
        String[] latLon = map.get(jobId).split("\\|");
        return new Double[]{Double.valueOf(latLon[0]), Double.valueOf(latLon[1])};
    }

    public Map<String, List<GeofenceTestAction>> getActionMap() {
        return fromJson("actionMap", new TypeToken<Map<String, List<GeofenceTestAction>>>() {}.getType());
    }

    public void setActionMap(Map<String, List<GeofenceTestAction>> map) { putJson("actionMap", map); }

    /**
     * One key per job ("jobTime_" + id). getLastJobTime gives 0 for a job never stamped.
     */
    public void updateJobTimestamp(String jobId) { prefs.edit().putLong("jobTime_" + jobId, System.currentTimeMillis()).apply(); }

    public long getLastJobTime(String jobId) { return prefs.getLong("jobTime_" + jobId, 0); }

    public String getMainLocationJson() { return prefs.getString("mainLocation", null); }

    public void setMainLocationJson(String json) { prefs.edit().putString("mainLocation", json).apply(); }

    public void setRegisteredLocationJson(String json) { prefs.edit().putString("registeredLocation", json).apply(); }

    public String getBigAreaJson() { return prefs.getString("bigArea", null); }

    public void setBigAreaJson(String json) { prefs.edit().putString("bigArea", json).apply(); }

    public String getTestPoints() { return prefs.getString("testPoints", null); }

    public void setTestPoints(String json) { prefs.edit().putString("testPoints", json).apply(); }

    public boolean isLocationCacheEnabled() { return prefs.getBoolean("locationCache", false); }

    public Location getCachedLocation() {
        SimpleLocation location = fromJson("cachedLocation", SimpleLocation.class);
        // Stored as SimpleLocation JSON and rebuilt as a Location. Null when nothing is cached.
        return location == null ? null : location.generateLocation();
    }

    public void setCachedLocation(Location location) { putJson("cachedLocation", SimpleLocation.create(location)); }

    public int getGeofenceEventCount() { return prefs.getInt("geofenceEventCount", 0); }

    public void setGeofenceEventCount(int count) { prefs.edit().putInt("geofenceEventCount", count).apply(); }

    public void setLastPassiveWorkerTime(long time) { prefs.edit().putLong("lastPassiveWorkerTime", time).apply(); }
}
