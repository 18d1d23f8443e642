/*
 * Copies the fields of a WebViewSpeedProbe result Bundle into arrays supplied by the caller and
 * logs them, so code outside the callback can read the values once done[0] is true.
 */
package com.bradania.android.sdk.webprobe;

import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

/** Stores the pageLoad result and the WebView metadata in single-element arrays. */
class ProbeResultReceiver implements WebViewSpeedProbe.ResultListener {
    /**
     * Each array is shared with the creator and needs at least one element; only index 0 is
     * written.
     */
    final boolean[] done;
    final String[] result;
    final String[] userAgent;
    final String[] errors;
    final String[] domains;
    final String[] urls;

    ProbeResultReceiver(boolean[] done, String[] result, String[] userAgent, String[] errors, String[] domains, String[] urls) {
        this.done = done;
        this.result = result;
        this.userAgent = userAgent;
        this.errors = errors;
        this.domains = domains;
        this.urls = urls;
    }

    @Override
    public void onResult(Bundle bundle) {
        done[0] = true;
        // A missing key reads as an empty string; a null bundle throws, since nothing here catches
        // it.
        result[0] = bundle.getString("result", "");
        userAgent[0] = bundle.getString("userAgent", "");
        errors[0] = bundle.getString("errors", "");
        domains[0] = bundle.getString("domains", "");
        urls[0] = bundle.getString("urls", "");
        EDebug.l("ProbeCommands:RESULT_INTENT:pageLoadResult=%s", result[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:WebviewUserAgent=%s", userAgent[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:Errors=%s", errors[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:Domains=%s", domains[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:URLs=%s", urls[0]);
    }
}
