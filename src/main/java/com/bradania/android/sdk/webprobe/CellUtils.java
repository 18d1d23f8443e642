package com.bradania.android.sdk.webprobe;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.VoIP.VoIPTask;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.util.SettingsStore;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Runs probe requests: the command after "<CMD>" goes to ProbeCommandRunner and its result is
 * posted as JSON to the logs server under the request's log type (for example "logc").
 */
public class CellUtils {

    /** Data (MB) the last probe moved, from the app's traffic counters. */
    public static float lastUsedMb;

    public static void sendRequest(Context context, ProbeRequest request) {
        runProbe(context, request);
    }

    public static String runProbe(Context context, ProbeRequest request) {
        return runTask(context, request, null);
    }

    public static String runTask(Context context, ProbeRequest request, VoIPTask.VoIPTaskListener listener) {
        String probe = request.command != null ? request.command : request.message;
        // The probe must contain "<CMD>". The text before it is logged as Probe, and the runner
        // gets everything after the five marker characters.
        int cmd = probe.indexOf("<CMD>");
        int uid = Process.myUid();
        // The per-UID counters are read before and after the run, so the difference counts only
        // this app's traffic in that window. Anything else the app sends meanwhile is counted too.
        long bytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        String result = ProbeCommandRunner.run(context, probe.substring(cmd + 5), listener);
        // A counter reset could make the difference negative, so it is clamped at 0. For example,
        // 5,242,880 bytes / 1048576 gives 5.0 MB.
        lastUsedMb = Math.max(0, TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid) - bytes) / 1048576f;

        // The first non-null field wins: logType, then type, then category. The chosen name
        // becomes the last path segment of the logs URL.
        String logType = request.logType != null ? request.logType : request.type != null ? request.type : request.category;
        String version = request.version != null ? request.version : request.clientVersion != null ? request.clientVersion : request.clientName;
        try {
            JSONObject json = new JSONObject();
            json.put("Version", version + "|" + getVersionSuffix(context));
            json.put("Timestamp", request.timestamp);
            json.put("UniqueID", SettingsStore.getInstance(context).getUniqueId());
            json.put("Probe", probe.substring(0, cmd));
            json.put("Result", result);
            json.put("UsedMb", lastUsedMb);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            // execute() blocks the calling thread until the server answers. A failed upload is
            // only logged, and the probe result is still returned.
            int code = ApiClient.getInstance().service.sendLogs(FreeBuildCheck.getInstance(context).getLogsUrl() + "/" + logType, body).execute().code();
            EDebug.l("CellUtils::runTask: " + logType + " -> " + code);
        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /** The host app's package and version, appended to the SDK version in result logs. */
    public static String getVersionSuffix(Context context) {
        try {
            // If the package info lookup fails, the suffix is just the package name, without a
            // version.
            return context.getPackageName() + "|" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return context.getPackageName();
        }
    }
}
