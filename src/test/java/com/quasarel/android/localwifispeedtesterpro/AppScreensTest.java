package com.quasarel.android.localwifispeedtesterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.LinkMovementMethod;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphViewSeries;
import com.quasarel.android.localwifispeedtesterpro.fragments.GraphActivityForResult;
import com.quasarel.android.localwifispeedtesterpro.fragments.NetworkInfoActivity;
import com.quasarel.android.localwifispeedtesterpro.gui.TextProgressBar;
import com.quasarel.android.localwifispeedtesterpro.providers.WSTContentProvider;
import com.quasarel.android.localwifispeedtesterpro.settings.Info;
import com.quasarel.android.localwifispeedtesterpro.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Drives the app's screens through Robolectric, with RealTabHost shadows in place of the default
 * tab host ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AppScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // Returns the class of the activity the menu item started. If nothing was started,
    // getNextStartedActivity gives null and this throws.
    private static String opened(MainFragmentActivity main, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsTabsAndMenuOpensEachScreen() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The tests below rely on the monitor, lan and history tags.
        assertEquals(4, main.tabHost.getTabWidget().getTabCount());
        assertTrue(main.findViewById(R.id.speedMeter).isShown() && main.findViewById(R.id.wifiSwitch).isShown());
        assertEquals(Preferences.class.getName(), opened(main, R.id.menu_settings));
        assertEquals(Info.class.getName(), opened(main, R.id.menu_about));
        assertEquals(NetworkInfoActivity.class.getName(), opened(main, R.id.menu_network_info));
    }

    // Clicks the preference with this key as the list would, which opens its dialog. If no item
    // has the key, nothing is clicked.
    private static void tap(PreferenceScreen screen, String key) {
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof Preference && key.equals(((Preference) items.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
    }

    /** The dialog opens with its default checked; choosing the last button and OK saves its label. */
    private void chooseLast(String key, int groupId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(groupId);
        assertTrue(key, group.getCheckedRadioButtonId() != -1);
        RadioButton last = (RadioButton) group.getChildAt(group.getChildCount() - 1);
        last.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's save reaches the preferences through the main looper, so idle it before
        // reading them.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved value is the button's label text, not its id.
        assertEquals(last.getText().toString(), PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
    }

    @Test
    public void settingsSaveEachRadioDialog() {
        Preferences settings = Robolectric.buildActivity(Preferences.class,
                new Intent(app, Preferences.class).putExtra("openTransferSettings", true)).setup().get();
        // openTransferSettings opens the first transfer setting straight away
        chooseLast("radioGroupPrefTransferSize", R.id.transferSizePref_radioGroup);
        // Message length and sampling time live in the nested transfer screen; the other three
        // keys are on the top screen.
        PreferenceScreen transfer = (PreferenceScreen) settings.findPreference("PerformancePrefNetworkSettings");
        tap(transfer, "radioGroupPrefMessageLength");
        chooseLast("radioGroupPrefMessageLength", R.id.messageLengthPref_radioGroup);
        tap(transfer, "radioGroupPrefSamplingTime");
        chooseLast("radioGroupPrefSamplingTime", R.id.samplingTime_radioGroup);
        String[] keys = {"radioGroupPrefDataRateUnits", "radioGroupPrefTheme", "radioGroupPrefLocality"};
        int[] groups = {R.id.dataRateUnitsPref_radioGroup, R.id.themePref_radioGroup, R.id.localityPref_radioGroup};
        for (int i = 0; i < keys.length; i++) {
            tap(settings.getPreferenceScreen(), keys[i]);
            chooseLast(keys[i], groups[i]);
        }
        // The last theme button is dark.
        assertEquals("dark", utils.DialogUtils.getSelectedTheme(app));

        // the dark main screen: light labels on its background, buttons keep their own dark label
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        int light = app.getColor(R.color.default_foreground_color_dark);
        assertEquals(light, main.wifiSwitch.getCurrentTextColor());
        assertNotEquals(light, main.startToggle.getCurrentTextColor());
        assertNotEquals(light, ((TextView) main.findViewById(R.id.discoverButton)).getCurrentTextColor());
    }

    @Test
    public void aboutShowsClickableLinks() {
        Info about = Robolectric.buildActivity(Info.class).setup().get();
        TextView mail = about.findViewById(R.id.support_email_address);
        // The address text must contain an @.
        assertTrue(mail.getText().toString().contains("@"));
        assertTrue(mail.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((TextView) about.findViewById(R.id.github_address)).getMovementMethod() instanceof LinkMovementMethod);
    }

    /** Wi-Fi "TestNet" connected, channel 6, as the device would report it. */
    private void connectWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("TestNet");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setNetworkId(1);
        // 2437 MHz is 2412 + 5 × 5, so it is channel 6 in the 2.4 GHz band, as the screen must
        // show.
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setRssi(-55);
        // The scan result repeats the connected BSSID and frequency. Its WPA2 capabilities are
        // what make the screen report "Secured: true".
        ScanResult ap = new ScanResult();
        ap.SSID = "TestNet";
        ap.BSSID = "02:00:00:00:00:01";
        ap.frequency = 2437;
        ap.level = -55;
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkInfoShowsTheConnectedAccessPoint() {
        connectWifi();
        NetworkInfoActivity screen = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
        assertEquals("SSID: TestNet", ((TextView) screen.findViewById(R.id.ssidText)).getText().toString());
        assertEquals("BSSID: 02:00:00:00:00:01", ((TextView) screen.findViewById(R.id.bssidText)).getText().toString());
        assertEquals("Channel: 6", ((TextView) screen.findViewById(R.id.channelText)).getText().toString());
        assertEquals("Secured: true", ((TextView) screen.findViewById(R.id.securedText)).getText().toString());
    }

    @Test
    public void monitorTabShowsTheWifiEverySecond() throws InterruptedException {
        connectWifi();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.tabHost.setCurrentTabByTag("monitor");
        // This is a real sleep because the poller ticks on wall-clock time; 2.5 s covers at least
        // two one-second ticks. Idling afterwards delivers the text the poller posted.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) main.findViewById(R.id.monitorText)).getText().toString().startsWith("SSID: TestNet,"));
        // Stop the poller so it does not keep running after the test.
        main.pollTask.stop();
    }

    @Test
    public void ratingPromptFromTheThirdLaunch() {
        for (int launch = 1; launch <= 3; launch++) {
            // Each launch is a new activity over the same preferences. The poller is stopped on
            // every launch, and only the third launch shows the prompt.
            Robolectric.buildActivity(MainFragmentActivity.class).setup().get().pollTask.stop();
            assertEquals(launch == 3, ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rate_now_button).isShown());
    }

    @Test
    public void graphWithoutDataClosesWithAMessage() {
        // With no extras there is no data, so the activity finishes at once.
        GraphActivityForResult graph = Robolectric.buildActivity(GraphActivityForResult.class).setup().get();
        assertTrue(graph.isFinishing());
        assertEquals("No data for graph! Please run a newer test.", ShadowToast.getTextOfLatestToast());
    }

    private static ContentValues result(String ssid) {
        ContentValues v = new ContentValues();
        v.put("_ssid", ssid);
        v.put("_mode", "WIFI");
        // Speed is in kbit/s: 12500.0 is shown as 12.50 Mbit/s.
        v.put("_speed", "12500.0");
        // 16000 kbit is 2,000,000 bytes, shown as "Size: 2 MB".
        v.put("_sent_data_size", "16000");
        // Graph points are time:value pairs, each ended by a semicolon.
        v.put("_avg_graph_list_items", "0.5:10000.0;1.0:12500.0;");
        v.put("_current_graph_list_items", "0.5:10000.0;1.0:15000.0;");
        v.put("_wifi_channel", "6");
        v.put("_wifi_frequency", "2437");
        v.put("_data_rate_unit", "0");
        return v;
    }

    @Test
    public void savedResultOpensItsGraph() {
        app.getContentResolver().insert(WSTContentProvider.contentUri, result("TestNet"));
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.tabHost.setCurrentTabByTag("history");
        ListView list = main.findViewById(R.id.historyList);
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("WIFI, TestNet: 12.50 Mbit/s", row.getText().toString());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));

        Intent intent = shadowOf(main).getNextStartedActivity();
        GraphActivityForResult graph = Robolectric.buildActivity(GraphActivityForResult.class, intent).setup().get();
        assertEquals("SSID: TestNet, Mode: WIFI", ((TextView) graph.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Frequency: 2437", ((TextView) graph.findViewById(R.id.graphFrequencyText)).getText().toString());
        assertEquals("Channel: 6", ((TextView) graph.findViewById(R.id.graphChannelText)).getText().toString());
        assertEquals("Size: 2 MB", ((TextView) graph.findViewById(R.id.sizeText)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) graph.findViewById(R.id.graph_inner_layout)).getChildCount());
    }

    @Test
    public void graphKeepsFractionalSpeeds() {
        String p = app.getPackageName() + ".fragments.";
        GraphActivityForResult graph = Robolectric.buildActivity(GraphActivityForResult.class, new Intent(app, GraphActivityForResult.class)
                .putExtra(p + "avg_speed", "0.6").putExtra(p + "SSID", "TestNet")
                .putExtra(p + "current_graph_list_items", "0.5:0.4;1.0:0.8;")).setup().get();
        // currentSeries is private, so reflection reads it.
        GraphViewSeries current = ReflectionHelpers.getField(graph, "currentSeries");
        // The last point of "0.5:0.4;1.0:0.8;" must stay 0.8, which integer parsing would turn
        // into 0.
        assertEquals(0.8, current.getValues()[current.getValues().length - 1].getY(), 1e-9);
    }

    @Test
    public void progressBarRedrawsOnNewText() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        TextProgressBar bar = main.findViewById(R.id.progressBar);
        // Clear the flag first, so that only an invalidation caused by setText is seen.
        shadowOf(bar).clearWasInvalidated();
        bar.setText("50 %");
        assertTrue(shadowOf(bar).wasInvalidated());
        main.pollTask.stop();
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletes() {
        ContentResolver resolver = app.getContentResolver();
        // Keeps the URI of row "A" for the update and delete below.
        Uri first = Uri.withAppendedPath(WSTContentProvider.contentUri, resolver.insert(WSTContentProvider.contentUri, result("A")).toString());
        resolver.insert(WSTContentProvider.contentUri, result("B"));
        Cursor all = resolver.query(WSTContentProvider.contentUri, new String[]{"_ssid"}, null, null, null);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("B", all.getString(0)); // newest first

        ContentValues rename = new ContentValues();
        rename.put("_ssid", "C");
        // A URI for a single row updates exactly one row.
        assertEquals(1, resolver.update(first, rename, null, null));
        Cursor one = resolver.query(first, new String[]{"_ssid"}, null, null, null);
        one.moveToFirst();
        assertEquals("C", one.getString(0));

        // After this delete only "B" remains.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.query(WSTContentProvider.contentUri, null, null, null, null).getCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void providerRefusesOtherPaths() {
        // Insert takes only the collection URI; a path with a row id throws.
        app.getContentResolver().insert(Uri.withAppendedPath(WSTContentProvider.contentUri, "1"), result("A"));
    }
}
