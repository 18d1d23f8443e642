package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.util.HostLatencyProbe;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;

import java.util.List;

import retrofit2.Response;

/**
 * Fetches the speed-test server list (the config's getServers URL, else the SDK server's /servers)
 * and picks the server with the lowest ping.
 */
public class RoamingDetector {

    public static Response<List<Server>> fetchServers(Context context) {
        try {
            Config config = SettingsStore.getInstance(context).getConfig();
            String url = config != null ? config.getServersUrl(context) : null;
            if (url == null) {
                url = FreeBuildCheck.getInstance(context).getBaseUrl() + "/servers";
            }
            // This is a blocking call and must run off the main thread. Any failure returns null.
            return ApiClient.getInstance().service.getServers(url).execute();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * The list must not be empty; getBestServer checks that before calling.
     */
    public static Server selectServer(Context context, List<Server> servers) {
        Server best = null;
        float bestPing = Float.MAX_VALUE;
        // A single server is returned without pinging it.
        if (servers.size() == 1) return servers.get(0);
        for (Server server : servers) {
            PingResult ping = HostLatencyProbe.ping(server.Domain, 1, 1, 0.2);
            // A negative average marks a failed ping, so that server is skipped.
            if (ping.avg >= 0 && ping.avg < bestPing) {
                bestPing = ping.avg;
                best = server;
            }
        }
        // If no server answered, the first one in the list is used.
        return best != null ? best : servers.get(0);
    }

    public static Server getBestServer(Context context) {
        Response<List<Server>> response = fetchServers(context);
        if (response == null || !response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
            return null;
        }
        return selectServer(context, response.body());
    }

    public static boolean isRoaming(Context context) {
        return NetworkUtils.isRoaming(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }
}
