package com.quasarel.android.localwifispeedtesterpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.bradania.android.sdk.BradaniaSDK;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.android.localwifispeedtesterpro.fragments.GraphActivityForResult;
import com.quasarel.android.localwifispeedtesterpro.fragments.NetworkInfoActivity;
import com.quasarel.android.localwifispeedtesterpro.gui.SpeedMeter;
import com.quasarel.android.localwifispeedtesterpro.gui.TextProgressBar;
import com.quasarel.android.localwifispeedtesterpro.providers.WSTContentProvider;
import com.quasarel.android.localwifispeedtesterpro.settings.Info;
import com.quasarel.android.localwifispeedtesterpro.settings.Preferences;

import app.speedtest.ServerDiscoveryTask;
import app.speedtest.SpeedTestTask;
import app.speedtest.SpeedTestTask2;
import app.speedtest2.InternetTestListener;
import app.speedtest2.SpeedTestController;
import app.speedtest2.TestType;
import app.speedtest2.WifiTestListener;
import app.speedtest3.AppRater;
import app.speedtest3.WifiPollTask;
import app.wifi.WifiInfoProvider;
import model.NetworkInfo2;
import utils.DialogUtils;
import wifi.storage.WifiDatabaseHelper;

/**
 * Launcher: the meter, progress bar and start toggle above four tabs (Wi-Fi/Internet test, LAN
 * test, saved results, Wi-Fi monitor), and a menu to the settings, about and network info screens.
 */
public class MainFragmentActivity extends FragmentActivity {

    SpeedMeter speedMeter;
    TextProgressBar progressBar;
    ToggleButton startToggle;
    TabHost tabHost;
    LineGraphView wifiGraph, internetGraph, lanGraph, monitorGraph;
    GraphViewSeries wifiSeries, internetUpSeries, internetDownSeries, uploadSeries, downloadSeries, rssiSeries;
    WifiInfoProvider wifiInfo;
    WifiPollTask pollTask;
    SharedPreferences prefs;
    String theme;
    int unitIndex;
    SpeedTestTask lanTask;
    SpeedTestController speedTestController;
    Switch wifiSwitch, internetSwitch;

    /** Window setup shared by the app's screens: they stay on while shown. */
    public static void configureActivity(Activity activity) {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void setupActivity(Activity activity) {
        configureActivity(activity);
    }

    /** Enables or locks the tabs (a running test locks them) and colours their labels for the theme. */
    public static void updateTabHost(FragmentActivity activity, TabHost tabHost, boolean enabled, boolean styled, String theme) {
        TabWidget tabs = tabHost.getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            tab.setEnabled(enabled);
            tab.setAlpha(enabled ? 1f : 0.4f);
            TextView title = tab.findViewById(android.R.id.title);
            if (styled && title != null) {
                title.setTextColor(activity.getResources().getColor(theme.contains("dark") ? R.color.default_foreground_color_dark : R.color.black));
            }
        }
    }

    public static void refreshTabs(FragmentActivity activity, TabHost tabHost, boolean enabled, boolean styled, String theme) {
        updateTabHost(activity, tabHost, enabled, styled, theme);
    }

    public static void setupTabs(FragmentActivity activity, TabHost tabHost, boolean enabled, boolean styled, String theme) {
        updateTabHost(activity, tabHost, enabled, styled, theme);
    }

    private LineGraphView addGraph(int containerId) {
        LineGraphView graph = new LineGraphView(this, "");
        graph.setShowLegend(true);
        graph.setLegendAlign(GraphView.LegendAlign.BOTTOM);
        ((ViewGroup) findViewById(containerId)).addView(graph, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return graph;
    }

    private GraphViewSeries addSeries(LineGraphView graph, int color) {
        GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle();
        style.color = color;
        style.thickness = getResources().getInteger(R.integer.series_thickness);
        // Each series starts empty with an empty legend title.
        GraphViewSeries series = new GraphViewSeries("", style, new GraphView.GraphViewData[0]);
        graph.addSeries(series);
        return series;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        configureActivity(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme = DialogUtils.getSelectedTheme(this);
        unitIndex = DialogUtils.parseDataRateUnit(prefs.getString("radioGroupPrefDataRateUnits", "Mbit/s"));
        // The Ethernet mode setting is passed in inverted.
        wifiInfo = new WifiInfoProvider(this, !prefs.getBoolean("checkboxPrefEthernetMode", false));

        speedMeter = findViewById(R.id.speedMeter);
        progressBar = findViewById(R.id.progressBar);
        startToggle = findViewById(R.id.startToggle);
        speedMeter.setPrefDataRateUnit(unitIndex);
        // The dial's full scale is the Wi-Fi link speed (Mbit/s), 100 Mbit/s when unknown.
        int linkSpeed = wifiInfo.getLinkSpeed();
        // The link speed is multiplied by 1000 before convertSpeed gets it with the unit index. 72
        // becomes 72000f, and unknown becomes 100000f.
        speedMeter.setRouterSpeed(DialogUtils.convertSpeed((linkSpeed > 0 ? linkSpeed : 100) * 1000f, unitIndex));

        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        // These three arrays are parallel by index. The tags are compared as strings below, so
        // renaming one breaks those checks.
        String[] tags = {"speed", "lan", "history", "monitor"};
        int[] titles = {R.string.tab_speed, R.string.tab_lan, R.string.tab_history, R.string.tab_monitor};
        int[] contents = {R.id.tab_speed, R.id.tab_lan, R.id.historyList, R.id.tab_monitor};
        for (int i = 0; i < tags.length; i++) {
            tabHost.addTab(tabHost.newTabSpec(tags[i]).setIndicator(getString(titles[i])).setContent(contents[i]));
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                // History is requeried every time its tab is selected.
                if (tag.equals("history")) {
                    loadHistory();
                }
            }
        });

        wifiGraph = addGraph(R.id.wifiGraph);
        internetGraph = addGraph(R.id.internetGraph);
        lanGraph = addGraph(R.id.lanGraph);
        monitorGraph = addGraph(R.id.monitorGraph);
        wifiSeries = addSeries(wifiGraph, Color.rgb(51, 153, 255));
        internetDownSeries = addSeries(internetGraph, Color.rgb(90, 160, 0));
        internetUpSeries = addSeries(internetGraph, Color.rgb(200, 50, 0));
        uploadSeries = addSeries(lanGraph, Color.rgb(51, 153, 255));
        downloadSeries = addSeries(lanGraph, Color.rgb(90, 160, 0));
        rssiSeries = addSeries(monitorGraph, Color.rgb(120, 60, 200));
        rssiSeries.setTitle("RSSI");

        wifiSwitch = findViewById(R.id.wifiSwitch);
        internetSwitch = findViewById(R.id.internetSwitch);
        speedTestController = new SpeedTestController(this, speedMeter, startToggle, progressBar, findViewById(R.id.liveSpeed),
                findViewById(R.id.liveDownload), wifiInfo, findViewById(R.id.liveUpload), wifiSwitch, internetSwitch,
                findViewById(R.id.testTypeText), findViewById(R.id.mainLayout));
        speedTestController.setTheme(theme);
        speedTestController.setWifiChart(wifiGraph);
        speedTestController.setInternetChart(internetGraph);
        speedTestController.initSeries(wifiSeries, internetUpSeries, internetDownSeries);
        speedTestController.setUnitIndex(unitIndex);
        speedTestController.setSmoothScroll(true);
        // The controller gets the raw link speed, 100 when unknown, not the converted value the
        // meter got.
        speedTestController.setMaxSpeed(linkSpeed > 0 ? linkSpeed : 100);
        // These SDK listeners are static. Each onCreate replaces them with ones bound to this
        // activity's controller.
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(new WifiTestListener(speedTestController));
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(new InternetTestListener(speedTestController));

        startToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the toggle has already flipped, so unchecked means the
                // user pressed stop. Both SDK tests are interrupted whichever one was running.
                if (!startToggle.isChecked()) {
                    // STOP: the running test is stopped here (LAN: SpeedTestTask.stopTest; SDK: interruptTest).
                    if (lanTask != null) {
                        lanTask.stopTest();
                    }
                    BradaniaSDK.WifiSpeedTest.interruptTest();
                    BradaniaSDK.SpeedTest.interruptTest();
                    return;
                }
                // Tabs are locked before anything starts. The branch that starts nothing unlocks
                // them again.
                updateTabHost(MainFragmentActivity.this, tabHost, false, true, theme);
                // On the LAN tab the LAN test runs whatever the switches say.
                if (tabHost.getCurrentTabTag().equals("lan")) {
                    startLanTest();
                } else if (!wifiSwitch.isChecked()) {
                    // Internet only: the SDK's internet test; neither switch on: nothing starts.
                    if (internetSwitch.isChecked()) {
                        speedTestController.startInternetTest();
                    } else {
                        updateTabHost(MainFragmentActivity.this, tabHost, true, true, theme);
                        DialogUtils.resetToggle(MainFragmentActivity.this, startToggle, theme);
                    }
                } else {
                    // The Wi-Fi test runs first, from zero on a cleared graph; with the Internet switch on, the
                    // controller then starts the SDK's internet test. Its duration is the time limit setting (0: the SDK's).
                    speedTestController.setSelectedType(internetSwitch.isChecked() ? TestType.WIFI_AND_INTERNET : TestType.WIFI);
                    speedTestController.resetCounters();
                    wifiSeries.resetData(new GraphView.GraphViewData[0]);
                    // The time limit setting must start with a number. "30" gives 30.0 seconds,
                    // and "0" selects the SDK's own duration.
                    float seconds = number("edittextPrefTimeLimit", "0");
                    if (seconds > 0) {
                        BradaniaSDK.WifiSpeedTest.startTest(MainFragmentActivity.this, (double) seconds);
                    } else {
                        BradaniaSDK.WifiSpeedTest.startTest(MainFragmentActivity.this);
                    }
                }
            }
        });
        // Server mode answers on port 4444 and announces itself to the Wi-Fi broadcast address;
        // its dialog's Cancel stops it. Both tasks run beside the client test.
        final ToggleButton serverToggle = findViewById(R.id.serverToggle);
        serverToggle.setOnClickListener(v -> {
            // Only checking the toggle starts server mode. Unchecking it here does nothing.
            if (serverToggle.isChecked()) {
                new SpeedTestTask2(wifiInfo.getIpAddressString(), 4444, this, true, wifiInfo.getDhcpIpAddress(), theme, serverToggle)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        findViewById(R.id.discoverButton).setOnClickListener(v -> new ServerDiscoveryTask(this,
                (EditText) findViewById(R.id.serverAddress), 4444, theme).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        ((ListView) findViewById(R.id.historyList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row's _id column from the cursor, narrowed to int.
                openGraph(new WifiDatabaseHelper(MainFragmentActivity.this).getRecordById((int) id));
            }
        });

        if (theme.equals("dark")) {
            findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.theme_drawable_dark);
            DialogUtils.applyDarkTheme(findViewById(R.id.mainLayout), this);
        }
        // Tabs start enabled.
        updateTabHost(this, tabHost, true, true, theme);

        pollTask = new WifiPollTask((TextView) findViewById(R.id.monitorText), wifiInfo, rssiSeries, monitorGraph);
        // Its own thread: the poll loop runs until onDestroy and must not hold up the other tasks.
        pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppRater.onAppLaunched(this);
    }

    private boolean checked(int id) {
        return ((RadioButton) findViewById(id)).isChecked();
    }

    /** The number a setting starts with, e.g. 10 of "10 MB". */
    private float number(String key, String def) {
        // This takes the text before the first space. "10 MB" gives 10, "4096 bytes" gives 4096,
        // and a value with no space such as "200" is parsed whole. Text that is not a number
        // throws NumberFormatException.
        return Float.parseFloat(prefs.getString(key, def).split(" ")[0]);
    }

    /** LAN test of the mode checked on tab_lan against "host[:port]" (port 4444 if none), with the settings. */
    void startLanTest() {
        // "host:5201" splits into host and port. With no colon the port is 4444, and a non-numeric
        // port throws.
        String[] address = ((EditText) findViewById(R.id.serverAddress)).getText().toString().split(":");
        uploadSeries.resetData(new GraphView.GraphViewData[0]);
        downloadSeries.resetData(new GraphView.GraphViewData[0]);
        lanTask = new SpeedTestTask(unitIndex % 2 == 0, progressBar, findViewById(R.id.uploadText), findViewById(R.id.uploadRttText),
                findViewById(R.id.downloadRttText), findViewById(R.id.downloadText), startToggle, this, findViewById(R.id.averageRadio),
                speedMeter, findViewById(R.id.uploadRadio), findViewById(R.id.downloadRadio), wifiInfo,
                !prefs.getBoolean("checkboxPrefSkipConnectionCheck", false), (int) number("radioGroupPrefSamplingTime", "1 s"),
                prefs.getBoolean("checkboxPrefComment", false), result -> loadHistory(), findViewById(R.id.tcpRadio),
                findViewById(R.id.uploadSpeedText), findViewById(R.id.downloadSpeedText), checked(R.id.udpRadio),
                checked(R.id.iperfRadio) || checked(R.id.iperf3Radio), prefs.getString("edittextPrefIperf", "iperf"), theme, this,
                prefs.getString("edittextPrefIperf3", "iperf3"), checked(R.id.iperf3Radio), tabHost);
        lanTask.setServer(address[0], address.length > 1 ? Integer.parseInt(address[1]) : 4444);
        // Megabytes here are decimal: "10 MB" gives 10,000,000 bytes.
        lanTask.setDataSize((long) (number("radioGroupPrefTransferSize", "10 MB") * 1000000));
        lanTask.setBlockSize((int) number("radioGroupPrefMessageLength", "4096 bytes"));
        lanTask.setUnitIndex(unitIndex);
        lanTask.setTimeLimit((int) number("edittextPrefTimeLimit", "0"));
        lanTask.setGraphInterval((int) number("edittextPrefVisualizationTimeFrame", "200"));
        lanTask.setGraphView(lanGraph);
        lanTask.setUploadGraph(uploadSeries);
        lanTask.setDownloadGraph(downloadSeries);
        lanTask.setUdpRate((int) number("edittextPrefUdpRate", "100"));
        lanTask.setThreadCount((int) number("edittextPrefStreams", "1"));
        lanTask.setSmbMode(checked(R.id.smb1Radio) || checked(R.id.smb2Radio));
        lanTask.setSmb2(checked(R.id.smb2Radio));
        lanTask.setSmbUser(prefs.getString("edittextPrefSmbUser", ""));
        lanTask.setSmbPassword(prefs.getString("edittextPrefSmbPassword", ""));
        lanTask.setSmbDomain(prefs.getString("edittextPrefSmbDomain", ""));
        lanTask.setFtpMode(checked(R.id.ftpRadio));
        lanTask.setFtpUsername(prefs.getString("edittextPrefFtpUser", "anonymous"));
        lanTask.setFtpPassword(prefs.getString("edittextPrefFtpPassword", ""));
        lanTask.setFtpDirectory(prefs.getString("edittextPrefFtpDirectory", ""));
        lanTask.setPromptOnFinish(prefs.getBoolean("checkboxPrefPromptOnFinish", true));
        lanTask.setShowDetailDialog(prefs.getBoolean("checkboxPrefDetails", true));
        // The thread holds this task, not the field, so a later start cannot redirect it.
        final SpeedTestTask task = lanTask;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new String[0]);
        // The runner exists once the task runs; pauseTest then lets it start the transfer.
        new Thread(() -> {
            // It checks every 10 ms and ends only once the task reports running.
            while (!task.isRunning()) {
                SystemClock.sleep(10);
            }
            task.pauseTest();
        }).start();
    }

    /** Saved results, newest first: time, then mode, SSID and average speed. */
    void loadHistory() {
        // The projection must include _id for the adapter, plus _timestamp, _speed, _mode and
        // _ssid for the binder.
        Cursor c = getContentResolver().query(WSTContentProvider.contentUri, new WifiDatabaseHelper(this).getDefaultColumns(), null, null, null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c,
                new String[]{"_timestamp", "_speed"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int column) {
                // Returning false lets the adapter bind _timestamp as plain text.
                if (!c.getColumnName(column).equals("_speed")) {
                    return false;
                }
                ((TextView) view).setText(String.format("%s, %s: %s", c.getString(c.getColumnIndex("_mode")), c.getString(c.getColumnIndex("_ssid")),
                        DialogUtils.formatSpeed(Float.parseFloat(c.getString(column)), unitIndex)));
                return true;
            }
        });
        ((ListView) findViewById(R.id.historyList)).setAdapter(adapter);
    }

    /** Opens the graph screen of one saved result, with the extras it reads. */
    void openGraph(NetworkInfo2 r) {
        // Every extra key carries this prefix, for example "<package>.fragments.SSID". The graph
        // screen must read the same keys.
        String p = getPackageName() + ".fragments.";
        startActivity(new Intent(this, GraphActivityForResult.class)
                .putExtra(p + "avg_speed", r.getSpeed()).putExtra(p + "SSID", r.getSsid())
                .putExtra(p + "avg_graph_list_items", r.getAvgGraphListItems())
                .putExtra(p + "current_graph_list_items", r.getCurrentGraphListItems())
                .putExtra(p + "data_rate_unit", r.getDataRateUnit()).putExtra(p + "mode", r.getMode())
                .putExtra(p + "BSSID", r.getBssid()).putExtra(p + "timestamp", r.getTimestamp())
                .putExtra(p + "target", r.getTarget()).putExtra(p + "wifi_channel", r.getWifiChannel())
                .putExtra(p + "wifi_frequency", r.getWifiFrequency()).putExtra(p + "sent_data_size", r.getSentDataSize()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen = item.getItemId() == R.id.menu_settings ? Preferences.class
                : item.getItemId() == R.id.menu_about ? Info.class
                : item.getItemId() == R.id.menu_network_info ? NetworkInfoActivity.class : null;
        // Items other than these three go to the superclass.
        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    @Override
    protected void onDestroy() {
        // The poll loop is stopped before teardown. Otherwise it would keep updating this
        // activity's views.
        pollTask.stop();
        super.onDestroy();
    }
}
