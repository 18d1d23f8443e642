/*
 * Runs one network throughput test on a worker thread and turns its samples into live screen
 * updates and a stored result row. runTest builds a SpeedTestClient from the fields set by the
 * constructor and setters. Each sample the client reports goes through publishProgress to
 * updateProgress on the UI thread, which refreshes the speed texts, the gauge, the progress bar
 * and two graph series. After the client returns, and only if something was measured, runTest
 * fills a NetworkInfo2 record, inserts it through the content provider and keeps its id in
 * lastRecordId. onPostExecute then hands the result string to onTestFinished, which may offer
 * delete or comment dialogs for that id, may show a UDP summary, and restores the controls, so
 * every setter and both graph series must be in place before execute.
 */
package app.speedtest;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import model.NetworkInfo2;
import utils.DialogUtils;
import app.wifi.WifiInfoProvider;
import speedtest.SpeedTestClient;

import com.quasarel.android.localwifispeedtesterpro.MainFragmentActivity;
import com.quasarel.android.localwifispeedtesterpro.R;
import com.quasarel.android.localwifispeedtesterpro.gui.SpeedMeter;
import com.quasarel.android.localwifispeedtesterpro.gui.TextProgressBar;
import com.quasarel.android.localwifispeedtesterpro.providers.WSTContentProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Uses the raw AsyncTask types: the parameters, progress values and result are cast back to
 * String[], Long[] and String in doInBackground, onProgressUpdate and onPostExecute.
 */
public class SpeedTestTask extends AsyncTask {

    //region Variables
    private int blockSize;
    /**
     * Starts as the configured byte count, is replaced by the configured count carried in every
     * progress sample, and may be rounded up to a multiple of blockSize by showResultDialog.
     */
    private long dataSize;
    /**
     * Passed to every DialogUtils speed formatter and stored in the record as the data rate unit,
     * so graph values and the saved unit agree.
     */
    private int unitIndex;
    private boolean smbMode = false;
    private Context context;
    private ToggleButton startToggle;
    private TextProgressBar progressBar;
    private boolean useBits = false;
    private RadioButton averageRadio;
    private SpeedMeter speedMeter;
    private int graphInterval;
    /**
     * Set to true when runTest starts; isRunning reports it.
     */
    private boolean running = false;
    private RadioButton uploadRadio;
    private RadioButton downloadRadio;
    /**
     * Filled only after a run that measured time or data, then inserted as one provider row.
     */
    private NetworkInfo2 resultRecord = new NetworkInfo2();
    private DialogUtils.ResultListener resultListener;
    private WifiInfoProvider wifiInfo;
    private boolean checkConnection;
    /**
     * Length in seconds of the window over which instantSpeed is averaged; updateProgress compares
     * it with windowSeconds.
     */
    private int sampleWindow;
    private String serverHost = "192.168.0.2";
    private int serverPort = 4444;
    private RadioButton tcpRadio;
    /**
     * Nanosecond start of the current instant-speed window; 0 means the window has not been opened
     * yet.
     */
    private long lastSampleTime = 0;
    private float instantSpeed = 0.0f;
    /**
     * The speed actually shown on the gauge and in the text fields: the average or the instant
     * value depending on the average radio.
     */
    private float shownSpeed = 0.0f;
    private String ftpUsername = "";
    private String ftpPassword = "";
    private String ftpDirectory = "";
    private boolean promptComment;
    private int udpRate;
    private TextView uploadSpeedText;
    private TextView downloadSpeedText;
    private boolean udpMode;
    private String iperfBinary;
    private boolean isIperf;
    private boolean ftpMode = false;
    /**
     * The next four fields hold the latest sample: bytes moved so far, then start and current time
     * in nanoseconds.
     */
    private long transferredBytes;
    private long startTimeNs;
    private long endTimeNs;
    private long lastTransferredBytes;
    private String iperf3Binary;
    private String theme;
    private FragmentActivity activity;
    private boolean showDetailDialog = true;
    private com.jjoe64.graphview.LineGraphView graphView;
    private boolean promptOnFinish = true;
    /**
     * Id of the row inserted by the last measured run, used by the delete and comment dialogs;
     * stays 0 until a row is inserted.
     */
    private int lastRecordId = 0;
    /**
     * Elapsed seconds of the last point appended to the graphs; 0 means no point yet.
     */
    private float lastGraphTime = 0;
    private boolean smb2 = false;
    private int threadCount = 1;
    /**
     * Despite its name this series carries the average speed: setUploadGraph titles it with the
     * average legend and updateProgress appends arv to it.
     */
    private com.jjoe64.graphview.GraphViewSeries uploadGraph;
    /**
     * Seconds; when greater than 0 the progress bar follows elapsed time instead of transferred
     * bytes.
     */
    private int timeLimit = 0;
    /**
     * Carries the current (instant) speed: its legend is the current one and updateProgress
     * appends crv to it.
     */
    private com.jjoe64.graphview.GraphViewSeries downloadGraph;
    private SpeedTestClient testRunner;
    private boolean useIperf3;
    private TabHost tabHost;
    private String smbUser = "";
    private String smbPassword = "";
    private String smbDomain = "";
    //endregion

    public SpeedTestTask(boolean useBits, TextProgressBar progressBar, TextView uploadText, TextView uploadRttText,
                         TextView downloadRttText, TextView downloadText, ToggleButton startToggle, Context context,
                         RadioButton avgRadioBtn, SpeedMeter speedMeter, RadioButton uploadRadio,
                         RadioButton downloadRadio, WifiInfoProvider wifiInfoProvider, boolean checkConnection,
                         int sampleWindow, boolean promptComment, DialogUtils.ResultListener resultListener,
                         RadioButton tcpRadio, TextView uploadSpeedText, TextView downloadSpeedText,
                         boolean udpMode, boolean isIperf, String iperfBinary, String theme,
                         FragmentActivity activity, String iperf3Binary, boolean useIperf3, TabHost tabHost) {
        // Stores the widgets and options given here; everything else, including block size, data
        // size, unit and graphs, comes from the setters.
        this.useBits = useBits;
        this.progressBar = progressBar;
        this.startToggle = startToggle;
        this.context = context;
        this.averageRadio = avgRadioBtn;
        this.speedMeter = speedMeter;
        this.uploadRadio = uploadRadio;
        this.downloadRadio = downloadRadio;
        this.wifiInfo = wifiInfoProvider;
        this.checkConnection = checkConnection;
        this.sampleWindow = sampleWindow;
        this.promptComment = promptComment;
        this.resultListener = resultListener;
        this.tcpRadio = tcpRadio;
        this.uploadSpeedText = uploadSpeedText;
        this.downloadSpeedText = downloadSpeedText;
        this.udpMode = udpMode;
        this.isIperf = isIperf;
        this.iperfBinary = iperfBinary;
        this.iperf3Binary = iperf3Binary;
        this.theme = theme;
        this.activity = activity;
        this.useIperf3 = useIperf3;
        this.tabHost = tabHost;
        threadCount = 1;
    }

    /**
     * Static accessor used by the anonymous dialog listeners to reach the task's context.
     */
    static Context getContext(SpeedTestTask speedTestTask) {
        return speedTestTask.context;
    }

    /**
     * Lets the delete dialog's No listener chain into the comment dialog for the same row id.
     */
    static void openCommentDialog(SpeedTestTask speedTestTask, int lastId) {
        speedTestTask.showCommentDialog(lastId);
    }

    /**
     * Builds a "x:y;" pair for each point in order, with y converted by DialogUtils.toDataRate for
     * the given unit; a series with two points gives two pairs and an empty series gives an empty
     * string.
     */
    public static String formatGraphData(com.jjoe64.graphview.GraphViewSeries graph, int dataRateUnit) {
        String pairs = "";
        for (int i = 0; i < graph.getValues().length; i++) {
            pairs += String.format("%s:%s;", graph.getValues()[i].getX(), DialogUtils.toDataRate(graph.getValues()[i].getY(), dataRateUnit));
        }
        return pairs;
    }

    private void showCommentDialog(final int lastId) {
        // The context must be an Activity; a finishing one gets no dialog so nothing is attached
        // to a window that is going away.
        if (((Activity) context).isFinishing()) {
            return;
        }

        final EditText commentInput = new EditText(context);
        commentInput.setHint("any comment, for example: from living room, 10 m. far from router");

        DialogUtils.createDialogBuilder(context, theme).setTitle(context.getString(R.string.dialog_title_add_a_comment))
                .setView(commentInput)
                .setPositiveButton(context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Editable value = commentInput.getText();
                        // A blank comment leaves the row untouched and shows no toast.
                        if (!value.toString().isEmpty()) {
                            ContentValues updateValues = new ContentValues();
                            updateValues.put("_comment", value.toString());
                            // Updates only the row whose _id matches, for example the selection
                            // "_id==42" for lastId 42.
                            getContext(SpeedTestTask.this)
                                    .getContentResolver()
                                    .update(WSTContentProvider.contentUri, updateValues, String.format("%s==%s", "_id", lastId), null);
                            Toast.makeText(getContext(SpeedTestTask.this), String.format("Comment added"), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing
                    }
                }).show();
    }

    private void showDeleteDialog(final int lastId) {
        if (((Activity) context).isFinishing()) {
            return;
        }

        // Yes deletes the row just saved; No keeps it and opens the comment dialog for the same
        // id.
        DialogUtils.createDialogBuilder(context, theme).setTitle(context.getString(R.string.dialog_title_delete_the_last_entry))
                .setNegativeButton(context.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCommentDialog(SpeedTestTask.this, lastId);
                    }
                })
                .setPositiveButton(context.getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getContext(SpeedTestTask.this)
                                .getContentResolver()
                                .delete(WSTContentProvider.contentUri, String.format("%s==%s", "_id", lastId), null);
                    }
                }).show();
    }

    private void showResultDialog() {
        if (((Activity) this.context).isFinishing()) {
            return;
        }

        // The UDP received byte count arrives as text; if it cannot be parsed it stays 0, which
        // selects the plain total-only message below.
        long udpReceviedData = 0;
        try {
            udpReceviedData = Long.valueOf(speedMeter.getUdpReceviedDataString());
        } catch (Exception exception) {
            //do nothing
        }

        long totalData = speedMeter.getProcessedDataSizeInByte();
        String message = this.context.getString(R.string.dialog_message_result) + "\n";

        // Upload compares bytes sent (totalData) with bytes the other side received; the third
        // pair of values is their difference.
        if (udpReceviedData > 0) {
            if (uploadRadio.isChecked()) {
                message += this.context.getString(R.string.dialog_message_result_udp_upload,
                        totalData,
                        DialogUtils.roundTo(totalData, 1),
                        udpReceviedData,
                        DialogUtils.roundTo(udpReceviedData, 1),
                        totalData - udpReceviedData,
                        DialogUtils.roundTo(totalData - udpReceviedData, 1));
            } else {
                // For download, the expected size is dataSize rounded up to whole blocks: with
                // dataSize 1000 and blockSize 300, 1000/300*300 is 900, so dataSize becomes
                // (3+1)*300 = 1200 and lost data is 1200 minus received. blockSize must be nonzero
                // here.
                if (dataSize / blockSize * blockSize != dataSize) {
                    dataSize = (dataSize / blockSize + 1) * blockSize;
                }
                message += this.context.getString(R.string.dialog_message_result_udp_download,
                        dataSize,
                        DialogUtils.roundTo(dataSize, 1),
                        udpReceviedData,
                        DialogUtils.roundTo(udpReceviedData, 1),
                        dataSize - udpReceviedData,
                        DialogUtils.roundTo(dataSize - udpReceviedData, 1));
            }
        } else {
            message += this.context.getString(R.string.dialog_message_result_download_upload_only,
                    totalData,
                    DialogUtils.roundTo(totalData, 1));
        }

        DialogUtils.createDialogBuilder(context, theme).setTitle(context.getString(R.string.dialog_title_result))
                .setMessage(String.format(message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Maps every record field to its provider column and adds the current local time as
     * _timestamp.
     */
    public static Integer insertResult(NetworkInfo2 resultRecord, Activity context) {
        ContentValues values = new ContentValues();
        values.put("_ssid", resultRecord.getSsid());
        values.put("_latency", resultRecord.getLatency());
        values.put("_speed", resultRecord.getSpeed());
        values.put("_transfer", resultRecord.getTransfer());
        values.put("_configured_data_size", resultRecord.getConfiguredDataSize());
        values.put("_block_size", resultRecord.getBlockSize());
        values.put("_target", resultRecord.getTarget());
        values.put("_mode", resultRecord.getMode());
        values.put("_status", resultRecord.getStatus());
        values.put("_run_time", resultRecord.getRunTime());
        values.put("_link_speed", resultRecord.getLinkSpeed());
        values.put("_link_RSSI", resultRecord.getLinkRssi());
        values.put("_sent_data_size", resultRecord.getSentDataSize());
        values.put("_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        values.put("_avg_graph_list_items", resultRecord.getAvgGraphListItems());
        values.put("_current_graph_list_items", resultRecord.getCurrentGraphListItems());
        values.put("_wifi_channel", resultRecord.getWifiChannel());
        values.put("_wifi_frequency", resultRecord.getWifiFrequency());
        values.put("_wifi_overlapping_channels_count", resultRecord.getWifiOverlappingChannelsCount());
        values.put("_bssid", resultRecord.getBssid());
        values.put("_data_rate_unit", resultRecord.getDataRateUnit());
        values.put("timestamp_in_ms", resultRecord.getTimestampInMs());

        // The insert result's string form is parsed as the new row id, so the provider must return
        // a value whose text is a plain integer.
        return Integer.valueOf(context.getContentResolver().insert(WSTContentProvider.contentUri, values).toString());
    }

    //region setters
    private void setRunning(boolean running) {
        this.running = running;
    }

    public void setPromptOnFinish(boolean promptOnFinish) {
        this.promptOnFinish = promptOnFinish;
    }

    /**
     * Besides storing the series, gives it the average legend title; activity must already be set.
     */
    public void setUploadGraph(com.jjoe64.graphview.GraphViewSeries uploadGraph) {
        this.uploadGraph = uploadGraph;
        uploadGraph.setTitle(activity.getString(R.string.legend_avg));
    }

    /**
     * Gives this series the current-speed legend title; activity must already be set.
     */
    public void setDownloadGraph(com.jjoe64.graphview.GraphViewSeries downloadGraph) {
        this.downloadGraph = downloadGraph;
        downloadGraph.setTitle(activity.getString(R.string.legend_current));
    }

    public void setShowDetailDialog(boolean showDetailDialog) {
        this.showDetailDialog = showDetailDialog;
    }

    public void setSmbMode(boolean smbMode) {
        this.smbMode = smbMode;
    }

    public void setSmbDomain(String smbDomain) {
        this.smbDomain = smbDomain;
    }

    public void setSmbPassword(String smbPassword) {
        this.smbPassword = smbPassword;
    }

    public void setSmbUser(String smbUser) {
        this.smbUser = smbUser;
    }

    public void setServer(String host, int port) {
        this.serverHost = host;
        this.serverPort = port;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setUdpRate(int udpRate) {
        this.udpRate = udpRate;
    }
    //endregion

    public void pauseTest() {
        if (testRunner != null) {
            testRunner.waitForFinish();
        }
    }

    /**
     * Stops the client if one exists, then restores the controls; resetUi acts only when called on
     * the main thread.
     */
    public void stopTest() {
        if (testRunner != null) {
            testRunner.stop();
        }
        resetUi();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on the worker thread; runTest blocks there until the whole test is over.
        return this.runTest((String[]) objects);
    }

    protected String runTest(String... strings) {
        // True unless the upload radio is checked, and passed to the client as its source flag.
        boolean source = !uploadRadio.isChecked();

        (testRunner = new SpeedTestClient(serverHost, serverPort, blockSize, dataSize, speedMeter, new SpeedTestClient.SampleListener() {
            @Override
            public void onSample(long transferredBytes, long configuredDataBytes, long startTime, long nowTime) {
                // The listener is called from the client's side; publishProgress carries
                // transferred bytes, configured bytes, start time and current time in nanoseconds
                // to updateProgress on the UI thread.
                SpeedTestTask.this.publishProgress(new Long[]{transferredBytes, configuredDataBytes, startTime, nowTime});
            }
        }, source, udpMode, iperfBinary, isIperf, iperf3Binary, useIperf3, activity.getCacheDir().getAbsolutePath())).setSmbMode(smbMode);
        testRunner.setSmbUser(smbUser);
        testRunner.setSmbPassword(smbPassword);
        testRunner.setSmbDomain(smbDomain);
        testRunner.setFtpMode(ftpMode);
        testRunner.setFtpDirectory(ftpDirectory);
        testRunner.setFtpPassword(ftpPassword);
        testRunner.setFtpUser(ftpUsername);
        testRunner.setUdpRate(udpRate);
        testRunner.setSmb2(smb2);
        testRunner.setParallelStreams(threadCount);
        // The meter is reset before the blocking call so the elapsed time and byte totals read
        // afterwards belong to this run only.
        setRunning(true);
        speedMeter.reset();
        // Blocks until the client finishes; its string becomes the task result handed to
        // onTestFinished.
        String returnValue = testRunner.runTest();

        // Nothing is saved when the meter saw neither time nor data, and lastRecordId keeps its
        // previous value.
        if (speedMeter.getElapsedTime() > 0 || speedMeter.getProcessedDataSizeInByte() > 0) {
            resultRecord.setConfiguredDataSize(String.valueOf((long) DialogUtils.roundTo(dataSize, 2)));
            resultRecord.setBlockSize(String.valueOf(blockSize));
            resultRecord.setLatency(speedMeter.getLatency());

            // Mode precedence is SMB, then FTP, then UDP, then iPerf, then TCP; SMB uses the
            // client's connection info as target, FTP only the host, the rest host:port.
            if (smbMode) {
                resultRecord.setMode("SMB");
                resultRecord.setTarget(String.format("%s", testRunner.getConnectionInfo()));
            } else if (ftpMode) {
                resultRecord.setMode("FTP");
                resultRecord.setTarget(String.format("%s", serverHost));
            } else {
                if (udpMode) {
                    resultRecord.setMode("UDP");
                    resultRecord.setTarget(String.format("%s:%s", serverHost, serverPort));
                } else if (isIperf) {

                    if (useIperf3) {
                        resultRecord.setMode("iPerf3");
                    } else {
                        resultRecord.setMode("iPerf");
                    }
                    resultRecord.setTarget(String.format("%s:%s", serverHost, serverPort));
                } else {
                    resultRecord.setMode("TCP");
                    resultRecord.setTarget(String.format("%s:%s", serverHost, serverPort));
                }
            }

            resultRecord.setSsid(wifiInfo.getSsid());
            resultRecord.setBssid(wifiInfo.getBssid());
            resultRecord.setSpeed(String.valueOf(speedMeter.getAvgSpeed()));
            resultRecord.setRunTime(String.valueOf(speedMeter.getElapsedTime()));

            if (uploadRadio.isChecked()) {
                resultRecord.setTransfer("Up");
            } else {
                resultRecord.setTransfer("Down");
            }
            resultRecord.setStatus(speedMeter.getStatusTitle());
            resultRecord.setLinkSpeed(String.valueOf(wifiInfo.getLinkSpeed()));
            resultRecord.setLinkRssi(String.valueOf(wifiInfo.getRssi()));
            resultRecord.setSentDataSize(String.valueOf((long) DialogUtils.roundTo(speedMeter.getProcessedDataSizeInByte(), 2)));
            // The average series goes to the avg column and the current series to the current
            // column, both in unitIndex.
            resultRecord.setAvgGraphListItems(SpeedTestTask.formatGraphData(uploadGraph, unitIndex));
            resultRecord.setCurrentGraphListItems(SpeedTestTask.formatGraphData(downloadGraph, unitIndex));

            int connectionFrequency = wifiInfo.getConnectionFrequency();
            resultRecord.setWifiFrequency(String.valueOf(connectionFrequency));
            // The channel is derived from the connection frequency by a fresh WifiAccessPoint
            // helper.
            resultRecord.setWifiChannel(String.valueOf(new WifiInfoProvider.WifiAccessPoint().getChannelIndex(connectionFrequency)));

            // The scanned access point count is reduced by one, so a scan of 5 stores 4, while an
            // empty scan stays 0 rather than becoming -1.
            int overlappingChannelsCount = wifiInfo.scanAccessPoints(true).getAccessPoints().size();
            if (overlappingChannelsCount != 0) {
                overlappingChannelsCount--;
            }
            resultRecord.setWifiOverlappingChannelsCount(String.valueOf(overlappingChannelsCount));
            // unitIndex is stored as the data rate unit. It is the same value passed to
            // formatGraphData above.
            resultRecord.setDataRateUnit(String.valueOf(unitIndex));
            resultRecord.setTimestampInMs(String.format("%s", Calendar.getInstance().getTimeInMillis()));
            // Runs on the worker thread; the returned id is what the finish dialogs later update
            // or delete.
            lastRecordId = insertResult(resultRecord, activity);
        }

        return returnValue;
    }

    public void resetUi() {
        // Called from any other thread this does nothing; graphView must have been set before this
        // runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DialogUtils.resetToggle(activity, startToggle, theme);
            downloadRadio.setEnabled(true);
            uploadRadio.setEnabled(true);
            tcpRadio.setEnabled(true);
            graphView.redrawAll();
            MainFragmentActivity.refreshTabs(activity, tabHost, true, true, theme);
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Runs on the UI thread after runTest; with promptOnFinish off the delete dialog is shown
     * first, and its No button leads to the comment dialog.
     */
    protected void onTestFinished(String result) {
        if (!promptOnFinish) {
            showDeleteDialog(lastRecordId);
        }

        // Only the exact text "Test finished" is replaced by the localized string; with
        // promptOnFinish and promptComment both on it also opens the comment dialog.
        if (result != null && result.equals("Test finished")) {
            result = context.getString(R.string.test_finished);
            if (promptOnFinish && promptComment) {
                showCommentDialog(lastRecordId);
            }
        }

        // A finishing activity gets no summary, toast, reset or listener call.
        if (activity.isFinishing()) {
            return;
        }
        // The UDP summary dialog appears only when UDP mode and showDetailDialog are both on.
        if (udpMode && showDetailDialog) {
            showResultDialog();
        }

        Toast.makeText(context, String.format(result), Toast.LENGTH_SHORT).show();
        resetUi();
        // The listener receives the localized text when the test finished normally, otherwise the
        // client's own result.
        resultListener.onResult(result);
    }

    protected void updateProgress(Long... values) {
        super.onProgressUpdate(values);
        transferredBytes = values[0];
        dataSize = values[1];
        startTimeNs = values[2];
        endTimeNs = values[3];
        // Converts nanoseconds to seconds: start 1,000,000,000 and now 3,500,000,000 give 2.5 s.
        float elapsedTime = (endTimeNs - startTimeNs) / 1000000000.0f;

        // The first sample sets lastGraphTime so its point passes the time check below.
        if (lastGraphTime == 0) {
            lastGraphTime = elapsedTime;
        }
        // The first sample opens the instant-speed window at the test start with 0 bytes counted.
        if (lastSampleTime == 0) {
            lastSampleTime = startTimeNs;
            lastTransferredBytes = 0;
        }

        float averageSpeed = DialogUtils.roundTo(transferredBytes, 2) / elapsedTime;
        float windowSeconds = (endTimeNs - lastSampleTime) / 1000000000.0f;

        // instantSpeed is bytes since the window start divided by the window's length; windows
        // shorter than 0.1 s keep the previous value instead of dividing by a tiny interval.
        if (windowSeconds >= 0.1) {
            instantSpeed = DialogUtils.roundTo(transferredBytes - lastTransferredBytes, 2) / windowSeconds;
        }

        // Once the window spans sampleWindow seconds it restarts at this sample: with sampleWindow
        // 2 and samples every 0.5 s, the window closes at 2.0 s and later instant speeds count
        // from there.
        if (windowSeconds >= sampleWindow) {
            lastTransferredBytes = transferredBytes;
            lastSampleTime = endTimeNs;
        }

        // When every configured byte has moved, the average is shown and the average radio is
        // forced on.
        if (transferredBytes >= dataSize) {
            shownSpeed = averageSpeed;
            averageRadio.setChecked(true);
        } else if (averageRadio.isChecked()) {
            shownSpeed = averageSpeed;
        } else {
            shownSpeed = instantSpeed;
        }

        // For iPerf the instant value is overwritten after shownSpeed was chosen, so texts and the
        // current graph use the average from here on.
        if (isIperf) {
            instantSpeed = averageSpeed;
        }

        // data rates for textual displays
        String cr = DialogUtils.formatSpeed(instantSpeed, unitIndex);
        String ar = DialogUtils.formatSpeed(averageSpeed, unitIndex);
        String tr = DialogUtils.formatSpeed(shownSpeed, unitIndex);

        // Actual graph values
        float crv = DialogUtils.roundSpeed(instantSpeed, unitIndex);
        float arv = DialogUtils.roundSpeed(averageSpeed, unitIndex);

        speedMeter.setTitle(tr);

        if (uploadRadio.isChecked()) {
            uploadSpeedText.setText(tr);
        } else {
            downloadSpeedText.setText(tr);
        }

        // Gauge angle: with getDegree 270 and a router speed of 100 units, each unit is 2.7
        // degrees, so a speed of 40 gives 108; anything above 100 is pinned at 270.
        float degreesPerUnit = speedMeter.getDegree() / speedMeter.getRouterSpeedInCurrentDataRateUnit();
        float roundedSpeed = DialogUtils.roundSpeed(shownSpeed, unitIndex);
        float valueForDegree = degreesPerUnit * roundedSpeed;

        if (roundedSpeed > speedMeter.getRouterSpeedInCurrentDataRateUnit()) {
            speedMeter.setCurrentSpeed(speedMeter.getDegree());
        } else {
            speedMeter.setCurrentSpeed(valueForDegree);
        }

        // Redrawing is requested only while the gauge is visible.
        if (speedMeter.isShown()) {
            speedMeter.invalidate();
        }

        // speed meter stuff
        speedMeter.setElapsedTime(Math.round(elapsedTime));
        // Receives shownSpeed, the displayed value, which may be the instant speed rather than the
        // average.
        speedMeter.setAvgSpeedKbitPerSec(shownSpeed);
        speedMeter.setProcessedDataSizeInByte(transferredBytes);

        int progress;
        // Time mode: timeLimit 10 and 2.5 s give 25. Byte mode: 300 of 1200 bytes give 25.
        if (timeLimit > 0) {
            progress = Math.round(elapsedTime / timeLimit * 100);
        } else {
            progress = (int) ((float) transferredBytes / (float) dataSize * 100f);
        }

        // progress is shown as at least 1
        if (progress == 0) {
            // Raising 0 to 1 keeps the progress - 1 call below from going negative.
            progress = 1;
        }

        // Setting progress - 1 first means the bar always receives a changed value, even when
        // progress itself has not moved since the last sample.
        progressBar.setProgress(progress - 1);
        progressBar.setProgress(progress);

        // Transferred data stuff
        if (timeLimit > 0) {
            progressBar.setText(String.format(Locale.US, "%s %s/%s seconds", DialogUtils.formatDataSize(transferredBytes, 1), Math.round(elapsedTime), timeLimit));
        } else if (useBits) {
            progressBar.setText(String.format(Locale.US, "%.02f/%s in %s s", DialogUtils.roundTo(transferredBytes, 1), DialogUtils.formatDataSize(dataSize, 1), Math.round(elapsedTime)));
        } else {
            progressBar.setText(String.format(Locale.US, "%.0f/%s in %s s", DialogUtils.roundTo(transferredBytes, 3), DialogUtils.formatDataSize(dataSize, 3), Math.round(elapsedTime)));
        }

        // Accepting graph values
        if (elapsedTime >= lastGraphTime && elapsedTime >= 0) {
            try {
                // arv goes to the average series and crv to the current series, each with
                // graphInterval as the third argument.
                uploadGraph.appendData(new com.jjoe64.graphview.GraphView.GraphViewData(Float.valueOf(String.format(Locale.US, "%.2f", elapsedTime)), arv), false, graphInterval);
                downloadGraph.appendData(new com.jjoe64.graphview.GraphView.GraphViewData(Float.valueOf(String.format(Locale.US, "%.2f", elapsedTime)), crv), false, graphInterval);
                lastGraphTime = elapsedTime;
            } catch (IllegalArgumentException ex) {
                if (!activity.isFinishing()) {
                    Toast.makeText(context, String.format(Locale.US, "Unknown error: %s", ex.getMessage()), Toast.LENGTH_SHORT).show();
                }
                stopTest();
            }
        } else {
            Log.e("WST", String.format(Locale.US, "Graph: skipped value as it went back to the past; %s < %s", elapsedTime, lastGraphTime));
        }

        // The graph title carries both the current and the average speed text.
        graphView.setTitle(String.format(Locale.US, "C: %s, A: %s", cr, ar));

        if (graphView.isShown()) {
            graphView.redrawAll();
        }
    }

    public void setSmb2(boolean smb2) {
        this.smb2 = smb2;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread with the string returned by runTest.
        this.onTestFinished((String) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The cast holds because publishProgress was called with a Long[], which arrives here as
        // the same array.
        this.updateProgress((Long[]) values);
    }

    public void setFtpMode(boolean ftpMode) {
        this.ftpMode = ftpMode;
    }

    public void setFtpUsername(String ftpUsername) {
        this.ftpUsername = ftpUsername;
    }

    public void setFtpDirectory(String ftpDirectory) {
        this.ftpDirectory = ftpDirectory;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    public void setGraphInterval(int graphInterval) {
        // The requested value is passed through DialogUtils.clampValue with 200 before it is
        // stored.
        this.graphInterval = DialogUtils.clampValue(graphInterval, 200);
    }

    public void setGraphView(com.jjoe64.graphview.LineGraphView graphView) {
        this.graphView = graphView;
    }

    public void setThreadCount(int threadCount) {
        // Sent to the client as its parallel stream count when runTest builds it.
        this.threadCount = threadCount;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setUnitIndex(int unitIndex) {
        this.unitIndex = unitIndex;
    }

    public void setTimeLimit(int timeLimit) {
        // Any value above 0 switches the progress bar and its text from bytes to elapsed time.
        this.timeLimit = timeLimit;
    }

    public void setSampleWindow(int sampleWindow) {
        // Replaces the window length given to the constructor; read again on every sample.
        this.sampleWindow = sampleWindow;
    }
}
