package com.bradania.android.sdk.webprobe;

import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

/** Сохраняет результат pageLoad и метаданные WebView в одноэлементные массивы. */
class ProbeResultReceiver implements WebViewSpeedProbe.ResultListener {
    /**
     * These are single-element arrays so the caller can read the results after the callback fills
     * them in. done is set before the fields are filled.
     */
    final /* synthetic */ boolean[] val$done;
    final /* synthetic */ String[] val$result;
    final /* synthetic */ String[] val$userAgent;
    final /* synthetic */ String[] val$errors;
    final /* synthetic */ String[] val$domains;
    final /* synthetic */ String[] val$urls;

    ProbeResultReceiver(boolean[] zArr, String[] strArr, String[] strArr2, String[] strArr3, String[] strArr4, String[] strArr5) {
        val$done = zArr;
        val$result = strArr;
        val$userAgent = strArr2;
        val$errors = strArr3;
        val$domains = strArr4;
        val$urls = strArr5;
    }

    @Override // com.bradania.android.sdk.webprobe.WebViewSpeedProbe.ResultListener
    public void onResult(Bundle bundle) {
        val$done[0] = true;
        // Missing keys become empty strings, never null.
        val$result[0] = bundle.getString("result", "");
        val$userAgent[0] = bundle.getString("userAgent", "");
        val$errors[0] = bundle.getString("errors", "");
        val$domains[0] = bundle.getString("domains", "");
        val$urls[0] = bundle.getString("urls", "");
        EDebug.l("ProbeCommands:RESULT_INTENT:pageLoadResult=%s", val$result[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:WebviewUserAgent=%s", val$userAgent[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:Errors=%s", val$errors[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:Domains=%s", val$domains[0]);
        EDebug.l("ProbeCommands:RESULT_INTENT:URLs=%s", val$urls[0]);
    }
}
