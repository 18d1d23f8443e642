package com.bradania.android.sdk.Public;

/**
 * Callbacks of the Wi-Fi speed test, called on the main thread.
 */
public interface WifiSpeedTestListener {
	void onTestStarted();

	void onTestWarning(WifiSpeedTestError error);

	void onPingStarted();

	void onPingFinished(int ping);

	/**
	 * These arrive on the main thread, so keep the handlers short.
	 */
	void onTestProgress(int progress, double speedMbs, double transferredMb);

	void onTestFatalError(WifiSpeedTestError error);

	void onTestFinished(WifiSpeedTestResult result);

	void onTestInterrupted(WifiSpeedTestError error);
}
