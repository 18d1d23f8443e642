package app.speedtest2;

import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;

/**
 * Forwards BradaNia WiFi test callbacks to the controller.
 */
public class WifiTestListener implements WifiSpeedTestListener {
    private SpeedTestController _controller;

    public WifiTestListener(SpeedTestController controller) {
        this._controller = controller;
    }

    private void log(String msg) {
        // Logging is disabled.
    }

    @Override
    public void onTestStarted() {
        log("Wifi Test Started");
        // Type must be set before resetGraphs and startUi so the WiFi layout and series are used.
        // Counters are not reset here; the start resets them before a WiFi run.
        _controller.setCurrentType(TestType.WIFI);
        _controller.resetGraphs();
        _controller.startUi();
    }

    @Override
    public void onTestWarning(WifiSpeedTestError wifiSpeedTestError) {

    }

    @Override
    public void onPingStarted() {
        log("Wifi Ping Started");
        _controller.onPingStarted();
    }

    @Override
    public void onPingFinished(int currentPingValue) {
        log("Ping Finished: " + currentPingValue + "ms");
        _controller.onPingUpdate(currentPingValue);
    }

    @Override
    public void onTestProgress(int newProgress, double avgSpeed, double transferredMb) {
        log("Test Progress: " + newProgress + "% -> " + avgSpeed + " Mb/s"
                + "transferred" + "MB " + transferredMb);
        _controller.updateProgress(newProgress, avgSpeed, transferredMb);
    }

    @Override
    public void onTestFatalError(WifiSpeedTestError wifiSpeedTestError) {
        // Error ID 0 ends nothing, so the test continues and only a nonzero ID finishes it.
        if (wifiSpeedTestError.getErrorID() == 0) {
            // Error ID 0 is not treated as fatal.
        } else {
            log("Fatal Error onTestFatalError: " + wifiSpeedTestError.getMessage());
            // The error message becomes the stored status and also stops a combined WiFi and
            // internet run.
            _controller.finishWifiTest(null, wifiSpeedTestError.getMessage());
        }
    }

    @Override
    public void onTestFinished(WifiSpeedTestResult results) {
        log("Test Finished: " + results.toString());
        _controller.finishWifiTest(results, "");
    }

    @Override
    public void onTestInterrupted(WifiSpeedTestError wifiSpeedTestError) {
        log("Fatal Error onTestInterrupted: " + wifiSpeedTestError.getMessage());
        // An interruption is handled as a failed finish, with its message stored.
        _controller.finishWifiTest(null, wifiSpeedTestError.getMessage());
    }
}
