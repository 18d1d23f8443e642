package com.bradania.android.sdk.Public;

/**
 * Callbacks of BradaniaSDK.VoIPTest; they run on the test's own thread.
 */
public interface IVoIPTestListener {
    /**
     * This runs on the test's thread, so post any UI work to the main thread.
     */
    void onProgress(int progress);

    void onResult(VoIPCallTaskResult result);

    void onFatalError(String message);
}
