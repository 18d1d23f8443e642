/*
 * Measures local Wi-Fi throughput by sending large UDP datagrams to a server address for a set
 * time, then showing the rate on a speedometer, two line graphs and a progress bar. startTest
 * stores the address and time limit, resets the progress bar and launches WifiSpeedTask. Its
 * background loop publishes SpeedSample objects, which the UI thread passes to updateSpeedMeter,
 * updateGraphs and updateProgress. When the loop ends, showResult and reportResult fill the
 * labels, store a NetworkInfo2 record, and then either restore the UI or start the SDK internet
 * test. The finished flag is shared by both threads, and the lateinit graphs and series must be
 * assigned before startTest.
 */
package app.speedtest2

import android.graphics.Color
import android.os.AsyncTask
import android.system.ErrnoException
import android.system.OsConstants
import android.view.View
import android.widget.Switch
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.fragment.app.FragmentActivity
import app.model.NetworkInfo2
import app.speedtest.SpeedTestTask
import app.utils.DialogUtils
import app.wifi.WifiInfoProvider
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.GraphViewSeries
import com.jjoe64.graphview.LineGraphView
import com.quasarel.android.localwifispeedtesterpro.MainFragmentActivity
import com.quasarel.android.localwifispeedtesterpro.R
import com.quasarel.android.localwifispeedtesterpro.gui.SpeedMeter
import com.quasarel.android.localwifispeedtesterpro.gui.TextProgressBar
import com.bradania.android.sdk.Public.Server
import com.bradania.android.sdk.Public.SpeedTestOptions
import com.bradania.android.sdk.BradaniaSDK
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.EmptyStackException
import java.util.Locale
import kotlin.math.ceil

/**
 * Holds the widgets, the per-run settings and the finished flag that the inner task reads and
 * writes; one instance can run repeated tests through startTest.
 */
class WifiSpeedTester(
    private val activity: FragmentActivity,
    mainView: View,
    private val networkHelper: WifiInfoProvider,
    private val isFixedServer: Boolean,
    private val speedMeter: SpeedMeter,
    private val colorTheme: String
) {

    // UI widgets
    private val titleLabel: TextView = mainView.findViewById(R.id.tvTitle)
    private val speedLabel: TextView = mainView.findViewById(R.id.mainDownloadSpeedText)
    private val downloadLabel: TextView = mainView.findViewById(R.id.mainDownloadText)
    private val uploadLabel: TextView = mainView.findViewById(R.id.mainUploadText)
    private val latencyLabel: TextView = mainView.findViewById(R.id.mainLatencyText)
    private val wifiSwitch: Switch = mainView.findViewById(R.id.mSwitchWifiOrBoth)
    private val internetSwitch: Switch = mainView.findViewById(R.id.mSwitchInet)
    private val toggleButton: ToggleButton = mainView.findViewById(R.id.btnSpeedTest)
    private val progressBar: TextProgressBar = mainView.findViewById(R.id.mainProgressBar)
    private val tabHost: TabHost = mainView.findViewById(R.id.tabhost)

    /**
     * Captured at construction, before any test recolors the switches, so finishTestUi can restore
     * their original color.
     */
    private val defaultTextColor = internetSwitch.currentTextColor

    // SpeedMeter related vars
    private val routerSpeedMeter: SpeedMeter = speedMeter
    /**
     * Throttle for the sending loop: a sample is published only once more than this many
     * milliseconds have passed since the previous one.
     */
    private val minIntervalMs = 150
    private val maxIntervalMs = 40

    lateinit var dashBoardTabLineGraph: LineGraphView
    lateinit var visualizationTabLineGraph: LineGraphView
    lateinit var seriesWiFiUploadSpeed: GraphViewSeries
    lateinit var seriesLinkSpeed: GraphViewSeries

    /**
     * With the values above this is 40 * ceil(1000 / 150) = 40 * 7 = 280 points kept per graph
     * series.
     */
    private var maxGraphPoints = computeInterval(maxIntervalMs, minIntervalMs)
    /**
     * Index handed to DialogUtils.convertSpeed and formatSpeed to pick the display unit; it is
     * also saved as a string in each stored result.
     */
    var unitIndex = 0

    /**
     * When set to WIFI_AND_INTERNET, reportResult starts the SDK internet test after a Wi-Fi run
     * that was not stopped through markFinished.
     */
    var connectionType = TestType.WIFI

    private var serverAddress = ""
    /**
     * Default of 10 s; startTest overwrites it with the requested duration.
     */
    private var timeLimitMs = 10000
    /**
     * If null, the SDK test is started with default options only; otherwise it is started against
     * this server.
     */
    var server: Server? = null
    /**
     * Used in createProbe as the destination port for both the socket connect and the packet.
     */
    private val payloadSize = 64 * 1024 - 2
    /**
     * Size handed to buildPayload, so every datagram carries 65000 bytes.
     */
    private val packetLimit = 65 * 1_000

    /**
     * Set by markFinished and cleared by startTest; the sending loop checks it on every pass, and
     * reportResult uses it to skip the internet test.
     */
    private var finished = false

    /**
     * One published measurement: speed is the running average in kbit/s, and linkSpeed is already
     * converted to the display unit.
     */
    class SpeedSample(val speed: Float, val elapsedSeconds: Float, val bytes: Long, val elapsedMs: Long,
                      val connectTime: Long, val linkSpeed: Double)

    /**
     * Bundles the connected socket and the reusable packet; payloadLength is added to the byte
     * count on each send, and connectTimeMs is shown as latency.
     */
    class UdpProbe(val socket: DatagramSocket,
                   val packet: DatagramPacket,
                   val payloadLength: Long,
                   val connectTimeMs: Long)

    /**
     * Builds size minus one '0' characters plus a newline, all ASCII, so the UTF-8 bytes number
     * exactly size; for example, size 3 gives "00\n", which is 3 bytes. A size below 1 throws.
     */
    private fun buildPayload(size: Int): ByteArray {
        val sb = StringBuffer()
        if (size < 1) {
            throw EmptyStackException()
        }
        for (i in 1 until size) {
            sb.append("0")
        }
        sb.append("\n")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * The x value is elapsed seconds rounded to one decimal by formatting and reparsing; for
     * example, 2.345 becomes 2.3. If an IllegalArgumentException is thrown, a toast is shown
     * unless the activity is finishing, and markFinished stops the sending loop. Only visible
     * graphs are redrawn, but the title is always set.
     */
    private fun updateGraphs(s: SpeedSample) {
        try {
            val speed = DialogUtils.convertSpeed(s.speed, unitIndex).toDouble()
            seriesWiFiUploadSpeed.appendData(
                    GraphView.GraphViewData(String.format(Locale.US, "%.1f", s.elapsedSeconds).toFloat().toDouble(), speed),
                false, maxGraphPoints)
            seriesLinkSpeed.appendData(
                GraphView.GraphViewData(String.format(Locale.US, "%.1f", s.elapsedSeconds).toFloat().toDouble()
                    , s.linkSpeed),
                                    false, maxGraphPoints)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            if (!activity.isFinishing) {
                Toast.makeText(activity, String.format(Locale.US, "Unknown error: %s", e.message), Toast.LENGTH_SHORT).show()
            }
            markFinished()
        }

        if (dashBoardTabLineGraph.isShown) {
            dashBoardTabLineGraph.redrawAll()
        }

        if (visualizationTabLineGraph.isShown) {
            visualizationTabLineGraph.redrawAll()
        }

        visualizationTabLineGraph.setTitle(
            String.format(
                Locale.US,
                "%s",
                DialogUtils.formatSpeed(
                    s.speed,
                    unitIndex
                )
            )
        )
    }

    /**
     * For example, 2500 ms of 10000 gives 25 %, and 12000 ms is clamped to 10000, which gives 100
     * %.
     */
    private fun updateProgress(s: SpeedSample) {
        // progress is capped at the time limit
        val usedTime = s.elapsedMs.toInt()
        val ellapsedMsProgress = if (usedTime > timeLimitMs) timeLimitMs else usedTime
        val progress = (ellapsedMsProgress.toDouble() / timeLimitMs * 100).toInt()
        progressBar.progress = progress
        progressBar.text = String.format(Locale.US, "%d %%", progress)
    }

    /**
     * The needle angle is the scale's full degree divided by the router speed, times the current
     * speed. For example, 270 degrees over a scale of 100 at a speed of 40 gives 108. Speeds above
     * the scale pin the needle at full degree. routerSpeedMeter and speedMeter are the same
     * object.
     */
    private fun updateSpeedMeter(s: SpeedSample) {

        // determine the speedmeter degree that corresponds to the current speed
        // max_speedmeter_degree * current_sped_in_bytes/max_speed_in_bytes

        val ROUTER_SPEED_DEGREE = routerSpeedMeter.getDegree()
        val ROUTER_SPEED = routerSpeedMeter.getRouterSpeedInCurrentDataRateUnit()
        val MAX_SPEED_OF_THE_CURRENT_SPEEDMETER_SETTING_IN_BYTES = ROUTER_SPEED

        val MAX_DEGREE_OF_THE_CURRENT_SPEEDMETER_SETTING_IN_BYTES = ROUTER_SPEED_DEGREE

        val CORRESPONDER = MAX_DEGREE_OF_THE_CURRENT_SPEEDMETER_SETTING_IN_BYTES / MAX_SPEED_OF_THE_CURRENT_SPEEDMETER_SETTING_IN_BYTES

        val CURRENT_SPEED_IN_BYTES = DialogUtils.convertSpeed(s.speed, unitIndex)

        val speedMeterDegreeForMeasuredSpeed = CORRESPONDER * CURRENT_SPEED_IN_BYTES

        if (CURRENT_SPEED_IN_BYTES > ROUTER_SPEED) { // speeds above the scale keep the needle at the end of the scale

            routerSpeedMeter.setCurrentSpeed(ROUTER_SPEED_DEGREE)
        } else {
            routerSpeedMeter.setCurrentSpeed(speedMeterDegreeForMeasuredSpeed)
        }

        val speed = DialogUtils.formatSpeed(s.speed, unitIndex)

        this.speedMeter.setAvgSpeedKbitPerSec(s.speed)
        this.speedMeter.title = speed
        this.speedMeter.setProcessedDataSizeInByte(s.bytes)

        // Rounds to whole seconds for the meter readout; for example, 2.6 s shows as 3.
        val elapsedTime = Math.round(s.elapsedSeconds)

        this.speedMeter.setElapsedTime(elapsedTime)
        this.speedMeter.setLatency(String.format("%s", s.connectTime))

        if (routerSpeedMeter.isShown) {
            routerSpeedMeter.invalidate()
        }

        speedLabel.text = speed
    }


    /**
     * Delegates to updateRouterSpeed; startTest calls both.
     */
    private fun refreshRouterSpeed() {
        updateRouterSpeed()
    }

    /**
     * Only ever raises the speedometer scale, never lowers it; for example, a 300 Mbps link
     * becomes 300000 kbit/s before unit conversion, and that value replaces the scale only if it
     * is larger.
     */
    private fun updateRouterSpeed() {

        // the max speed is in Mbps, so it is converted to Kbps (multiply by 1000)
        val currentWiFiLinkSpeedInCurrentUnit = DialogUtils.convertSpeed(networkHelper.maxSpeed * 1000, unitIndex)

        if (currentWiFiLinkSpeedInCurrentUnit > routerSpeedMeter.getRouterSpeedInCurrentDataRateUnit()) {
            routerSpeedMeter.setRouterSpeed(currentWiFiLinkSpeedInCurrentUnit)
        }
    }

    /**
     * Falls back to minIntervalMs when min is zero or negative, which avoids dividing by zero.
     */
    private fun computeInterval(max: Int, min: Int): Int {
        // number of graph points to keep: max times the number of updates per second
        return max * ceil(1000.0 / (if (min <= 0) minIntervalMs else min)).toInt()
    }

    /**
     * Integer division truncates; for example, 1999999 ns gives 1 ms.
     */
    fun nanosToMillis(nanos: Long): Long {
        return nanos / 1_000_000
    }

    /**
     * The background work returns an empty string on success or the exception message on an
     * IOException, and showResult treats any non-empty string as an error.
     */
    private inner class WifiSpeedTask : AsyncTask<String, SpeedSample, String>() {

        override fun doInBackground(vararg params: String): String {
            return try {
                // use closes the socket whether sendPackets returns normally or throws.
                createProbe().let { probe -> probe.socket.use { sendPackets(probe) } }
                ""
            } catch (e: IOException) {
                e.printStackTrace()
                e.message.toString()
            }
        }

        @Throws(IOException::class)
        private fun createProbe(): UdpProbe {
            // Name resolution may do a network lookup, which is why it runs here on the background
            // thread.
            val ip = InetAddress.getByName(serverAddress)
            val socket = DatagramSocket()
            socket.receiveBufferSize = 256 * 1024
            socket.sendBufferSize = 256 * 1024
            socket.soTimeout = 3000
            // Times the connect call in milliseconds; the value travels in every SpeedSample and
            // ends up as the latency readout.
            val connectionStartTime = System.currentTimeMillis()
            // all packets are sent to this destination
            socket.connect(InetSocketAddress(ip, payloadSize))
            val connectionFinishTime = System.currentTimeMillis()
            val connectTime = connectionFinishTime - connectionStartTime
            val payload = buildPayload(packetLimit)
            val packet = DatagramPacket(payload, payload.size, ip, payloadSize)
            return UdpProbe(socket, packet, payload.size.toLong(), connectTime)
        }

        @Throws(IOException::class)
        fun sendPackets(udpData: UdpProbe) {
            val socket = udpData.socket
            val packet = udpData.packet
            val start = System.nanoTime()
            var totalBytes: Long = 0
            var lastTime = start
            var lastBytes: Long = 0
            while (!finished) {
                try {
                    socket.send(packet)
                } catch (e: IOException) {
                    val cause = e.cause
                    // A refused connection (ECONNREFUSED) is ignored and sending continues; any
                    // other errno aborts the run with "Error: Connection lost". An IOException
                    // without an ErrnoException cause is swallowed.
                    if (cause != null && cause is ErrnoException) {
                        val errno = cause.errno
                        if (errno == OsConstants.ECONNREFUSED) {
                            // ignore connection refused error
                        } else {
                            throw IOException("Error: Connection lost")
                        }
                    }
                }
                totalBytes += udpData.payloadLength
                val now = System.nanoTime()
                val ellapsedMs = nanosToMillis(now - start)
                val updateTimeInterval = nanosToMillis(now - lastTime)
                // throttle status and speed calculation
                if (updateTimeInterval > minIntervalMs || ellapsedMs >= timeLimitMs) {
                    val intervalBytes = if (lastBytes == 0L) totalBytes else totalBytes - lastBytes
                    val totalSec = ellapsedMs / 1000.0f
                    val speedKb: Float = intervalBytes * 8 / (updateTimeInterval / 1000.0f) / 1000 / 1000
                    String.format(Locale.US, "%.1f", speedKb).toFloat()
                    // Average over the whole run in kbit/s; for example, 130000000 bytes in 10 s
                    // gives 8 * 130000000 / 10 / 1000 = 104000.
                    val avgSpeedKb: Float = 8 * totalBytes / totalSec / 1000
                    publishProgress(SpeedSample(avgSpeedKb, totalSec,
                            totalBytes, ellapsedMs, udpData.connectTimeMs,
                            DialogUtils.convertSpeed(networkHelper.linkSpeed * 1000, unitIndex).toDouble()))
                    // Moves the baseline so the next interval measures only newly sent bytes.
                    lastTime = now
                    lastBytes = totalBytes
                }
                if (ellapsedMs >= timeLimitMs) {
                    break
                }
            }
        }

        override fun onPostExecute(s: String) {
            showResult(s)
        }

       /**
        * The switches are disabled so the test type can't change mid-run; finishTestUi turns them
        * back on.
        */
       protected override fun onPreExecute() {

            titleLabel.text = this@WifiSpeedTester.activity.getString(R.string.wifi_and_server_test)
            wifiSwitch.setTextColor(this@WifiSpeedTester.activity.resources.getColor(R.color.accentColorDark))
            internetSwitch.setTextColor(defaultTextColor)
            downloadLabel.text = ""
            downloadLabel.setTextColor(Color.rgb(51, 153, 255))
            uploadLabel.text = ""
            latencyLabel.text = ""

            wifiSwitch.isEnabled = false
            internetSwitch.isEnabled = false
        }

        override fun onProgressUpdate(vararg s: SpeedSample?) {
            onResultsUpdate(*s)
        }

        /**
         * Only the first sample is used; each publishProgress call above sends exactly one.
         */
        fun onResultsUpdate(vararg s: SpeedSample?) {
            if (s.isNotEmpty()) {
                updateSpeedMeter(s[0]!!)
                updateGraphs(s[0]!!)
                updateProgress(s[0]!!)
            }
        }

        /**
         * Returns early when the activity is finishing, so nothing is stored in that case. On
         * success without markFinished, the scale is raised to the measured average if the average
         * exceeded it.
         */
        fun showResult(s: String) {
            if (activity.isFinishing) {
                return
            }
            var msg: String = activity.getString(R.string.speed_test_passed)

            if (s.isNotEmpty()) {
                msg = s
            } else {
                // observed results in GUI may be greater than existing parameter (router speed)
                // we have to adjust parameter to fit all observed results.
                // otherwise the speedmeter needle will point outside of scale
                if (!finished) {
                    if (routerSpeedMeter.getAvgSpeed() > routerSpeedMeter.getRouterSpeedInCurrentDataRateUnit()) {
                        routerSpeedMeter.setRouterSpeed(routerSpeedMeter.getAvgSpeed())
                    }
                }
            }

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

            reportResult(s)
        }

        /**
         * The three labels are reused: the download label shows the Wi-Fi speed, the upload label
         * the latency, and the latency label the server address.
         */
        fun reportResult(errorMsg: String) {

            titleLabel.text = String.format(Locale.US, "WiFi")
            downloadLabel.text = String.format(
                Locale.US,
                "%s: %s",
                this@WifiSpeedTester.activity.getString(R.string.wifi_speed),
                speedMeter.title
            )
            uploadLabel.text = String.format(
                Locale.US, "%s: %s ms",
                this@WifiSpeedTester.activity.getString(R.string.latency),
                speedMeter.getLatency()
            )
            latencyLabel.text = String.format(
                Locale.US,
                "%s: %s",
                this@WifiSpeedTester.activity.getString(R.string.server_address),
                serverAddress
            )

            // The result is built from the upload-speed series and the meter's current readings,
            // then stamped with unit, address and the current time before it is stored.
            val result: NetworkInfo2 = SpeedTestController.buildResult(
                true,
                seriesWiFiUploadSpeed,
                errorMsg,
                speedMeter,
                TestType.WIFI,
                unitIndex,
                networkHelper
            )
            result.unit = unitIndex.toString()

            result.serverAddress = serverAddress

            result.timestamp = Calendar.getInstance().timeInMillis.toString()
            SpeedTestTask.insertResult(result, activity)

            // A run stopped through markFinished is stored but never goes on to the internet test.
            if (finished) {
                if (errorMsg.isNotEmpty()) {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
                }
                finishTestUi()
                return
            }

            if (connectionType == TestType.WIFI_AND_INTERNET) {
                val defaultTestOptions: SpeedTestOptions = DialogUtils.defaultTestOptions()
                if (server == null) {
                    BradaniaSDK.SpeedTest.startTest(activity, defaultTestOptions)
                } else {
                    BradaniaSDK.SpeedTest.startTest(activity, server, defaultTestOptions)
                }
            } else {
                finishTestUi()
            }
        }
    }

    /**
     * Restores the toggle theme, re-enables and recolors both switches, redraws both graphs and
     * rebuilds the tabs.
     */
    private fun finishTestUi() {
        DialogUtils.setToggleTheme(activity, toggleButton, colorTheme)
        wifiSwitch.isEnabled = true
        internetSwitch.isEnabled = true
        wifiSwitch.setTextColor(defaultTextColor)
        internetSwitch.setTextColor(defaultTextColor)

        dashBoardTabLineGraph.redrawAll()
        visualizationTabLineGraph.redrawAll()

        MainFragmentActivity.setupTabs(activity, tabHost, true, true, colorTheme)
    }

    /**
     * The background loop reads this on each pass, so the run stops after the current send.
     */
    fun markFinished() {
        finished = true
    }

    fun startTest(serverAddress: String, durationInSeconds: Int) {
        refreshRouterSpeed()
        this.serverAddress = serverAddress
        // An empty address or one containing "N/A" falls back to 192.168.0.1.
        if (this.serverAddress.isEmpty() || this.serverAddress.contains("N/A")) {
            this.serverAddress = "192.168.0.1"
        }
        // For example, 15 seconds becomes 15000 ms.
        timeLimitMs = durationInSeconds * 1000

        updateRouterSpeed()

        dashBoardTabLineGraph.setTitle("")
        progressBar.progress = 0
        progressBar.text = String.format(Locale.US, "%d %%", 0)
        progressBar.invalidate()

        // Cleared before launch so that an earlier markFinished can't stop the new run
        // immediately.
        finished = false
        WifiSpeedTask().execute()
    }

}
