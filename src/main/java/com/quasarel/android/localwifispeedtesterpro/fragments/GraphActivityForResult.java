/*
 * Draws a line chart of a finished speed test from data passed in the launching intent, and shows
 * the network details that came with it. onCreate runs the steps in order: readIntentExtras must
 * succeed or the activity finishes, then loadPreferences sets the point cap, zoom, unit and theme
 * before the GraphView is built. Each series arrives as a ";"-separated list of "x:y" pairs, which
 * addSeriesData parses into points. The Y-axis label formatter reads dataRateUnit and
 * dataRateUnitIndex each time it runs, so those fields shape every redraw, not just the first.
 */
package com.quasarel.android.localwifispeedtesterpro.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.speedtest2.TestType;

import model.NetworkInfo2;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.android.localwifispeedtesterpro.MainFragmentActivity;
import com.quasarel.android.localwifispeedtesterpro.R;

import java.util.Locale;

public class GraphActivityForResult extends AppCompatActivity {

    /**
     * Filled once in onCreate from the SSID, the mode and networkInfo.
     */
    TextView speedText, sizeText, titleText, rateText,
            channelText, bssidText, frequencyText;

    /**
     * Required extra; resetGraph and onCreate read it with Float.parseFloat for the title, so it
     * must hold a number as text.
     */
    String avgSpeed;
    /**
     * Serialized "x:y;x:y" series; readIntentExtras requires at least one of this and avgGraph to
     * be non-null.
     */
    String currentGraph;
    String avgGraph;
    String ssid;
    private String theme = "dark";
    private String mode = "";
    /**
     * Largest number of points a series keeps, read from preferences in loadPreferences.
     */
    private int timeFrame;
    private int dataRateUnitIndex;
    /**
     * Raw unit string from the extras; when it is null or empty, the Y formatter multiplies values
     * by 1000 before converting them.
     */
    private String dataRateUnit;
    private boolean zoomEnabled;
    /**
     * Filled from the extras in readIntentExtras and only read afterwards to fill the labels.
     */
    private NetworkInfo2 networkInfo = new NetworkInfo2();

    private Button closeButton;

    private LinearLayout graphContainer;
    private LineGraphView graphView;
    private GraphViewSeries avgSeries, currentSeries;



    /**
     * Returns false at the first pair that does not parse; any points appended before it stay in
     * the series. For example, "0.5:12;1.0:15" adds (0.5, 12) and (1.0, 15).
     */
    private boolean addSeriesData(GraphViewSeries series, String dataString) {

        String[] dataValues = dataString.split(";");

        // An empty string splits into one empty element, which then fails to parse; zero elements
        // come only from separator-only input such as ";;".
        if (dataValues.length == 0) {
            graphView.setTitle("No data");
        } else {

            for (String s : dataValues) {

                double x, y;

                // Try to parse data values
                try {
                    // A pair with no ":" throws ArrayIndexOutOfBoundsException on index 1, which
                    // the catch below handles like a number-format error.
                    x = Double.parseDouble(s.split(":")[0]);
                    y = Double.parseDouble(s.split(":")[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // round x to two decimals
                float roundedX = Float.parseFloat(String.format(Locale.US,"%.2f", x));

                // X is rounded to two decimals, e.g. 1.23456 becomes 1.23, and y is kept as
                // given. timeFrame caps how many points the series keeps, and false means the
                // view does not scroll to the end.
                series.appendData(new GraphView.GraphViewData(roundedX, y), false, timeFrame);

            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.graph);
        // Runs after setContentView, so the layout already exists when the shared activity setup
        // is applied.
        MainFragmentActivity.setupActivity(this);

        // Every later step reads fields this call fills; the return is needed because finish()
        // does not stop the rest of onCreate from running.
        if (!readIntentExtras())
        {
            // Finish activity if data can not be read correctly
            finish();
            return;
        }

        // Kept in a field because applyTheme, called at the end of onCreate, restyles this
        // container.
        graphContainer = findViewById(R.id.graph_layout);

        // Get the preferences for the graphview
        loadPreferences();

        closeButton = findViewById(R.id.buttonCloseGraph);
        // Gives the close button initial focus, which matters for keyboard or D-pad navigation.
        closeButton.requestFocus();
        setCloseListener();

        titleText = findViewById(R.id.titleText);
        bssidText = findViewById(R.id.graphBssidText);
        frequencyText = findViewById(R.id.graphFrequencyText);
        channelText = findViewById(R.id.graphChannelText);
        speedText = findViewById(R.id.speedText);
        rateText = findViewById(R.id.rateText);
        sizeText = findViewById(R.id.sizeText);

        GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
        GraphViewSeries.GraphViewSeriesStyle avgSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle();

        // Initialize data holders first

        GraphView.GraphViewData[] graphDataPoint = {new GraphView.GraphViewData(0, 0)};

        // Next: series style

        avgSeriesStyle.color = Color.rgb(51, 153, 255);
        avgSeriesStyle.thickness = getResources().getInteger(R.integer.graph_default_series_thickness);

        seriesStyle.color = Color.rgb(90, 250, 0);
        seriesStyle.thickness = getResources().getInteger(R.integer.graph_default_series_thickness);

        // Both series start from the same single (0,0) point; resetGraph later gives them a fresh
        // one-point array.
        currentSeries = new GraphViewSeries(getString(R.string.legend_current), seriesStyle, graphDataPoint);
        avgSeries = new GraphViewSeries(getString(R.string.legend_avg), avgSeriesStyle, graphDataPoint);

        // Now: initialize graph view

        graphView = new LineGraphView(this, "");

        // GRAPH ATTRIBUTES
        graphView.setShowLegend(true);
        graphView.setScrollable(true);
        graphView.getGraphViewStyle().setLegendTextSize(getResources().getInteger(R.integer.graph_series_text_size));
        graphView.getGraphViewStyle().setTextSize(getResources().getInteger(R.integer.graph_label_text_size));
        graphView.setLegendAlign(GraphView.LegendAlign.BOTTOM);
        // Adds headroom above the highest Y value so the top of the line is not clipped.
        graphView.setMaxYOverFlowPerCent(1.3f);

        graphView.setDrawBackground(true);
        // Pins the Y axis floor at 0, so the axis always starts at zero.
        graphView.setManualYMinBound(0);
        graphView.setSeriesBackgroundAlpha(45);

        // Zoom follows the checkbox preference, which is on by default.
        utils.DialogUtils.setZoomable(graphView, zoomEnabled);

        LinearLayout layout = findViewById(R.id.graph_inner_layout);
        layout.addView(graphView);

        // Must come after both series and avgSpeed exist: it resets their data, installs the label
        // formatter and sets the title.
        resetGraph();

        // get SSID & Mode
        String ssidString = ssid;

        String modeString = mode;

        // The mode extra is optional, so a missing value becomes "" and the equals checks below
        // cannot hit null.
        if (modeString == null || modeString.isEmpty()) {
            modeString = "";
        }

        // Set graph title and series names

        graphView.setTitle(utils.DialogUtils.formatSpeedTitle(Float.parseFloat(avgSpeed), dataRateUnitIndex));

        // Only these three test types get the speed legend names; any other mode keeps the generic
        // current and average legends.
        if (modeString.equals(TestType.WIFI.toString()) ||
                modeString.equals(TestType.INTERNET_UP.toString()) ||
                modeString.equals(TestType.INTERNET_DOWN.toString()))
        {
            currentSeries.setTitle(getString(R.string.legend_current_speed));
            avgSeries.setTitle(getString(R.string.legend_avg_speed));
        }

        if (modeString.equals(TestType.WIFI.toString())) {
            avgSeriesStyle.color = Color.rgb(51, 153, 255);
            avgSeriesStyle.thickness = getResources().getInteger(R.integer.graph_default_series_thickness);
            avgSeries.setStyle(avgSeriesStyle);
        }
        // A series is added to the graph only when its string was supplied; a parse failure
        // changes the title but keeps any points already appended.
        if (currentGraph != null) {
            graphView.addSeries(currentSeries);

            if (!addSeriesData(currentSeries, currentGraph)) {
                graphView.setTitle("Unknown data during processing graph values!");
            }

        }

        if (avgGraph != null) {
            graphView.addSeries(avgSeries);
            if (!addSeriesData(avgSeries, avgGraph)) {
                graphView.setTitle("Unknown data during processing graph values!");
            }
        }

        // Redraws once, after both series are filled.
        graphView.redrawAll();

        // Now: fill labels & data displays (wifi info)

        titleText.setText(String.format("SSID: %s, Mode: %s", ssidString, modeString));
        // Each networkInfo value defaults to "" when its extra was absent, so that label shows
        // only its prefix.
        bssidText.setText(String.format("BSSID: %s", networkInfo.getBssid()));

        frequencyText.setText(String.format("%s: %s", getString(R.string.info_frequency_description), networkInfo.getWifiFrequency()));
        channelText.setText(String.format("%s: %s", getString(R.string.info_channel_description), networkInfo.getWifiChannel()));
        speedText.setText(String.format("%s: %s", getString(R.string.server), networkInfo.getTarget()));
        rateText.setText(String.format("%s: %s", getString(R.string.info_time_description), networkInfo.getTimestamp()));
        // Shows "<n> MB" when the conversion in readIntentExtras succeeded, otherwise the raw
        // extra text.
        sizeText.setText(String.format("%s: %s", getString(R.string.info_size_description), networkInfo.getSentDataSize()));

        // Finally: set color scheme

        applyTheme(theme);

    }

    private void loadPreferences() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        timeFrame = utils.DialogUtils.valueOrDefault(utils.DialogUtils.parseInteger(sharedPreferences.getString("edittextPrefVisualizationTimeFrame", "")), 200); // Default: 200
        zoomEnabled = sharedPreferences.getBoolean("checkboxPrefEnableZoom", true);

        // The stored unit string, defaulting to "Mbit/s", becomes the index used by every speed
        // conversion and label.
        dataRateUnitIndex = utils.DialogUtils.parseDataRateUnit(sharedPreferences.getString("radioGroupPrefDataRateUnits", "Mbit/s"));

        theme = utils.DialogUtils.getSelectedTheme(this);

    }

    /**
     * Returns false after a toast when there are no extras, no average speed, neither series, or
     * no SSID. Every key is the package name followed by ".fragments." and a field name.
     */
    private boolean readIntentExtras() {

        Bundle extras = getIntent().getExtras();

        if(extras == null) {

            showMessage("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);

            return false;
        }
        else {


            avgSpeed = extras.getString(getPackageName() + ".fragments.avg_speed");

            if (avgSpeed == null) {

                showMessage("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);

                return false;

            }

            avgGraph = extras.getString(getPackageName() + ".fragments.avg_graph_list_items");
            currentGraph = extras.getString(getPackageName() + ".fragments.current_graph_list_items");

            if (currentGraph == null && avgGraph == null) {
                showMessage("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);

                return false;
            }

            ssid = extras.getString(getPackageName() + ".fragments.SSID");
            if(ssid == null) {
                showMessage("No data for graph! Please run a newer test.", Toast.LENGTH_SHORT);
                return false;
            }
            // Unit and mode are optional; both may stay null.
            dataRateUnit = extras.getString(getPackageName() + ".fragments.data_rate_unit");
            mode = extras.getString(getPackageName() + ".fragments.mode");
            // network info data
            networkInfo.setBssid(extras.getString(getPackageName() + ".fragments.BSSID", ""));
            networkInfo.setTimestamp(extras.getString(getPackageName() + ".fragments.timestamp", ""));
            networkInfo.setTarget(extras.getString(getPackageName() + ".fragments.target", ""));
            networkInfo.setWifiChannel(extras.getString(getPackageName() + ".fragments.wifi_channel", ""));
            networkInfo.setWifiFrequency(extras.getString(getPackageName() + ".fragments.wifi_frequency", ""));
            networkInfo.setSentDataSize(extras.getString(getPackageName() + ".fragments.sent_data_size", ""));

            try {
                // Parses the raw size, converts it with unit index 1, rounds it and appends " MB".
                // If parsing fails, for example on the "" default, the value from the line above
                // stays unchanged.
                networkInfo.setSentDataSize(String.format("%s MB", Math.round(utils.DialogUtils.convertSpeed(Float.parseFloat(networkInfo.getSentDataSize()), 1))));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;


        }
    }

    /**
     * Clears both series back to one (0,0) point, lets the graph size Y automatically, reinstalls
     * the formatter and restores the average-speed title.
     */
    private void resetGraph() {

        GraphView.GraphViewData[] graphDataPoint = {new GraphView.GraphViewData(0, 0)};

        // false lets the graph compute its maximum Y from the data instead of using a fixed value.
        graphView.setManualMaxY(false);

        avgSeries.resetData(graphDataPoint);
        currentSeries.resetData(graphDataPoint);

        // Set formatters
        setLabelFormatter();

        graphView.setTitle(utils.DialogUtils.formatSpeedTitle(Float.parseFloat(avgSpeed), this.dataRateUnitIndex));
    }

    private void applyTheme(String theme) {
        // Any value other than "light" gets the dark styling.
        if (theme.equals("light")) {
            return;
        }
        graphContainer.setBackgroundResource(R.drawable.theme_drawable_dark);
        utils.DialogUtils.applyDarkTheme(graphContainer, this);
        // set text colors
        graphView.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.default_foreground_color_dark));
        graphView.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.default_foreground_color_dark));
        graphView.getGraphViewStyle().setGridColor(getResources().getColor(R.color.default_foreground_color_dark));
    }

    /**
     * X labels are seconds with one decimal, so 12.34 shows as "12.3 s". Y labels go through the
     * unit conversion and get the unit suffix.
     */
    private void setLabelFormatter() {
        graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return String.format(Locale.US, "%.1f s", value);
                } else {

                    // With no unit extra, a raw value of 1.5 becomes 1500 before convertSpeed;
                    // with a unit, the value passes through unscaled.
                    return utils.DialogUtils.formatSpeedLabel(utils.DialogUtils.convertSpeed((float) ((getDataRateUnit() == null || getDataRateUnit().isEmpty()) ? value * 1000 : value), getDataRateUnitIndex()), getDataRateUnitIndex(), utils.DialogUtils.getUnitSuffix(getDataRateUnitIndex()));
                }

            }

        });
    }

    private void setCloseListener() {

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Perform action on Click
                GraphActivityForResult.this.finish();
            }
        });
    }


    private int getDataRateUnitIndex() {
        return  dataRateUnitIndex;
    }

    private String getDataRateUnit() {
        return  dataRateUnit;
    }

    private void showMessage(String message, int duration) {

        // Skips the toast when the activity is already finishing.
        if(!isFinishing()) {

            Toast.makeText(this, message, duration).show();

        }
    }
}
