/*
 * Loads speed-test results from WifiDatabaseHelper on a background thread and shows them in a bar
 * chart, with a progress dialog open while the work runs. With an empty timestamp, buildChartData
 * groups the stored records by timestamp and test mode into seven bar sets, and renderChart then
 * styles and fills the chart on the UI thread. With a timestamp, compute passes the first record
 * for that timestamp to DialogUtils.loadChartData, and no chart is rendered. The entries list is
 * filled by buildChartData and then read by renderChart, the axis formatter and the bar-tap
 * listener, which starts a new task for the tapped timestamp.
 */
package app.speedtest3

import util.DialogUtils

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.View
import android.widget.Switch

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import wifi.storage.WifiDatabaseHelper

import model.NetworkInfo2

import java.util.ArrayList
import java.util.Locale

/**
 * Each instance can execute only once, as with any AsyncTask, so a new task is built for every
 * load. compute ignores its string parameters, and the result passed between threads is a
 * ChartResult typed as Any.
 */
class ChartLoadTask : AsyncTask<String, Any, Any> {
    private val activity: Activity
    private val progressDialog: ProgressDialog
    private val mainView: View
    private val database: WifiDatabaseHelper
    private val timestamp: String
    private val colorTheme: String
    private val chart: BarChart
    private val speedSwitch: Switch
    private val modeSwitch: Switch
    /**
     * Set to 12 in the constructor and shared by the data set labels, the axis labels and the
     * chart description.
     */
    private var textSize: Float = 0f
    /**
     * Stays 0 unless setScale is called before execution. It is passed to convertSpeed and to the
     * left-axis formatter, and it is copied to the tasks started from bar taps.
     */
    private var scale: Int = 0
    /**
     * Timestamps in x order: the bars for entries[i] sit at x = i. Empty until buildChartData
     * runs, and always empty in detail mode.
     */
    private var entries: ArrayList<String>

    /**
     * An empty timestamp selects the overview chart. The theme string is only checked for the
     * substring "dark".
     */
    constructor(activity: Activity, mainView: View, database: WifiDatabaseHelper, timestamp: String = "", currentColorTheme: String = "") {
        this.activity = activity
        textSize = 12.0f
        this.progressDialog = ProgressDialog(activity, R.style.CustomDialogTheme)
        this.mainView = mainView
        this.database = database
        this.timestamp = timestamp
        this.colorTheme = currentColorTheme

        // The views are looked up once here. The given view must contain chart1, speedSwitch and
        // modeSwitch, or the cast throws.
        this.chart = mainView.findViewById(R.id.chart1) as BarChart
        this.speedSwitch = mainView.findViewById(R.id.speedSwitch) as Switch
        this.modeSwitch = mainView.findViewById(R.id.modeSwitch) as Switch

        this.entries = ArrayList()
    }

    /**
     * data is filled only in overview mode. After a detail load it stays null.
     */
    inner class ChartResult {
        var data: BarData? = null
    }

    inner class DateAxisFormatter(private val mValues: ArrayList<String>) : IAxisValueFormatter {

        /**
         * The axis value is truncated to an Int index. With five timestamps, 2.6 reads index 2 and
         * 7.0 falls back to index 4. An empty list shows the raw float instead.
         */
        override fun getFormattedValue(value: Float, axis: AxisBase): String {
            if (this.mValues.isEmpty()) {
                return value.toString()
            }
            // Values past the end of the list use the last timestamp
            val index = if (this.mValues.size > value.toInt()) value.toInt() else this.mValues.size - 1
            val timestamp = this.mValues[index]
            return ChartUtils.formatDate(timestamp)
        }
    }

    /**
     * Runs inside doInBackground, so the switch states are read off the UI thread. It also
     * replaces entries, which renderChart and the tap listener depend on later.
     */
    private fun buildChartData(): BarData {
        val wifi_values = ArrayList<BarEntry>()
        val upload_values = ArrayList<BarEntry>()
        val download_values = ArrayList<BarEntry>()
        val tcpudp_values = ArrayList<BarEntry>()
        val smb_values = ArrayList<BarEntry>()
        val ftp_values = ArrayList<BarEntry>()
        val iperf_values = ArrayList<BarEntry>()
        val locale = Locale.US

        this.entries = this.database.getTimestamps(this.speedSwitch.isChecked(), this.modeSwitch.isChecked())
        val iterator = this.entries.withIndex().iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val index = entry.index
            val key: String? = entry.value

            // A null timestamp is skipped, and its x position is left with no bars.
            if (key != null) {
                for (record in this.database.getRecordsByTimestamp(key)) {
                    val info = record as NetworkInfo2
                    // Bar heights use this.scale, the same value the left-axis formatter receives,
                    // so bars and labels agree.
                    val value = DialogUtils.convertSpeed(info.get_speed().toFloat(), this.scale)
                    // Uppercasing with Locale.US keeps the substring matches below independent of
                    // the device locale.
                    val mode = info.get_mode().toUpperCase(locale)
                    // The checks are not exclusive. A mode of "WIFI_TCP" adds a bar to both the
                    // wifi and the TCP/UDP sets, "INTERNET" alone passes this check but matches no
                    // set, and a mode that matches nothing adds no bar.
                    if (mode.contains("WIFI") || mode.contains("INTERNET")) {
                        if (mode.contains("WIFI")) {
                            wifi_values.add(BarEntry(index.toFloat(), value))
                        }
                        if (mode.contains("INTERNET_UP")) {
                            upload_values.add(BarEntry(index.toFloat(), value))
                        }
                        if (mode.contains("INTERNET_DOWN")) {
                            download_values.add(BarEntry(index.toFloat(), value))
                        }
                    }
                    if (mode.contains("TCP") || mode.contains("UDP")) {
                        tcpudp_values.add(BarEntry(index.toFloat(), value))
                    }
                    if (mode.contains("SMB")) {
                        smb_values.add(BarEntry(index.toFloat(), value))
                    }
                    if (mode.contains("FTP")) {
                        ftp_values.add(BarEntry(index.toFloat(), value))
                    }
                    if (mode.contains("IPERF")) {
                        iperf_values.add(BarEntry(index.toFloat(), value))
                    }
                }
            }
        }

        // A theme containing "dark" keeps the light palette, and any other theme switches to the
        // dark palette.
        var theme_colors = ChartUtils.getLightColors()
        if (!this.colorTheme.contains("dark")) {
            theme_colors = ChartUtils.getDarkColors()
        }

        // Palette indices 0 to 6 are used, so the eighth dark color is never read. Every set is
        // created even when it has no values.
        val wifi_set = createDataSet(wifi_values, this.activity.getString(R.string.wifi_network), theme_colors[0], this.textSize)
        val upload_set = createDataSet(upload_values, this.activity.getString(R.string.upload), theme_colors[1], this.textSize)
        val download_set = createDataSet(download_values, this.activity.getString(R.string.download), theme_colors[2], this.textSize)
        val tcpudp_set = createDataSet(tcpudp_values, this.activity.getString(R.string.title_tcpudp), theme_colors[3], this.textSize)
        val smb_set = createDataSet(smb_values, this.activity.getString(R.string.title_smb), theme_colors[4], this.textSize)
        val ftp_set = createDataSet(ftp_values, this.activity.getString(R.string.title_ftp), theme_colors[5], this.textSize)
        val iperf_set = createDataSet(iperf_values, this.activity.getString(R.string.title_iperf), theme_colors[6], this.textSize)

        return BarData(wifi_set, upload_set, download_set, tcpudp_set, smb_set, ftp_set, iperf_set)
    }

    private fun dismissProgress() {
        // Both the result path and the cancel path call this, so the dialog closes however the
        // task ends.
        if (this.progressDialog.isShowing && !this.activity.isFinishing()) {
            this.progressDialog.dismiss()
        }
    }

    private fun createDataSet(values: ArrayList<BarEntry>, description: String, color: Int, text_size: Float): BarDataSet {
        val data_set = BarDataSet(values, description)
        data_set.N(color)
        data_set.P(color)
        data_set.Q(text_size)

        return data_set
    }

    /**
     * cancel(true) interrupts the worker. AsyncTask then calls onCancelled instead of
     * onPostExecute, and that also closes the dialog.
     */
    private fun cancelTask(di: DialogInterface, i: Int) {
        this.cancel(true)
    }

    private fun renderChart(chartData: ChartResult) {
        // With no timestamps, the chart gets a single call and the method returns before any
        // styling, data or listener is applied.
        if (this.entries.isEmpty()) {
            this.chart.j()
            return
        }
        val chart_data = chartData.data
        // Only detail mode leaves data null, and handleResult does not call this method in detail
        // mode.
        if (chart_data == null) {
            return
        }
        chart_data.u(0.65f)
        val xAxis = this.chart.getXAxis()
        xAxis.I(1.0f)
        // The formatter shares the entries list, so each axis label matches the timestamp at its x
        // index.
        xAxis.M(DateAxisFormatter(this.entries))
        // Looks up chart1 again, the same view id the constructor stored in this.chart.
        val chart = this.mainView.findViewById(R.id.chart1) as BarChart

        // Dark themes use graysubtitle and all other themes use grayen. The description and the
        // legend below follow the same rule.
        if (this.colorTheme.contains("dark")) {
            chart.getXAxis().h(ContextCompat.getColor(this.activity, R.color.graysubtitle))
            chart.getAxisLeft().h(ContextCompat.getColor(this.activity, R.color.graysubtitle))
            chart.getAxisRight().h(ContextCompat.getColor(this.activity, R.color.graysubtitle))
        } else {
            chart.getXAxis().h(ContextCompat.getColor(this.activity, R.color.grayen))
            chart.getAxisLeft().h(ContextCompat.getColor(this.activity, R.color.grayen))
            chart.getAxisRight().h(ContextCompat.getColor(this.activity, R.color.grayen))
        }

        chart.getAxisLeft().i(this.textSize)
        chart.getAxisRight().i(this.textSize)
        chart.getAxisRight().H(false)

        val decimal_formatter = DialogUtils.DecimalFormatter()
        val axisLeft = chart.getAxisLeft()
        // The scale is set before the formatter is attached, so the axis labels use the same unit
        // as the converted bar values.
        decimal_formatter.scale = this.scale
        axisLeft.M(decimal_formatter)
        chart.setData(chart_data)
        chart.setFitBars(false)

        val description = Description()

        if (this.colorTheme.contains("dark")) {
            description.h(ContextCompat.getColor(this.activity, R.color.graysubtitle))
        } else {
            description.h(ContextCompat.getColor(this.activity, R.color.grayen))
        }

        description.m(this.activity.getString(R.string.by_date))
        description.i(this.textSize)
        chart.setDescription(description)

        if (this.colorTheme.contains("dark")) {
            chart.getLegend().h(ContextCompat.getColor(this.activity, R.color.graysubtitle))
        } else {
            chart.getLegend().h(ContextCompat.getColor(this.activity, R.color.grayen))
        }

        chart.getLegend().H(true)
        // Between three and six x units are visible at once, whatever the number of timestamps.
        chart.setVisibleXRangeMaximum(6.0f)
        chart.setVisibleXRangeMinimum(3.0f)
        chart.Q(this.entries.size)
        chart.g(1000, 1000)
        chart.invalidate()

        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {
            }

            override fun onValueSelected(e: Entry, h: Highlight) {
                // The tapped entry's x value is truncated and used to pick its timestamp from
                // entries.
                val timestamp = entries.get(e.f().toInt())
                // No theme is passed, so the new task gets the default "", and its non-empty
                // timestamp puts it in detail mode.
                val task = ChartLoadTask(this@ChartLoadTask.activity, this@ChartLoadTask.mainView, this@ChartLoadTask.database, timestamp)
                task.setScale(this@ChartLoadTask.getScale())
                // Runs on the thread pool so it does not wait behind other serial tasks. The ""
                // parameter is ignored.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
            }
        })
    }

    override fun doInBackground(vararg params: String?): Any {
        // Forwards to compute, which reads none of the parameters.
        return compute(*(params as Array<out String>))
    }

    protected fun compute(vararg urls: String): ChartResult {
        val chart_result = ChartResult()

        // An empty timestamp builds the overview bars. Any other value loads details for that one
        // timestamp.
        if (this.timestamp.length == 0) {
            chart_result.data = buildChartData()
        } else {
            val records = this.database.getRecordsByTimestamp(this.timestamp)
            // Only the first record for the timestamp is used. With no records nothing happens,
            // and the result's data stays null.
            if (records.size > 0) {
                val trace = records[0] as NetworkInfo2
                // This call runs on the background thread.
                DialogUtils.loadChartData(this.activity.packageName, this.activity, trace, this.scale)
            }
        }

        return chart_result
    }

    fun getScale(): Int {
        return this.scale
    }

    /**
     * On cancellation the result may be null, and it is not read.
     */
    protected fun handleCancelled(chartData: ChartResult?) {
        dismissProgress()
    }

    protected fun handleResult(chartData: ChartResult) {
        dismissProgress()
        // In detail mode the dialog is closed and nothing is drawn here.
        if (this.timestamp.length == 0) {
            renderChart(chartData)
        }
    }

    fun setScale(scale: Int) {
        this.scale = scale
    }

    override fun onCancelled(result: Any?) {
        handleCancelled(result as ChartResult?)
    }

    override fun onPostExecute(result: Any?) {
        handleResult(result as ChartResult)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        progressDialog.setMessage(this.activity.getString(R.string.chart_steps))
        // Back cannot dismiss the dialog. Only the negative cancel button stops the task, and
        // it interrupts the background thread.
        progressDialog.setCancelable(false)
        // The task publishes no progress, so the dialog shows an indeterminate spinner.
        progressDialog.setIndeterminate(true)
        // The negative button is the only way to cancel, and it routes to cancelTask.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.activity.getString(android.R.string.cancel), DialogInterface.OnClickListener { dialogInterface, i -> cancelTask(dialogInterface, i) })
        progressDialog.show()
    }
}
