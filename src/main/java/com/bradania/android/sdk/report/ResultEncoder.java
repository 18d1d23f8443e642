package com.bradania.android.sdk.report;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * How result JSON travels to the SDK's loggers: UTF-8 in Base64.
 */
public class ResultEncoder {

    public static String encode(String data) {
        // NO_WRAP keeps the output on one line with no newlines.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
