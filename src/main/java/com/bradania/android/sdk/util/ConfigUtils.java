/*
 * Loads the SDK's remote Config, keeps a copy in SettingsStore and refetches it only when it is
 * stale, and resolves lists of measurement servers. getConfig serves the stored config until its
 * check interval lapses, then calls fetchConfigFromServer. That method appends device, SIM,
 * permission and counter details built by buildQueryParams to the base URL, and stores any
 * non-null response. A static timestamp limits server fetches to one attempt per minute in this
 * process. The request time persisted in SettingsStore limits fetches once a config has been
 * stored. Server lists are cached the same way for 24 hours, and fetchServerPickModel reads server
 * ids from a response header.
 */
package com.bradania.android.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.ServerInfo;
import com.bradania.android.sdk.Public.Model.ServersPickModel;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.passive.SubscriptionHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;

public class ConfigUtils {

    /**
     * Wall-clock time of the last fetch attempt in this process. It is set before the request is
     * sent, so a failed attempt also blocks another one for a minute. It is not persisted and is
     * separate from the request time kept in SettingsStore.
     */
    private static long lastConfigRequestTime = 0L;

    /**
     * Same as getConfig with forceUpdate false: the stored config is used unless it is stale.
     */
    public static Config getConfig(Context context, Location location) {
        return getConfig(context, location, false);
    }

    /** A logger address replacing the configured one while debugging; the config carries none. */
    public static String getDebugUrl(Context context) {
        return null;
    }

    /**
     * Returns the stored config, or a fresh one when forced, stale or absent. Returns null when
     * nothing is stored and no fetch is allowed or succeeds. Every exception is logged rather than
     * thrown.
     */
    public static Config getConfig(Context context, Location location, boolean forceUpdate) {
        Config config = null;
        try {
            context = context.getApplicationContext();
            if (forceUpdate) {
                EDebug.l("ConfigUtils::getConfig(): forceUpdate == true");
                // A forced fetch returns straight away, so the location-helper values below are
                // not copied to SettingsStore on this path. A null result from the main thread,
                // the throttle or a failure is returned as is.
                return fetchConfigFromServer(context, location);
            } else {
                config = SettingsStore.getInstance(context).getConfig();
                if (config != null) {
                    EDebug.l("ConfigUtils::getConfig(): Load Config from the SharedPref");

                    long configTime = SettingsStore.getInstance(context).getConfigSavedTime();

                    // checkInterval is in seconds. For example, a config saved at T with an
                    // interval of 3600 is refetched once now passes T + 3,600,000 ms. If that
                    // fetch returns null, config becomes null rather than keeping the stale copy.
                    if (configTime + config.getCheckInterval() * 1000L < System.currentTimeMillis()) {
                        EDebug.l("ConfigUtils::getConfig(): Old config. Need to refresh");
                        config = fetchConfigFromServer(context, location);
                    }
                } else {
                    EDebug.l("ConfigUtils::getConfig(): Load Config from the server");
                    // A local value read from SettingsStore, not the static field. It is written
                    // only together with a stored config, so it blocks fetches for 24 hours after
                    // the last successful one and is otherwise usually 0, letting the fetch go
                    // ahead.
                    long lastConfigRequestTime = SettingsStore.getInstance(context).getLastConfigRequestTime();

                    if (lastConfigRequestTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
                        config = fetchConfigFromServer(context, location);
                    }
                }
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        try {
            // Copies the location-helper limits of whichever config was obtained into
            // SettingsStore on every non-forced call, so readers of those settings see the latest
            // config's values.
            if (config != null && config.getSettings() != null && config.getSettings().getLocationHelper() != null) {
                int minAccuracy = config.getSettings().getLocationHelper().getMinAccuracy(context);
                int maxAccuracy = config.getSettings().getLocationHelper().getMaxAccuracy(context);
                int maxValidTimeMs = config.getSettings().getLocationHelper().getMaxValidTimeMs(context);
                int locationTimeout = config.getSettings().getLocationHelper().getLocationTimeout(context);

                SettingsStore.getInstance(context.getApplicationContext()).setLocationTimeout(locationTimeout);
                SettingsStore.getInstance(context.getApplicationContext()).setMinAccuracy(minAccuracy);
                SettingsStore.getInstance(context.getApplicationContext()).setMaxAccuracy(maxAccuracy);
                SettingsStore.getInstance(context.getApplicationContext()).setMaxValidTimeMs(maxValidTimeMs);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        return config;
    }

    /**
     * Builds a fixed fallback server with ID 0 whose download, upload and ping endpoints are
     * constants; it reads no config or storage.
     */
    public static ServerInfo getDefaultServer() {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.ID = 0;
        serverInfo.download = "https://uk.measure-host.example";
        serverInfo.upload = "https://uk.measure-host.example/upload.php?";
        serverInfo.ping = "https://uk.measure-host.example/latency.gif?";
        serverInfo.Server = "Cloudflare";
        return serverInfo;
    }

    /**
     * Reads the config through getConfig, so a stale config may trigger a network fetch here.
     * Returns null when any level of the chain is missing, when the URL is empty, or when an
     * exception is thrown.
     */
    public static String getSendingResultsUrl(Context context) {
        try {
            Config config = ConfigUtils.getConfig(context, null);

            if (config != null
                    && config.getSettings() != null
                    && config.getSettings().getSendingResults() != null
                    && config.getSettings().getSendingResults().getUrl(context) != null
                    && !config.getSettings().getSendingResults().getUrl(context).isEmpty()) {
                return config.getSettings().getSendingResults().getUrl(context);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        return null;
    }

    /**
     * Collects the query parameters sent with the config request, keyed by short names. A null
     * context gives an empty map, and the caller then leaves the URL unchanged; cc is added only
     * when it is non-null.
     */
    private static HashMap<String, String> buildQueryParams(Context context, String cc) {

        HashMap<String, String> params = new HashMap<>();

        if (context == null) {
            return params;
        }

        boolean fineLocationPermissionOn = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // True only when both coarse and fine location are granted.
        boolean locationPermissionOn = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && fineLocationPermissionOn;

        // Before Android Q there is no separate background permission, so the location permission
        // stands for it there.
        Boolean backgroundPermissionOn = locationPermissionOn;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // From Q on, background access is checked on its own and does not require the
            // foreground grants above.
            backgroundPermissionOn = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        params.put("DataSharing", SettingsStore.getInstance(context).isDataSharingEnabled() ? "1" : "0");
        params.put("bo", String.valueOf(NetworkUtils.getBatteryOptimization(context)));
        params.put("Manufacturer", Build.MANUFACTURER);
        params.put("Model", Build.MODEL);
        params.put("Hardware", Build.HARDWARE);

        String msisdn = SettingsStore.getInstance(context).getMsisdn();
        String userId = SettingsStore.getInstance(context).getUserId();

        // An empty MSISDN or user id is left out of the map rather than sent blank.
        if (!msisdn.isEmpty()) {
            params.put("MSISDN", msisdn);
        }
        if (!userId.isEmpty()) {
            params.put("UserID", userId);
        }
        if (cc != null) {
            params.put("cc", cc);
        }
        @SuppressLint("MissingPermission")
        TelephonyManager tm = SubscriptionHelper.getInstance().getTelephonyManager(context);
        if (tm != null){
            List<TelephonyManager>tmList = SubscriptionHelper.getInstance().getTelephonyManagers(context);
            // Both start from the default subscription. networkOperator may be replaced in the
            // loop below, while simOperator keeps the default SIM's value.
            String networkOperator = tm.getNetworkOperator();
            String simOperator = tm.getSimOperator();
            String latestNetworkOperator = null;
            String latestSimOperator = null;
            // Walk the SIMs until one with a different SIM operator is found
            for (TelephonyManager telephonyManager : tmList) {
                latestNetworkOperator = telephonyManager.getNetworkOperator();
                latestSimOperator = telephonyManager.getSimOperator();
                if (latestSimOperator != null && !latestSimOperator.equalsIgnoreCase(simOperator)) {
                    break;
                }
                // Only SIMs sharing the default SIM operator update networkOperator. Example:
                // default SIM operator A and list [A on network N1, B on N2] give nso N1-A and vso
                // N2-B. If no SIM differs, vso is the last entry's pair; an empty list leaves vso
                // out.
                networkOperator = latestNetworkOperator;
            }
            if (latestNetworkOperator != null && latestSimOperator != null) {
                params.put("vso", new StringBuilder().append(latestNetworkOperator).append("-").append(latestSimOperator).toString());
            }
            if (networkOperator != null && simOperator != null) {
                params.put("nso", new StringBuilder().append(networkOperator).append("-").append(simOperator).toString());
            }
            // UsedSims counts the subscriptions returned by SubscriptionHelper, while PhoneCount
            // comes from the default TelephonyManager.
            params.put("UsedSims",String.valueOf(tmList.size()));
            params.put("ActiveConnection",NetworkUtils.getNetworkType(context, tm));
            params.put("PhoneCount", String.valueOf(tm.getPhoneCount()));
        }
        boolean locationEnabled = LocationManagerCompat
                .isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        String packageName = context.getApplicationContext().getPackageName();
        String uuid = SettingsStore.getInstance(context).getUuid();

        String succeeded;
        String failed;
        String canceled;

        // Each counter yields its own string. With no counters all three default to 0-0-0, which
        // makes cnt 0-0-0#0-0-0#0-0-0.
        DebugCounters counter = CounterRegistry.getInstance().getCounters(context);
        if (counter != null) {
            succeeded = counter.objSent2params();
            failed = counter.objDb2params();
            canceled = counter.objDbClear2params();
        } else {
            succeeded = failed = canceled = "0-0-0";
        }
        // Null here means the mb parameter is left out, which happens when reading megabytes
        // throws.
        Float mb = null;
        try {
            float megabytes = SettingsStore.getInstance(context).getMegabytes();
            // Assigned before rounding so that, if only the rounding throws, the unrounded value
            // is still sent.
            mb = megabytes;
            mb = NetworkUtils.round(megabytes, 2);
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        int loc = 0;
        // This gives 2 for background access (the location permission before Q), 1 for
        // foreground-only, and 0 otherwise. The suffix is 1 when system location is on, for
        // example "1-1".
        if (backgroundPermissionOn) {
            loc = 2;
        }else if (locationPermissionOn) {
            loc = 1;
        }
        params.put("loc", new StringBuilder().append(loc).append("-").append(locationEnabled ? "1" : "0").toString());
        params.put("pn", packageName);
        params.put("v", "4.2.284");
        params.put("u", uuid);
        if (mb != null) {
            params.put("mb", mb.toString());
        }
        params.put("cnt", new StringBuilder().append(succeeded).append("#").append(failed).append("#").append(canceled).toString());

        return params;
    }


    /**
     * Reads only the persisted config, never the network, and does not check its age; returns null
     * when none is stored.
     */
    @Nullable
    public static Config getStoredConfig(Context context) {
        return SettingsStore.getInstance(context).getConfig();
    }

    /**
     * @return Config
     * <p>
     * Get configuration from the server
     */
    @Nullable
    public static Config fetchConfigFromServer(Context context, Location location) {
        if (context == null) {
            EDebug.l("ConfigUtils::getConfigFromTheServer(): context == null");
            return null;
        }
        // Network calls from the main thread are refused by returning null, so callers on that
        // thread get only stored configs.
        boolean isUIThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        if (isUIThread) {
            EDebug.l("ConfigUtils::getConfigFromTheServer(): CONFIG DOWNLOAD IN UI THREAD!");
            return null;
        }

        // A second attempt within 60,000 ms of the last one in this process returns null without a
        // request; an attempt at time t blocks calls until t + 60,000 ms.
        if (System.currentTimeMillis() - lastConfigRequestTime < 1 * 60 * 1000L) {
            EDebug.l("ConfigUtils::Skip load config too often");
            return null;
        }

        context = context.getApplicationContext();

        lastConfigRequestTime = System.currentTimeMillis();
        try {
            // The base URL comes from FreeBuildCheck. If building the parameter list throws, the
            // request still goes out to this bare URL.
            String baseURL = FreeBuildCheck.getInstance(context).getBaseUrl();
            try {
                String cc = CountryResolver.getCountryCode(context, location);

                HashMap<String, String> params = buildQueryParams(context, cc);
                if (!params.isEmpty()) {
                    HttpUrl url = HttpUrl.parse(baseURL);
                    // newBuilder(String) resolves baseURL against itself, giving a builder for the
                    // same URL. Parameters are appended in the HashMap's unordered iteration
                    // order.
                    HttpUrl.Builder builder = url.newBuilder(baseURL);
                    for (String key : params.keySet()) {
                        builder.addQueryParameter(key, params.get(key));
                    }
                    baseURL = builder.build().toString();
                }
            } catch (Exception ex) {
                EDebug.l(ex);
            }

            // Runs the request synchronously on the calling thread. The config and its request
            // time are stored only for a non-null body, and that stored copy is what later
            // getConfig calls read.
            Config config = ApiClient.getInstance().service.getConfig(baseURL).execute().body();
            if (config == null) {
                EDebug.l("ConfigUtils::getConfigFromTheServer():config == null");
            } else {
                SettingsStore.getInstance(context).setLastConfigRequestTime(System.currentTimeMillis());
                SettingsStore.getInstance(context).setConfig(config);
            }
            return config;
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        return null;
    }

    /**
     * Sends a HEAD request and parses a semicolon-separated settings header into id lists. Tokens
     * starting with dd, pd or ud fill the download, ping and upload ids from the text after their
     * first three characters, split on commas. For example, dd followed by one separator character
     * and 3,7 gives downloadServers [3, 7]. A later token with the same prefix replaces the
     * earlier list.
     */
    public static ServersPickModel fetchServerPickModel() {
        ServersPickModel result = new ServersPickModel();
        HttpURLConnection urlConnection = null;
        String url = "https://uk.measure-host.example/image1.jpg?ts=check&sdk=4.2.284";
        try {
            URL urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("HEAD");
            // The body is closed unread: opening the stream is what sends the request and makes
            // the response headers available.
            urlConnection.getInputStream().close();
            String[] settings = urlConnection.getHeaderField("SC-Settings").split(";");
            for (String token : settings) {
                if (token.startsWith("dd")) {
                    String values = token.substring(3);
                    String[] ids = values.split(",");
                    result.downloadServers = new ArrayList<>();
                    for (int i = 0; i < ids.length; i++) {
                        result.downloadServers.add(Integer.parseInt(ids[i]));
                    }
                }
                if (token.startsWith("pd")) {
                    String values = token.substring(3);
                    String[] ids = values.split(",");
                    result.pingServers = new ArrayList<>();
                    for (int i = 0; i < ids.length; i++) {
                        result.pingServers.add(Integer.parseInt(ids[i]));
                    }
                }
                if (token.startsWith("ud")) {
                    String values = token.substring(3);
                    String[] ids = values.split(",");
                    result.uploadServers = new ArrayList<>();
                    for (int i = 0; i < ids.length; i++) {
                        result.uploadServers.add(Integer.parseInt(ids[i]));
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Serves the stored server list for 24 hours after it was saved, then refetches. When that
     * fetch fails, null is returned rather than the older stored list.
     */
    @Nullable
    public static List<ServerInfo> getServerList(Context context){
        List<ServerInfo> serverList = SettingsStore.getInstance(context).getServerList();
        if (serverList != null) {
            long configTime =  SettingsStore.getInstance(context).getServerListTime();
            if (configTime + 24L * 60L * 60L * 1000L < System.currentTimeMillis()) {
                EDebug.l("ConfigUtils::getConfig(): Old server list. Need to refresh");
                return fetchServerList(context);
            } else {
                return serverList;
            }
        } else {
            return fetchServerList(context);
        }
    }

    /**
     * Fetches the list synchronously from a fixed URL and stores it with the current time only
     * when the body is non-null; any exception gives null.
     */
    @Nullable
    private static List<ServerInfo> fetchServerList(Context context) {
        String configUrl = "https://config.sdk-host.example/alt-server-list.json";
        try {
            List<ServerInfo> servers = ApiClient.getInstance().service.getServerList(configUrl).execute().body();
            if (servers != null) {
                SettingsStore.getInstance(context).setServerListTime(System.currentTimeMillis());
                SettingsStore.getInstance(context).setServerList(servers);
            }
            return servers;
        } catch (Exception ex) {
            return null;
        }
    }
}
