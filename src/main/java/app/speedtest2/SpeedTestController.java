/*
 * Drives the speed-test screen: SDK listeners call in with each phase change and progress sample,
 * and the controller turns them into the meter needle, graph points, labels and saved result
 * records. currentTestType is the shared state that routes each sample, so it must be set before
 * startUi and updateProgress run. Internet download and upload records are buffered in
 * networkInfos and written only in finishInternetTest, once the server is known. A WiFi run writes
 * its single record in finishWifiTest, and when the user picked both tests, a clean WiFi finish
 * starts the internet test.
 */
package app.speedtest2;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.android.localwifispeedtesterpro.MainFragmentActivity;
import com.quasarel.android.localwifispeedtesterpro.R;
import com.quasarel.android.localwifispeedtesterpro.gui.SpeedMeter;
import com.quasarel.android.localwifispeedtesterpro.gui.TextProgressBar;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.BradaniaSDK;

import app.speedtest.SpeedTestTask;
import app.wifi.WifiInfoProvider;
import model.NetworkInfo2;
import utils.DialogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SpeedTestController {

    private FragmentActivity activity;
    private ProgressDialog progressDialog;

    private SpeedMeter meter;
    private ToggleButton toggleButton;
    private TextProgressBar netProgressBar;
    private TextView liveSpeed;
    private TextView liveDownload;
    private WifiInfoProvider netInfo;
    private Switch wifiSwitch;
    private Switch internetSwitch;
    private String theme;

    private LineGraphView wifiGraphView;
    private LineGraphView internetGraphView;

    private GraphViewSeries seriesWifi;
    private GraphViewSeries seriesInternetUp;
    private GraphViewSeries seriesInternetDown;
    private boolean smoothScroll;

    private TextView internetHeader;
    private TextView wifiHeader;
    private TextView wifiResult;
    private TextView wifiPing;
    private TextView wifiServer;
    private TextView inetUpload;
    private TextView inetDownload;
    private TextView inetPing;
    private TextView inetServer;

    /**
     * Both counters are 0 while unset; updateProgress fills them on its first sample and
     * resetCounters zeroes them for a new phase.
     */
    private long startTime = 0;
    private float firstTime = 0;

    /**
     * Records of the finished download and upload phases, held until finishInternetTest adds the
     * server, status and timestamp, saves them and clears the list.
     */
    private ArrayList<NetworkInfo2> networkInfos = new ArrayList<>();

    private int unitIndex = 0;
    /**
     * The phase now running, switched by the listeners; it picks the series, the live label and
     * the record mode.
     */
    private TestType currentTestType = TestType.WIFI;
    /**
     * The user's choice, read only by finishWifiTest to decide whether an internet test follows.
     */
    private TestType selectedTestType = TestType.WIFI;
    private TabHost tabs;
    private int defaultTextColor;

    /**
     * Stays null until setServer is called; while null, the internet test starts without a server
     * argument.
     */
    private Server selectedServer = null;

    private int maxPoints = DialogUtils.normalize(600, 50);

    private int maxSpeed;
    /**
     * True from startUi's internet branch until finishInternetTest clears it.
     */
    public boolean internetRunning = false;

    public SpeedTestController(FragmentActivity activity, SpeedMeter meter, ToggleButton toggleButton,
                               TextProgressBar netProgressBar, TextView liveSpeed, TextView liveDownload,
                               WifiInfoProvider netInfo, TextView liveUpload, Switch wifiSwitch,
                               Switch internetSwitch, TextView wifiThroughputInternetSelector, View view) {
        this.activity = activity;
        this.meter = meter;
        this.toggleButton = toggleButton;
        this.netProgressBar = netProgressBar;
        this.liveSpeed = liveSpeed;
        this.liveDownload = liveDownload;
        this.netInfo = netInfo;
        this.wifiSwitch = wifiSwitch;
        this.internetSwitch = internetSwitch;
        // Captured before any test recolors the switches, then restored on both when a test ends
        // or the other test starts.
        this.defaultTextColor = internetSwitch.getCurrentTextColor();
        this.internetHeader = view.findViewById(R.id.internetText);
        this.wifiHeader = view.findViewById(R.id.wifiText);
        this.wifiResult = view.findViewById(R.id.wifiResult);
        this.wifiPing = view.findViewById(R.id.wifiPing);
        this.wifiServer = view.findViewById(R.id.wifiServer);
        this.inetUpload = view.findViewById(R.id.inetUpload);
        this.inetDownload = view.findViewById(R.id.inetDownload);
        this.inetPing = view.findViewById(R.id.inetPing);
        this.inetServer = view.findViewById(R.id.inetServer);
        this.tabs = view.findViewById(R.id.tabHost);
    }

    /**
     * Snapshots the meter and the WiFi link into one record. Speed, latency, data size and run
     * time are read from the meter as it stands at the call, so this must run before the next
     * phase changes the meter. Upload records keep the series in the avg graph list, download
     * records in the current graph list.
     */
    public static NetworkInfo2 buildResult(Boolean isUpload,
                                          GraphViewSeries series,
                                          String status,
                                          SpeedMeter meter,
                                          TestType currentTestType,
                                          int unitIndex,
                                          WifiInfoProvider netInfo) {
        String direction = isUpload ? "Up" : "Down";
        NetworkInfo2 item = new NetworkInfo2();
        item.setSpeed(String.valueOf(meter.getAvgSpeed()));
        item.setLatency(meter.getLatency());
        // Whatever toMegabytes returns loses its fraction in the long cast, so 3.97 is stored as
        // 3.
        item.setConfiguredDataSize(String.valueOf((long) DialogUtils.toMegabytes(meter.getProcessedDataSizeInByte(), 2)));
        item.setSentDataSize(String.valueOf((long) DialogUtils.toMegabytes(meter.getProcessedDataSizeInByte(), 2)));
        item.setMode(currentTestType.toString());
        item.setTransfer(direction);
        if (isUpload) {
            item.setAvgGraphListItems(SpeedTestTask.formatGraphData(series, unitIndex));
        } else {
            item.setCurrentGraphListItems(SpeedTestTask.formatGraphData(series, unitIndex));
        }

        item.setRunTime(String.valueOf(meter.getElapsedTime()));
        item.setDataRateUnit(String.valueOf(unitIndex));
        item.setTestId("-1");
        item.setSsid(netInfo.getSsid());
        item.setBssid(netInfo.getBssid());
        item.setLinkSpeed(String.valueOf(netInfo.getLinkSpeed()));
        item.setLinkRssi(String.valueOf(netInfo.getRssi()));
        int freq = netInfo.getConnectionFrequency();
        item.setWifiFrequency(String.valueOf(freq));
        // A fresh access-point object is used only to map the connection frequency to a channel
        // number.
        WifiInfoProvider.WifiAccessPoint ap = new WifiInfoProvider.WifiAccessPoint();
        item.setWifiChannel(String.valueOf(ap.getChannelIndex(freq)));
        // One is subtracted from any nonzero scan count, so 5 access points give 4 and 0 stays 0.
        int scanSize = netInfo.scanAccessPoints(true).getAccessPoints().size();
        item.setWifiOverlappingChannelsCount(String.valueOf(scanSize == 0 ? scanSize : scanSize - 1));
        // A null or empty status becomes OK; finishInternetTest later overwrites the status of
        // internet records.
        if (status != null && !status.isEmpty()) {
            item.setStatus(status);
        } else {
            item.setStatus("OK");
        }
        return item;
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A null or empty msg falls back to the test-finished string, so a clean finish that passes an
     * empty message still shows a toast.
     */
    private void showToast(String msg, int duration) {
        String defaultMsg = this.activity.getString(R.string.test_finished);
        if (msg == null || msg.isEmpty()) {
            msg = defaultMsg;
        }
        Toast toast = Toast.makeText(this.activity, msg, duration);
        toast.show();
    }

    /**
     * Teardown shared by both tests: re-enables the switches that startUi disabled and restores
     * their color; wifiGraphView must already be set through setWifiChart.
     */
    private void finishTest() {
        dismissDialog();
        wifiSwitch.setEnabled(true);
        internetSwitch.setEnabled(true);
        wifiSwitch.setTextColor(defaultTextColor);
        internetSwitch.setTextColor(defaultTextColor);
        wifiGraphView.redrawAll();
        MainFragmentActivity.updateTabHost(this.activity, this.tabs, true, true, this.theme);
    }

    /**
     * Only an open dialog is updated; once updateProgress has dismissed it, later phase messages
     * are dropped.
     */
    private void updateDialogMessage(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        }
    }

    public void onSeriesAdded(GraphViewSeries series) {

    }

    public void setWifiChart(LineGraphView wifiChart) {
        this.wifiGraphView = wifiChart;
    }

    public void onSeriesRemoved(GraphViewSeries series) {

    }

    /**
     * Buffers the download record while the meter still holds download values; it is saved later
     * in finishInternetTest. The label uses the SDK's final speed, so 48.567 shows as 48.57
     * Mbit/s.
     */
    void onDownloadFinished(double downloadSpeed) {
        networkInfos.add(buildResult(false,
                seriesInternetDown,
                "",
                meter,
                this.currentTestType,
                this.unitIndex,
                this.netInfo));
        String format = String.format(Locale.US, "%s: %.2f Mbit/s",
                this.activity.getString(R.string.download_speed_label), downloadSpeed);
        inetDownload.setText(format);
        showToast("Download test finished, starting upload test, please wait...", Toast.LENGTH_LONG);
    }

    void onServerFound() {
        this.updateDialogMessage(this.activity.getString(R.string.test_finding_best_server));
    }

    /**
     * Ends every internet run, whether it finished, failed or was interrupted. With null results
     * the target is N/A and the header shows the error text, but the records buffered so far are
     * still saved. An interruption after the download phase therefore saves only the download
     * record.
     */
    void finishInternetTest(SpeedTestResult results, String msg) {
        internetRunning = false;
        String serverUrl;
        if (results != null) {
            serverUrl = results.getServerInfo();
        } else {
            serverUrl = "N/A";
        }
        for (NetworkInfo2 n : networkInfos) {
            n.setTarget(serverUrl);
            // A non-empty msg replaces the OK set in buildResult, so every record of a failed run
            // carries the same error.
            if (msg != null && !msg.isEmpty()) {
                n.setStatus(msg);
            } else {
                n.setStatus("OK");
            }
            // All records in one batch get nearly the same save time, not the time their own phase
            // ended.
            n.setTimestampInMs(String.format("%s", Calendar.getInstance().getTimeInMillis()));
            SpeedTestTask.insertResult(n, this.activity);
        }
        networkInfos.clear();

        if (results != null) {
            internetHeader.setText(String.format(Locale.US, "Internet"));
            String uploadStr = this.activity.getString(R.string.upload_speed_label);
            String downloadStr = this.activity.getString(R.string.download_speed_label);
            String pingStr = this.activity.getString(R.string.ping);
            String serverStr = this.activity.getString(R.string.server);
            inetUpload.setText(String.format(Locale.US, "%s: %.2f Mbit/s", uploadStr, results.getUploadSpeed()));
            inetDownload.setText(String.format(Locale.US, "%s: %.2f Mbit/s", downloadStr, results.getDownloadSpeed()));
            inetPing.setText(String.format(Locale.US, "%s: %s ms", pingStr, results.getPing()));
            inetServer.setText(String.format(Locale.US, "%s: %s", serverStr, results.getServerInfo()));
        } else {
            internetHeader.setText(this.activity.getString(R.string.inet_error));
        }

        this.showToast(msg, Toast.LENGTH_SHORT);
        finishTest();
        DialogUtils.resetToggle(this.activity, this.toggleButton, this.theme);
    }

    void onPingUpdate(int pingMs) {
        meter.setLatency(String.format("%s", pingMs));
    }

    /**
     * Any type other than WIFI, INTERNET included, shows the server ping message.
     */
    void onPingStarted() {
        if (currentTestType == TestType.WIFI) {
            this.updateDialogMessage(this.activity.getString(R.string.test_pinging_gateway));
        } else {
            this.updateDialogMessage(this.activity.getString(R.string.test_pinging_server));
        }
    }

    /**
     * Resets only the WiFi chart's title and scroll mode and both live labels; series data is left
     * as it is.
     */
    void resetGraphs() {
        wifiGraphView.setManualMaxY(false);
        wifiGraphView.setTitle(String.format(Locale.US, "C: %s", DialogUtils.formatSpeed(0, unitIndex)));

        DialogUtils.applySmoothScroll(wifiGraphView, this.smoothScroll);
        liveDownload.setText("N/A");
        liveSpeed.setText("N/A");
    }

    public void resetCounters() {
        startTime = 0;
        firstTime = 0;
    }

    /**
     * Handles one progress sample for any phase: closes the start dialog, moves the needle,
     * updates the meter values, appends a point to the series chosen by currentTestType, and
     * refreshes the progress bar and live label.
     */
    void updateProgress(int newProgress, double avgSpeed, double downloadedMB) {
        dismissDialog();
        // The first sample of a phase fixes the start time, so its elapsed time is near 0 s.
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        // Nanoseconds to seconds: 2,500,000,000 ns gives 2.5.
        float elapsedTime = (System.nanoTime() - startTime) / 1000000000.F;
        if (firstTime == 0F) {
            firstTime = elapsedTime;
        }
        // Degrees per speed unit: with a 270-degree dial and a router speed of 100, scale is 2.7,
        // so a speed of 40 gives 108 degrees and anything above 100 is pinned at 270.
        float scale = meter.getDegree() / meter.getRouterSpeedInCurrentDataRateUnit();
        // Multiplies the SDK speed by 1000 before unit conversion, so 12.5 becomes 12500.
        float value = (float) avgSpeed * 1000.F;
        float newRawSpeed = DialogUtils.convertSpeed(value, unitIndex);
        float speedDegree = newRawSpeed * scale;
        if (newRawSpeed > meter.getRouterSpeedInCurrentDataRateUnit()) {
            meter.setCurrentSpeed(meter.getDegree());
        } else {
            meter.setCurrentSpeed(speedDegree);
        }
        if (meter.isShown()) {
            meter.invalidate();
        }
        meter.setElapsedTime(Math.round(elapsedTime));
        String formatSpeed = DialogUtils.formatSpeed(value, unitIndex);
        meter.setAvgSpeedKbitPerSec(value);
        meter.setTitle(formatSpeed);
        // The cast applies after the multiply, so 3.9 MB is stored as 3,900,000 bytes.
        meter.setProcessedDataSizeInByte((long) (downloadedMB * 1000000));

        // Points are added only from the first sample's time on, so time never runs backwards
        // within a phase.
        if (elapsedTime >= firstTime && elapsedTime >= 0) {
            try {
                float speed = DialogUtils.convertSpeed(value, unitIndex);
                // Locale.US keeps a dot as the decimal separator so that Float.valueOf can parse
                // the text; 3.14159 s becomes 3.14.
                double roundedTime = Float.valueOf(String.format(Locale.US, "%.2f", elapsedTime));
                com.jjoe64.graphview.GraphView.GraphViewData point = new com.jjoe64.graphview.GraphView.GraphViewData(roundedTime, speed);
                if (this.currentTestType == TestType.INTERNET_DOWN) {
                    // Scrolling to the end is off, and maxPoints caps how many points the series
                    // keeps.
                    seriesInternetDown.appendData(point, false, maxPoints);
                } else if (this.currentTestType == TestType.INTERNET_UP
                        || this.currentTestType == TestType.WIFI) {
                    // INTERNET matches no branch, so samples taken while that type is set add no
                    // point.
                    if (this.currentTestType == TestType.INTERNET_UP) {
                        seriesInternetUp.appendData(point, false, maxPoints);
                    } else {
                        seriesWifi.appendData(point, false, maxPoints);
                    }
                }
                wifiGraphView.setTitle(String.format(Locale.US, "%s", formatSpeed));
            } catch (final IllegalArgumentException e) {
                if (!this.activity.isFinishing()) {
                    Toast.makeText(this.activity, String.format(Locale.US, "Unknown error: %s", e.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Each chart is redrawn only when shown; internetGraphView must already be set through
        // setInternetChart.
        if (this.wifiGraphView.isShown()) {
            wifiGraphView.redrawAll();
        }
        if (this.internetGraphView.isShown()) {
            internetGraphView.redrawAll();
        }
        // Stepping to newProgress - 1 first means the last call always changes the value, even
        // when a sample repeats the current percentage.
        netProgressBar.setProgress(newProgress - 1);
        netProgressBar.setProgress(newProgress);
        netProgressBar.setText(String.format(Locale.US, "%d %%", newProgress));
        // WiFi and upload share liveSpeed, download uses liveDownload, and INTERNET updates
        // neither.
        if (currentTestType == TestType.WIFI) {
            liveSpeed.setText(formatSpeed);
        } else if (currentTestType == TestType.INTERNET_UP) {
            liveSpeed.setText(formatSpeed);
        } else if (currentTestType == TestType.INTERNET_DOWN) {
            liveDownload.setText(formatSpeed);
        }
    }

    /**
     * Locks both switches, clears the result labels of the test about to run, and opens a
     * non-cancelable dialog that stays up until the first progress sample or the end of the test.
     */
    void startUi() {
        wifiSwitch.setEnabled(false);
        internetSwitch.setEnabled(false);

        GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
        final String start_wifi_test = this.activity.getString(R.string.start_wifi_test);
        final String start_internet_test = this.activity.getString(R.string.start_internet_test);
        if (currentTestType == TestType.WIFI) {
            wifiHeader.setText(start_wifi_test);
            wifiSwitch.setTextColor(activity.getResources().getColor(R.color.black));
            internetSwitch.setTextColor(defaultTextColor);
            wifiResult.setText("");
            wifiResult.setTextColor(Color.rgb(51, 153, 255));
            wifiPing.setText("");
            wifiServer.setText("");
            seriesStyle.color = Color.rgb(51, 153, 255);
            seriesStyle.thickness = activity.getResources().getInteger(R.integer.series_thickness);
        } else {
            internetRunning = true;
            internetHeader.setText(start_internet_test);
            internetSwitch.setTextColor(activity.getResources().getColor(R.color.black));
            wifiSwitch.setTextColor(defaultTextColor);
            inetUpload.setText("");
            inetUpload.setTextColor(Color.rgb(200, 50, 0));
            inetDownload.setText("");
            inetDownload.setTextColor(Color.rgb(90, 250, 0));
            // theme must be set through setTheme before an internet run, since it is read here;
            // light themes get a darker green for download.
            if (!theme.contains("dark")) {
                inetDownload.setTextColor(ContextCompat.getColor(activity, R.color.darkGreen));
            }
            inetPing.setText("");
            inetServer.setText("");
            seriesStyle.color = Color.rgb(200, 50, 0);
            seriesStyle.thickness = activity.getResources().getInteger(R.integer.series_thickness);
        }

        progressDialog = DialogUtils.createProgressDialog(activity, theme);
        progressDialog.setMessage(activity.getString(R.string.test_starting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        netProgressBar.setProgress(0);
        netProgressBar.setText(String.format(Locale.US, "%d %%", 0));
        netProgressBar.invalidate();
    }

    /**
     * Buffers the upload record from the meter after the last upload sample; finishInternetTest
     * fills in the status and target.
     */
    void recordUpload() {
        String error = "";
        NetworkInfo2 item = buildResult(true,
                seriesInternetUp,
                error,
                meter,
                this.currentTestType,
                this.unitIndex,
                this.netInfo);
        networkInfos.add(item);
    }

    /**
     * Saves one WiFi record at once, with the gateway as its target, and shows the results. On an
     * error, or when only WiFi was chosen, the run ends here. After a clean WiFi run with both
     * tests chosen, it starts the internet test instead, and that test's listener sets up the UI
     * again.
     */
    void finishWifiTest(final WifiSpeedTestResult results, String msg) {
        finishTest();
        String error = msg;
        // Built as an upload record, so the WiFi series goes into the avg graph list.
        NetworkInfo2 res = buildResult(true,
                seriesWifi,
                error,
                meter,
                this.currentTestType,
                this.unitIndex,
                this.netInfo);
        res.setTarget(netInfo.getGatewayAddress());
        res.setTimestampInMs(String.format("%s", Calendar.getInstance().getTimeInMillis()));

        SpeedTestTask.insertResult(res, this.activity);

        wifiHeader.setText(String.format(Locale.US, "WiFi"));
        String uploadStr = this.activity.getString(R.string.upload_speed_label);
        String pingStr = this.activity.getString(R.string.ping);
        String serverStr = this.activity.getString(R.string.server);
        wifiResult.setText(String.format(Locale.US, "%s: %s", uploadStr, meter.getTitle()));
        wifiPing.setText(String.format(Locale.US, "%s: %s ms", pingStr, meter.getLatency()));
        wifiServer.setText(String.format(Locale.US, "%s: %s", serverStr, res.getTarget()));
        // Any error message stops the chain, so a failed WiFi run never starts the internet test.
        if (currentTestType == TestType.WIFI && selectedTestType == TestType.WIFI_AND_INTERNET
                && (error == null || error.isEmpty())) {
            startInternetTest();
        } else {
            this.showToast(error, Toast.LENGTH_SHORT);
            dismissDialog();
            DialogUtils.resetToggle(this.activity, this.toggleButton, this.theme);
        }


    }

    /** Starts the SDK's internet test, the one after a WiFi test or the only one. */
    public void startInternetTest() {
        SpeedTestOptions options = DialogUtils.buildOptions();
        if (selectedServer == null) {
            BradaniaSDK.SpeedTest.startTest(this.activity, options);
        } else {
            BradaniaSDK.SpeedTest.startTest(this.activity, selectedServer, options);
        }
    }

    public void setServer(Server server) {
        this.selectedServer = server;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setInternetChart(LineGraphView chart) {
        this.internetGraphView = chart;
    }

    public void setMaxSpeed(int value) {
        maxSpeed = DialogUtils.normalize(value, 50);
    }

    /**
     * Must run before any progress sample, since updateProgress appends to these series; each
     * series gets its localized legend title.
     */
    public void initSeries(GraphViewSeries wifiSeries,
                           GraphViewSeries internetUpSeries,
                           GraphViewSeries internetDownSeries) {
        this.seriesWifi = wifiSeries;
        this.seriesWifi.setTitle(activity.getString(R.string.wifi));
        this.seriesInternetUp = internetUpSeries;
        this.seriesInternetUp.setTitle(activity.getString(R.string.upload));
        this.seriesInternetDown = internetDownSeries;
        this.seriesInternetDown.setTitle(activity.getString(R.string.download));
    }

    public void setUnitIndex(int unitIndex) {
        this.unitIndex = unitIndex;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    /**
     * Called by the listeners at the start of each phase; it picks the series and label that
     * updateProgress uses.
     */
    void setCurrentType(TestType testType) {
        this.currentTestType = testType;
    }

    public void setSelectedType(TestType selectedType) {
        this.selectedTestType = selectedType;
    }
}
