/*
 * Carries one polled ConnectionInfo from WifiPollTask's background loop to its UI update. getInfo
 * returns null until setInfo is called.
 */
package app.speedtest3;

import java.util.ArrayList;

public class WifiSample {

    private ArrayList entries = new ArrayList<>();
    private ArrayList pending = new ArrayList<>();
    private String title = "";
    private ArrayList history = new ArrayList<>();
    private ConnectionInfo info;

    public ConnectionInfo getInfo() {
        return info;
    }

    public void setInfo(ConnectionInfo info) { this.info = info; }
}
