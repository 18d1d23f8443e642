/*
 * Shows details of the current Wi-Fi connection, or Ethernet mode, read through a
 * WifiInfoProvider. onCreate loads two preferences, builds the provider from them, wires the
 * refresh and close buttons and a preference listener, then fills the labels once with refreshInfo
 * and applies the theme. refreshInfo either resets the basic labels through bindInfoLabels when
 * there is no usable connection, or fills them from the provider and the current access point; the
 * extra link and band fields are shown only on Android R and later. Changing the Ethernet
 * preference updates the provider and refreshes; changing the skip-check preference only updates
 * the provider.
 */
package com.quasarel.android.localwifispeedtesterpro.fragments;

import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarel.android.localwifispeedtesterpro.R;

import app.wifi.WifiInfoProvider;

/**
 * Network Information Activity shows more detailed network information about WLAN.
 * The information displayed are based on the current network state.
 */
public class NetworkInfoActivity extends AppCompatActivity
{
    /**
     * Created in onCreate before the listener is registered and before the first refresh; both of
     * those use it.
     */
    private WifiInfoProvider wifiMonitor = null;
    /**
     * Passed to the provider inverted, so true here means the provider is built in non-Wi-Fi mode.
     */
    private boolean ethernetMode = false;
    private boolean skipConnectionCheck = false;

    /**
     * Kept in a field so the listener stays reachable, because SharedPreferences does not hold its
     * listeners strongly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;

    private Button refreshButton;
    private Button closeButton;
    /**
     * Used only to turn the connection frequency into a channel number.
     */
    private WifiInfoProvider.WifiAccessPoint channelHelper;
    private RelativeLayout rootLayout;

    /**
     * Return system emulator state (String comparison)
     * @return true if system is a virtual device, false otherwise.
     */
    private boolean isEmulator()
    {
        // Detects an emulator only by the "generic" prefix of the build fingerprint.
        return Build.FINGERPRINT.startsWith("generic");
    }

    /**
     * Load task-related preferences from shared preferences container
     */
    private void loadPreferences()
    {
        // Both flags default to false when the preference has never been set.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ethernetMode = sharedPreferences.getBoolean("checkboxPrefEthernetMode", false);
        skipConnectionCheck = sharedPreferences.getBoolean("checkboxPrefSkipConnectionCheck", false);
    }

    /**
     * Register preference listener
     */
    private void registerPrefListener()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Set up a listener whenever a key changes
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)          {
                // Reloads both flags before checking the key, so the branches below see the new
                // value; other keys reload them but change nothing else.
                loadPreferences();
                if (key.equals("checkboxPrefEthernetMode"))
                {
                    // Set new Ethernet mode setting for wifi object as well:
                    wifiMonitor.setWifi(!ethernetMode);
                    // refresh info:
                    refreshInfo();

                }
                else
                if (key.equals("checkboxPrefSkipConnectionCheck"))
                {
                    // Set new skip connection check setting for wifi object as well:
                    wifiMonitor.setOverrideConnected(skipConnectionCheck);
                    // No refresh here
                }
            }
        });

    }

    /**
     * Apply app theme
     * @param theme : "light" or "dark"
     */
    private void applyTheme(String theme) {
        if (theme.equals("light")) {
            rootLayout.setBackgroundResource(R.drawable.theme_drawable_light);
        } else {
            rootLayout.setBackgroundResource(R.drawable.theme_drawable_dark);
            utils.DialogUtils.applyDarkTheme(rootLayout, this);
        }
    }

    /**
     * Initialize text color for text views and set their labels to default values
     */
    private void bindInfoLabels()
    {
        // Resets only these nine labels to their plain descriptions; the standard, rx/tx, band,
        // quality, secured and channel-width fields keep their earlier text.
        TextView textView = findViewById(R.id.ssidText);
        TextView bssidText = findViewById(R.id.bssidText);
        TextView ipText = findViewById(R.id.ipText);
        TextView connectedSpeedText = findViewById(R.id.connectedSpeedText);
        TextView rssiText = findViewById(R.id.rssiText);
        TextView hiddenSSIDText = findViewById(R.id.hiddenSsidText);
        TextView connectedFrequencyText = findViewById(R.id.frequencyText);
        TextView connectedChannelText = findViewById(R.id.channelText);
        TextView wifiCapabilitesText = findViewById(R.id.wifiCapabilitiesText);

        // The SSID label's current color is the reference, and is copied back onto the RSSI,
        // frequency and channel labels.
        int textColor = textView.getCurrentTextColor();

        // reset labels
        textView.setText(getString(R.string.info_ssid_description));
        bssidText.setText(getString(R.string.info_bssid_description));
        ipText.setText(getString(R.string.info_ip_description));
        connectedSpeedText.setText(getString(R.string.info_connected_speed_description));
        rssiText.setText(getString(R.string.info_rssi_description));
        rssiText.setTextColor(textColor);
        hiddenSSIDText.setText(getString(R.string.info_hidden_ssid_description));
        connectedFrequencyText.setText(getString(R.string.info_connected_frequency_description));
        connectedFrequencyText.setTextColor(textColor);
        connectedChannelText.setText(getString(R.string.info_connected_channel_description));
        connectedChannelText.setTextColor(textColor);
        wifiCapabilitesText.setText(getString(R.string.info_connected_wifi_capabilities_default));


    }

    /**
     * Set-up close button
     */
    private void bindCloseButton()
    {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on Click
                NetworkInfoActivity.this.finish();
            }
        });
    }

    /**
     * Set-up refresh button
     */
    private void bindRefreshButton()
    {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on Click
                refreshInfo();
            }
        });
    }

    /**
     * Check connection state, get AP access parameters and fill label textviews, except some
     * values that requires API level R or onward
     */
    public void refreshInfo()
    {
        // On an emulator the connection checks below are skipped, but a null ap still resets the
        // labels.
        WifiInfoProvider.WifiAccessPoint ap = wifiMonitor.getCurrentAccessPoint();

        // Views are looked up on each refresh rather than cached in fields.
        TextView ssidText      = findViewById(R.id.ssidText);
        TextView bssidText     = findViewById(R.id.bssidText);
        TextView ipText        = findViewById(R.id.ipText);
        TextView linkSpeedText = findViewById(R.id.connectedSpeedText);
        TextView rssiText      = findViewById(R.id.rssiText);
        TextView ssidHiddenText=findViewById(R.id.hiddenSsidText);
        TextView frequencyText=findViewById(R.id.frequencyText);
        TextView channelText=findViewById(R.id.channelText);
        TextView capabilitiesText=findViewById(R.id.wifiCapabilitiesText);
        TextView wifiStandardText=findViewById(R.id.wifiStandardText);
        TextView secureText = findViewById(R.id.securedText);
        TextView channelWidth = findViewById(R.id.channelWidthText);
        TextView rxTxData = findViewById(R.id.rxTxLinkSpeed_txt);
        TextView rxData = findViewById(R.id.rxLinkSpeed_txt);
        TextView band5ghz = findViewById(R.id.is5GHzBand_txt);
        TextView band6ghz = findViewById(R.id.is6GHzBand_txt);
        TextView rssiQualityText = findViewById(R.id.rssi_quality_txt);
        TextView wifi5Support = findViewById(R.id.wifi5Enabled_txt);
        TextView wifi6Support = findViewById(R.id.wifi6Enabled_txt);

        // On a real device, or whenever ap is null, the labels reset if Wi-Fi is off, not
        // connected, or has no access point; only an emulator with a non-null ap skips these
        // checks.
        if(!isEmulator() || ap == null)
        {
            if(!wifiMonitor.isWifiEnabled() || !wifiMonitor.isWifiConnected() || ap == null)
            {
                bindInfoLabels();
                return;
            }
        }

        // first: clear wifi monitoring cache
        wifiMonitor.clearCache();

        // read ssid and connection info
        int linkSpeed;
        int frequency;
        int rssi;

        ssidText.setText(String.format("%s %s",getString(R.string.info_ssid_description), ap.getSsid()));
        bssidText.setText(String.format("%s %s", getString(R.string.info_bssid_description), ap.getBssid()));
        ipText.setText(String.format("%s %s",getString(R.string.info_ip_description), wifiMonitor.getIpAddressString()));
        // Read once and reused for both the dBm line and the quality percentage; "%%" prints a
        // literal percent sign.
        rssi = wifiMonitor.getRssi();
        rssiText.setText(String.format("%s %s dBm",getString(R.string.info_rssi_description), rssi));
        rssiQualityText.setText(String.format("%s %s%%",getString(R.string.info_rssi_quality_description), wifiMonitor.rssiToQuality(rssi)));
        ssidHiddenText.setText(String.format("%s %s",getString(R.string.info_hidden_ssid_description), wifiMonitor.isHiddenSsid()));
        // get frequency
        frequency = wifiMonitor.getConnectionFrequency();
        frequencyText.setText(String.format("%s %s MHz",getString(R.string.info_connected_frequency_description), frequency));
        // get wifi channel
        int channel = channelHelper.getChannelIndex(wifiMonitor.getConnectionFrequency());
        // The channel comes from a second frequency query, not from the frequency variable above.
        channelText.setText(String.format("%s %s", getString(R.string.info_connected_channel_description), channel));
        // capabilities
        capabilitiesText.setText(String.format("%s %s", getString(R.string.info_connected_wifi_capabilities_description), this.wifiMonitor.getCurrentCapabilities()));
        String wifiStandard;
        // Maps the platform standard constants to display names; any other value becomes "N/A".
        // The result is shown only on R and later.
        if(ap.getWifiStandard() == ScanResult.WIFI_STANDARD_LEGACY)
        {
            wifiStandard = "Legacy";
        } else if(ap.getWifiStandard() == ScanResult.WIFI_STANDARD_11N)
        {
            wifiStandard = "802.11n/WiFi 4";
        } else if(ap.getWifiStandard() == ScanResult.WIFI_STANDARD_11AC)
        {
            wifiStandard = "802.11ac/WiFi 5";
        } else if(ap.getWifiStandard() == ScanResult.WIFI_STANDARD_11AX)
        {
            wifiStandard = "802.11ax/WiFi 6";
        } else
        {
            wifiStandard = "N/A";
        }
        if(this.wifiMonitor.isEthernetMode()){
            // value is estimated
            linkSpeed = wifiMonitor.getLinkSpeed();
            // In Ethernet mode the link line also reports whether the Ethernet link is up.
            String eth_link_connected = "link connected";
            boolean eth_status = wifiMonitor.isEthernetUp();
            linkSpeedText.setText(String.format("%s %s Mbps (estimated), %s: %s",getString(R.string.info_connected_speed_description), linkSpeed, eth_link_connected, eth_status));
        }

        // The rx/tx speeds, band support and Wi-Fi generation fields below are filled and made
        // visible only from R on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            wifiStandardText.setText(String.format("%s %s",getString(R.string.info_connected_wifi_standard_description), wifiStandard));
            wifiStandardText.setVisibility(View.VISIBLE);

            // get rx values instead of connection speed if they are higher
            int maxRxLinkSpeed = wifiMonitor.getMaxRxSpeed();
            int maxTxLinkSpeed = wifiMonitor.getMaxTxSpeed();
            int rxLinkSpeed = wifiMonitor.getRxSpeed();
            int txLinkSpeed = wifiMonitor.getTxLinkSpeed();

            // Each direction shows the larger of its maximum and its current speed; for example,
            // max rx 866 and current rx 1200 display 1200.
            rxTxData.setText(String.format("%s %s/%s Mbps", getString(R.string.info_Tx_Rx_Link_peed_description),
                    (maxRxLinkSpeed < rxLinkSpeed) ? rxLinkSpeed : maxRxLinkSpeed,
                    (maxTxLinkSpeed < txLinkSpeed) ? txLinkSpeed : maxTxLinkSpeed));
            rxTxData.setVisibility(View.VISIBLE);
            rxData.setText(String.format("%s %s/%s Mbps", getString(R.string.info_Rx_Tx_Link_peed_description), rxLinkSpeed, txLinkSpeed));
            rxData.setVisibility(View.VISIBLE);
            // From R on, the single link-speed line is hidden and the two rx/tx lines take its
            // place.
            linkSpeedText.setVisibility(View.GONE);

            band5ghz.setText(String.format("%s %s", getString(R.string.info_support_band5), this.wifiMonitor.is5GHzSupported()));
            band5ghz.setVisibility(View.VISIBLE);

            band6ghz.setText(String.format("%s %s", getString(R.string.info_support_band6), this.wifiMonitor.is6GHzSupported()));
            band6ghz.setVisibility(View.VISIBLE);

            wifi5Support.setText(String.format("%s %s", getString(R.string.info_support_wifi5), this.wifiMonitor.isWifi5Supported()));
            wifi5Support.setVisibility(View.VISIBLE);

            wifi6Support.setText(String.format("%s %s", getString(R.string.info_support_wifi6), this.wifiMonitor.isWifi6Supported()));
            wifi6Support.setVisibility(View.VISIBLE);
        }
        else
        {
            // get normal link speed
            linkSpeed = wifiMonitor.getLinkSpeed();
            linkSpeedText.setText(String.format("%s %s Mbps",getString(R.string.info_connected_speed_description), linkSpeed));

        }
        // Security and channel width are filled on every API level, taken from the access point
        // object.
        secureText.setText(String.format("%s %s",getString(R.string.info_secured_description), ap.isSecure()));
        channelWidth.setText(String.format("%s %s MHz", getString(R.string.info_channel_width_description), ap.getChannelWidth()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // loadPreferences must run before the provider is built, because the constructor needs the
        // Ethernet flag.
        setContentView(R.layout.network_info_layout);

        // get default preference values
        loadPreferences();

        // initialize wifi monitor
        wifiMonitor = new WifiInfoProvider(this, !ethernetMode);
        // The skip-check flag is copied into the provider here and again whenever its preference
        // changes.
        wifiMonitor.setOverrideConnected(skipConnectionCheck);

        refreshButton = findViewById(R.id.buttonRefreshInfo);
        this.bindRefreshButton();

        // Created before refreshInfo runs, since refreshInfo uses it for the channel.
        channelHelper = new WifiInfoProvider.WifiAccessPoint();

        rootLayout = findViewById(R.id.top_layout);

        closeButton = findViewById(R.id.buttonCloseInfoActivity);
        closeButton.requestFocus();
        bindCloseButton();
        registerPrefListener();
        // Fills the labels once at startup; after that they change only through the refresh button
        // or the Ethernet-mode preference.
        refreshInfo();

        // Finally: set color scheme
        applyTheme(utils.DialogUtils.getSelectedTheme(this));
    }

}
