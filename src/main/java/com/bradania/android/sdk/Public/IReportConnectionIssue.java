package com.bradania.android.sdk.Public;

/**
 * Answer of BradaniaSDK.reportConnectionIssue, called on the reporting thread.
 */
public interface IReportConnectionIssue {
    /**
     * This runs on the reporting thread, so post any UI work to the main thread.
     */
    void onSuccess();

    void onError(String message);
}
