package com.bradania.android.sdk.config;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Sends a user's connection issue report, with the current network type and the host's own
 * parameters, to the logs server ("logr") on a background thread.
 */
public class ConnectionIssueReporter {

    private final Context context;

    public ConnectionIssueReporter(Context context) {
        // The application context is kept, so the reporter can outlive the activity that made it.
        this.context = context.getApplicationContext();
    }

    public void report(final int errorType, final String testId, final String issueType, final HashMap<String, Object> customTestParameters, final IReportConnectionIssue listener) {
        // Runs on a new thread, so the listener is called off the main thread.
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("ErrorType", errorType);
                json.put("TestID", testId);
                json.put("IssueType", issueType);
                json.put("Timestamp", System.currentTimeMillis());
                json.put("UniqueID", SettingsStore.getInstance(context).getUniqueId());
                json.put("Network", NetworkUtils.getNetworkType(context, SubscriptionHelper.getInstance().getTelephonyManager(context)));
                // Custom parameters go in last, so a key such as TestID or Network among them
                // replaces the value set above.
                if (customTestParameters != null) {
                    for (Map.Entry<String, Object> entry : customTestParameters.entrySet()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                // execute() blocks this thread until the server answers. Only the status code is
                // read.
                int code = ApiClient.getInstance().service.sendLogs(FreeBuildCheck.getInstance(context).getLogsUrl() + "/logr", body).execute().code();
                if (listener == null) return;
                // Only 200 counts as success. Any other code, 204 included, is reported as "HTTP
                // <code>".
                if (code == 200) {
                    listener.onSuccess();
                } else {
                    listener.onError("HTTP " + code);
                }
            } catch (Exception e) {
                EDebug.l(e);
                // String.valueOf gives "null" for an exception without a message.
                if (listener != null) listener.onError(String.valueOf(e.getMessage()));
            }
        }).start();
    }
}
