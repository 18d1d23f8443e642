package com.quasarel.android.localwifispeedtesterpro;

import static com.bradania.android.sdk.SdkHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bradania.android.sdk.SdkHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import model.NetworkInfo2;
import wifi.storage.WifiDatabaseHelper;

/** The SDK's Wi-Fi test, and the Wi-Fi + Internet run, started from the main screen on Wi-Fi with the gateway at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SdkSpeedTestsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the address as an int in little-endian byte order, so the first octet is
        // the lowest byte.
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo uses -1 for no network, so a real id is given here.
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        // All network state is set before the activity is built at the end of setUp, so its setup
        // already sees Wi-Fi and the gateway.
        SdkHost.connect(app, NetworkCapabilities.TRANSPORT_WIFI);
        // Stored as a string, as an EditTextPreference keeps it. commit() writes synchronously, so
        // the value is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("edittextPrefTimeLimit", "1").commit();
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiTestRunsToASavedShownResult() throws Exception {
        main.startToggle.performClick();
        // The server label ending in the gateway address is what marks the run as done; the limit
        // is 20000.
        assertTrue(await(() -> text(R.id.wifiServer).endsWith("127.0.0.1"), 20000));
        assertTrue(text(R.id.wifiResult).matches(".*\\d.*"));
        assertTrue(main.wifiSwitch.isEnabled() && !main.startToggle.isChecked());
        WifiDatabaseHelper db = new WifiDatabaseHelper(app);
        // One finished run gives exactly one saved timestamp.
        assertEquals(1, db.getTimestamps(true, false).size());

        // a second run, 3 s later, starts from zero on a cleared graph
        Thread.sleep(3000);
        main.startToggle.performClick();
        assertEquals(0, main.wifiSeries.getValues().length);
        assertTrue(await(() -> db.getTimestamps(true, false).size() == 2, 20000));
        // Index 1 is taken as the second run, so this relies on getTimestamps listing runs in the
        // order they were saved.
        NetworkInfo2 second = (NetworkInfo2) db.getRecordsByTimestamp(db.getTimestamps(true, false).get(1)).get(0);
        String[] points = second.getAvgGraphListItems().split(";");
        // Points are "x:y" items split by ";". With the time limit of 1 from setUp, a last x above
        // 2 would mean the second run's axis carried on from the first. The point text is the
        // failure message.
        assertTrue(points[points.length - 1], Double.parseDouble(points[points.length - 1].split(":")[0]) <= 2);
    }

    @Test
    public void switchesChooseTheTests() throws Exception {
        main.wifiSwitch.setChecked(false);
        main.startToggle.performClick();
        // With both switches off, the toggle springs back unchecked and tab 1 stays usable.
        assertTrue(!main.startToggle.isChecked() && main.tabHost.getTabWidget().getChildTabViewAt(1).isEnabled());
        // The Wi-Fi switch never greys out within the limit, so no run started.
        assertFalse(await(() -> !main.wifiSwitch.isEnabled(), 2000));

        main.internetSwitch.setChecked(true);
        // With only the Internet test chosen, the licence gate throws straight out of the click.
        RuntimeException gate = assertThrows(RuntimeException.class, () -> main.startToggle.performClick());
        assertTrue(gate.getMessage().startsWith("Not supported in free version"));
    }

    @Test
    public void wifiAndInternetRunStopsAtTheLicenceGate() {
        main.internetSwitch.setChecked(true);
        // Here the click itself does not throw; the Wi-Fi part runs first.
        main.startToggle.performClick();
        // The condition never holds, so the only way this passes is the gate's exception coming
        // out while await waits.
        RuntimeException gate = assertThrows(RuntimeException.class, () -> await(() -> false, 20000));
        assertTrue(gate.getMessage().startsWith("Not supported in free version"));
        // The Wi-Fi result is still saved even though the Internet part is stopped.
        assertEquals(1, new WifiDatabaseHelper(app).getTimestamps(true, false).size());
    }
}
