package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.YouTubeTestResult;

/**
 * Callbacks of BradaniaSDK.startYoutubeTest; they run on the test's own thread.
 */
public interface YouTubeTestListener {
    /**
     * This runs on the test's thread, so post any UI work to the main thread.
     */
    void onResult(YouTubeTestResult result);

    void onError(String message);
}
