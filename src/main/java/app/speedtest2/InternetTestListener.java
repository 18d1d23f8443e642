/*
 * Relays each internet speed-test SDK callback to one shared SpeedTestController, which holds all
 * the state. The listener switches the controller's current test type as the SDK moves from start
 * to download to upload. Every progress callback goes through the same updateProgress, so the type
 * set last decides which series and label each sample lands in. Each ending callback (finished,
 * fatal error, failed server fetch, interruption) calls finishInternetTest.
 */
package app.speedtest2;

import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;

/**
 * Forwards BradaNia internet test callbacks to the controller, which sets the current test
 * type so later progress updates land in the right series and label.
 */
public class InternetTestListener implements SpeedTestListener {
    /**
     * Every callback acts only through this controller; the listener keeps no state of its own.
     */
    private SpeedTestController _controller;

    public InternetTestListener(SpeedTestController controller) {
        this._controller = controller;
    }

    private void log(String msg) {
        // Logging is disabled.
    }

    @Override
    public void onTestStarted() {
        log("Internet Test Started");
        // The type is set before startUi, whose non-WiFi branch sets up the internet layout and
        // marks the internet test as running.
        _controller.setCurrentType(TestType.INTERNET);
        _controller.resetCounters();
        _controller.resetGraphs();
        _controller.startUi();
    }

    @Override
    public void onTestWarning(String warning) {

    }

    @Override
    public void onTestFatalError(String error) {
        log("Test Fatal Error: " + error);
        // Null results make the controller show the error header and stamp any buffered records
        // with target N/A and this error as their status.
        _controller.finishInternetTest(null, error);
    }

    @Override
    public void onFindingBestServerStarted() {
        log("Finding best server");
        _controller.onServerFound();
    }

    @Override
    public void onFetchServerFailed(Integer errorCode) {
        log("Fetch Server Failed");
        _controller.finishInternetTest(null, "Fetch Server Failed");
    }

    @Override
    public void onPingStarted() {
        log("Internet Ping Started");
        _controller.onPingStarted();
    }

    @Override
    public void onPingFinished(int latency, int jitter) {
        log("Ping Finished: " + latency + " ms");
        _controller.onPingUpdate(latency);
    }

    @Override
    public void onDownloadTestStarted() {
        log("Download Test Started");
        // From here on, updateProgress appends to the download series and writes liveDownload
        // instead of liveSpeed.
        _controller.setCurrentType(TestType.INTERNET_DOWN);
    }

    @Override
    public void onDownloadTestProgress(int progress, double speedMbs, double transferredMb) {
        log("Download Test Progress: " + progress + "% -> " + speedMbs + " Mb/s"
                + "transferred" + "MB " + transferredMb);
        _controller.updateProgress(progress, speedMbs, transferredMb);
    }

    @Override
    public void onDownloadTestFinished(double downloadSpeed) {
        log("Download Test Finished: " + downloadSpeed + " Mb/s");
        _controller.onDownloadFinished(downloadSpeed);
        log("Download Test exited");
    }

    @Override
    public void onUploadTestStarted() {
        log("Upload Test Started");
        // Zeroing the counters restarts elapsed time, so the upload graph starts near 0 s instead
        // of continuing the download timeline.
        _controller.resetCounters();
        _controller.setCurrentType(TestType.INTERNET_UP);
    }

    @Override
    public void onUploadTestProgress(int progress, double speedMbs, double transferredMb) {
        log("Upload Test Progress: " + progress + "% -> " + speedMbs + " Mb/s"
                + "transferred" + "MB " + transferredMb);
        _controller.updateProgress(progress, speedMbs, transferredMb);
    }

    @Override
    public void onUploadTestFinished(double uploadSpeed) {
        log("Upload Test Finished: " + uploadSpeed + " Mb/s");
        // The upload record is built from the meter's state as the final upload progress call left
        // it, not from uploadSpeed.
        _controller.recordUpload();
    }

    @Override
    public void onTestFinished(SpeedTestResult results) {
        log("Test Finished: " + results.toString());
        // An empty message gives each saved record the status OK and shows the default finished
        // toast.
        _controller.finishInternetTest(results, "");
    }

    @Override
    public void onTestInterrupted(String reason) {
        log("Test Interrupted: " + reason);
        _controller.finishInternetTest(null, reason);
    }
}
