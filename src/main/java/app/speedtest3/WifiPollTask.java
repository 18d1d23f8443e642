/*
 * Polls the current Wi-Fi connection once a second on a background thread and shows each reading
 * as a text line and as a point on an RSSI graph. doInBackground reads values from
 * WifiInfoProvider into a ConnectionInfo, wraps it in a WifiSample and publishes it.
 * onProgressUpdate runs on the UI thread and passes the sample to updateDisplay, which rewrites
 * the text and appends the graph point. The loop repeats until stop() sets the volatile flag,
 * which the background thread checks once per pass.
 */
package app.speedtest3;

import android.os.AsyncTask;
import android.widget.TextView;

import app.wifi.WifiInfoProvider;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.util.Locale;

public class WifiPollTask extends AsyncTask<String, WifiSample, String> {

    private LineGraphView graphView;
    private GraphViewSeries graphSeries;
    private WifiInfoProvider settings;
    /**
     * Volatile so that a write from stop() on the UI thread is seen by the polling loop on the
     * background thread.
     */
    private volatile boolean stopped = false;
    private TextView textView;
    private String ssidLabel = "SSID:";
    private String linkSpeedLabel = "link speed:";
    private String signalLabel = "signal strength:";
    private String channelLabel = "channel:";
    private WifiInfoProvider.WifiAccessPoint linkInfo;
    /**
     * Gives the x value of the next graph point. It only advances for samples that reach
     * updateDisplay while the text view is shown.
     */
    private int sampleCount=0;

    public WifiPollTask(TextView textView, WifiInfoProvider settings, GraphViewSeries series,LineGraphView graphView) {
        this.textView = textView;
        this.settings = settings;
        this.linkInfo = new WifiInfoProvider.WifiAccessPoint();
        this.graphSeries= series;
        this.graphView= graphView;

    }

    @Override
    protected String doInBackground(String... params) {
        while (!stopped) {
            WifiSample sample = new WifiSample();
            ConnectionInfo info = new ConnectionInfo();
            info.setSsid(settings.getSsid());
            info.setBssid(settings.getBssid());
            info.setLinkSpeed(settings.getLinkSpeed());
            info.setRssi(settings.getRssi());
            info.setFrequency(settings.getConnectionFrequency());
            // The channel is derived from the frequency just read into info, using a new access
            // point object created only for the lookup.
            info.setChannel(new WifiInfoProvider.WifiAccessPoint().getChannelIndex(info.getFrequency()));
            info.setRssi(settings.getRssi());
            sample.setInfo(info);
            publishProgress(new WifiSample[] {sample});
            try {
                // An interrupt only prints the stack trace. The loop keeps polling until stopped
                // is set.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void updateDisplay(WifiSample result) {
        ConnectionInfo info = result.getInfo();
        if (info == null) {
            return;
        }
        // While the text view is hidden, both the text and the graph skip this sample, and
        // sampleCount does not advance.
        if (!textView.isShown()) {
            return;
        }
        sampleCount++;
        String oldString = textView.getText().toString();
        String newString = String.format(Locale.US, "%s %s, %s %s Mbps, %s %s dBm, %s %s", ssidLabel, info.getSsid(), linkSpeedLabel, info.getLinkSpeed(), signalLabel, info.getRssi(), channelLabel, info.getChannel());
        if (!oldString.equals(newString)) {
            textView.setText(newString);
        }
        if(settings.isWifiConnected()){
        // The sample count is turned into a float for the x value and the RSSI gives the y value.
        // The series keeps at most 45 points and does not scroll to the end.
        graphSeries.appendData(new GraphView.GraphViewData(Float.parseFloat(String.format(Locale.US, "%d", sampleCount)), info.getRssi()), false, 45);
        graphView.setTitle(String.format(Locale.US, "%s dBm", info.getRssi()));
        if(graphView.isShown()){
            graphView.redrawAll();
        }}
    }

    public void setSignalLabel(String signalLabel) {
        this.signalLabel = signalLabel;
    }

    public void setSsidLabel(String ssidLabel) {
        this.ssidLabel = ssidLabel;
    }

    public void setLinkSpeedLabel(String linkSpeedLabel) {
        this.linkSpeedLabel = linkSpeedLabel;
    }

    public void setChannelLabel(String channelLabel) {
        this.channelLabel = channelLabel;
    }

    /**
     * Only raises the flag. The loop notices it after the current sleep, so one more sample may
     * still be published.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    protected void onProgressUpdate(WifiSample... values) {
        super.onProgressUpdate(values);
        // Only the first value is read, because doInBackground passes exactly one sample to each
        // publishProgress call.
        WifiSample result = values[0];
        if (result == null) {
            return;
        }
        updateDisplay(result);
    }
}
