package com.bradania.android.sdk.Public;

/**
 * Callbacks of the internet speed test, called on the main thread.
 */
public interface SpeedTestListener {
	void onTestStarted();

	void onTestWarning(String warning);

	void onTestFatalError(String error);

	void onFindingBestServerStarted();

	void onFetchServerFailed(Integer errorCode);

	void onPingStarted();

	void onPingFinished(int ping, int jitter);

	void onDownloadTestStarted();

	/**
	 * This runs on the main thread. Keep the work short so progress updates don't stall the UI.
	 */
	void onDownloadTestProgress(int progress, double speedMbs, double transferredMb);

	void onDownloadTestFinished(double speedMbs);

	void onUploadTestStarted();

	void onUploadTestProgress(int progress, double speedMbs, double transferredMb);

	void onUploadTestFinished(double speedMbs);

	void onTestFinished(SpeedTestResult result);

	void onTestInterrupted(String reason);

	/**
	 * A nested interface is implicitly public and static, so it needs no outer instance.
	 */
	interface GetBestServer {
		void getBestServerCallback(Server server);
	}
}
