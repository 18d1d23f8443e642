package com.bradania.android.sdk.webprobe;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.util.SettingsStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN for the SDK's page-load engine, which renders the page in a WebView, runs the request's
 * script in it and hands back what the page measured. This host has no renderer: the stand-in
 * fetches the page's path from the SDK's server (the server URL setting) and reports its own
 * timings. The script is hidden text; it is taken as given and not run.
 */
public class WebViewSpeedProbe {

    public interface ResultListener {
        void onResult(Bundle bundle);
    }

    public static void load(Context context, String url, String script, int timeoutMs, ResultListener listener) {
        Bundle bundle = new Bundle();
        try {
            // Only the path and query (getFile) of url are kept, appended to the server URL. A url
            // with path "/a?b=1" fetches serverUrl + "/a?b=1".
            URL page = new URL(SettingsStore.getInstance(context).getServerUrl() + new URL(url).getFile());
            long start = System.currentTimeMillis();
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The same limit applies to the connect and to each read separately, so the whole load
            // can take longer than timeoutMs.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            long bytes = 0;
            try (InputStream in = connection.getInputStream()) {
                // This is measured when the response headers have arrived and the stream opens.
                long ttfb = System.currentTimeMillis() - start;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes += n;
                }
                bundle.putString("result", "pageLoadTime=" + (System.currentTimeMillis() - start) + "|ttfb=" + ttfb
                        + "|bytes=" + bytes + "|responseCode=" + connection.getResponseCode());
            }
            bundle.putString("userAgent", System.getProperty("http.agent"));
            bundle.putString("domains", page.getHost());
            bundle.putString("urls", page.toString());
        } catch (Exception e) {
            // On any failure only "errors" is set. The listener is always called once, on the
            // caller's thread, before load returns.
            bundle.putString("errors", e.toString());
        }
        listener.onResult(bundle);
    }
}
