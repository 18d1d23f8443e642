/*
 * Collects Wi-Fi and Ethernet connection details, such as link speeds, frequencies, addresses,
 * SSID and BSSID, and scanned access points, from WifiManager, ConnectivityManager, DhcpInfo,
 * network interfaces and sysfs. The wifi flag, set through setWifi, decides which path each query
 * takes. In Ethernet mode most queries return N/A, 0, false or a fixed 100 Mbps without touching
 * the WifiManager. Scan results become WifiAccessPoint objects in a ScanResultList, which supports
 * BSSID lookup and channel-overlap tests. Queries such as getCurrentFrequency and
 * getCurrentCapabilities match the connected BSSID against that list. When cachedScanList or
 * cachedSsid is non-null it takes precedence over live queries and also makes the provider count
 * as connected; clearCache drops both.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class WifiInfoProvider {
    Context context;
    boolean wifi;
    /**
     * Fetched by setWifi only when wifi mode is on, so it stays null until setWifi(true) runs;
     * Wi-Fi queries depend on the wifi flag to avoid touching it otherwise.
     */
    WifiManager wifiManager = null;
    /**
     * When true, the is*Connected checks and isNetworkActive report connected without asking
     * ConnectivityManager, and getEffectiveSpeed raises results of 100 or less to 300.
     */
    boolean overrideConnected;
    boolean locked;
    /**
     * Signal floor in dBm that scan entries must be strictly above, so with -100 an access point
     * at exactly -100 dBm is dropped.
     */
    int minLevel;
    ScanResultList cachedScanList;
    String cachedSsid;

    /**
     * Defaults are set before setWifi so that setWifi sees a null wifiManager and loads it when
     * wifi is true; the wifi argument reaches the field only through setWifi.
     */
    public WifiInfoProvider(Context context, boolean wifi) {
        this.wifi = true;
        this.overrideConnected = false;
        this.locked = false;

        this.minLevel = -100;
        this.cachedScanList = null;
        this.cachedSsid = null;

        this.context = context;
        this.setWifi(wifi);
    }

    private boolean isConnectedToNetwork() {
        // A cached scan list counts as connected without any query. Otherwise a network id of -1
        // from getConnectionInfo means no network is attached. A SecurityException is logged and
        // treated as not connected. Every shown caller checks the wifi flag first.
        if (cachedScanList != null) {
            return true;
        } else {
            WifiInfo wifiInfo = null;
            try {
                wifiInfo = wifiManager.getConnectionInfo();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            return wifiInfo != null && wifiInfo.getNetworkId() != -1;
        }
    }

    private List getScanResults() {
        // Returns null rather than an empty list when there is no manager or the permission check
        // fails; both callers test for null before looping.
        if (wifiManager != null) {
            try {
                return wifiManager.getScanResults();
            } catch (SecurityException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // Converter
    private int channelWidthToMhz(int width) {
        // Maps ScanResult channel-width codes to MHz: 1 gives 40, 2 gives 80, 3 and 4 give 160,
        // and 0 or any other code gives 20. For example code 2 gives 80, which WifiAccessPoint
        // later halves to 40 when computing band bounds.
        int result;
        switch (width) {
            case 1:
                result = 40;
                break;
            case 2:
                result = 80;
                break;
            case 3:
            case 4:
                result = 160;
                break;
            default:
                result = 20;
                break;
        }
        return result;
    }

    // Network information:
    public int getTxLinkSpeed() {
        // The transmit speed needs API 30. Older systems, a missing WifiInfo or a non-positive
        // value all give 0, while Ethernet mode reports a fixed 100.
        if (this.wifi) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            return (Build.VERSION.SDK_INT >= 30 && wifiInfo != null && wifiInfo.getTxLinkSpeedMbps() > 0) ? wifiInfo.getTxLinkSpeedMbps() : 0;
        } else {
            return 100;
        }
    }
    
    public boolean is5GHzSupported() {
        if (this.wifi) {
            boolean res = wifiManager.is5GHzBandSupported();
            // Force 5GHz support based on scan results:
            if (!res) {
                // Any scanned entry above 4000 MHz counts here, 6 GHz included. getScanResultList
                // returns an empty list rather than null, so with no results the loop simply finds
                // nothing.
                ArrayList list = this.getScanResultList().getAccessPoints();
                for (int i = 0; i < list.size(); i++) {
                    if (((WifiAccessPoint) list.get(i)).getFrequency() > 4000) {
                        return true;
                    }
                }
            }
            return res;
        } else {
            return false;
        }
    }

    public boolean is6GHzSupported() {
        // is6GHzBandSupported needs API 30; below that, or in Ethernet mode, the answer is false
        // even while connected on 6 GHz.
        if (this.wifi && Build.VERSION.SDK_INT >= 30) {
            // Force 6GHz support if the current frequency is 6GHz:
            return wifiManager.is6GHzBandSupported() || this.is6GHzFrequency();
        } else {
            return false;
        }
    }
    
    public boolean is6GHzFrequency() {
        // The frequency comes from the connected BSSID's scan entry or from WifiInfo, and is 0
        // when not connected, which gives false.
        return this.getCurrentFrequency() >= 5925;
    }
    
    public boolean isEthernetUp() {
        // If the operstate file cannot be read, readFileText yields an empty string and the result
        // is false. The test is a substring match after the newline is removed.
        String carrier = this.readFileText(String.format(Locale.US, "%s/%s/operstate", "/sys/class/net/", "eth0")).replace("\n", "");
        return carrier.contains("up");
    }

    public boolean isEthernetConnected() {
        if (this.overrideConnected) {
            return true;
        } else {
            // Only the single active network is inspected, so an Ethernet link that is up but not
            // the default network reads as not connected.
            ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;
        }
    }

    public boolean isEthernetMode() {
        // Depends only on the wifi flag, not on the state of any interface.
        return !this.isWifi();
    }

    public boolean isMobileConnected() {
        if (this.overrideConnected) {
            return true;
        } else {
            ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }

    public boolean isNetworkActive() {
        if (this.overrideConnected) {
            return true;
        } else {
            ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also accepts a network still being set up, unlike the
            // is*Connected checks. In Wi-Fi mode only a Wi-Fi active network counts, and in
            // Ethernet mode only an Ethernet one, so mobile data gives false in both modes.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                if (this.wifi) {
                    return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isWifi5Supported() {
        if (this.wifi && Build.VERSION.SDK_INT >= 30) {
            // isWifiStandardSupported needs API 30, so older devices report no Wi-Fi 5 or Wi-Fi 6
            // support regardless of hardware.
            return wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC);
        } else {
            return false;
        }
    }

    public boolean isWifi6Supported() {
        if (this.wifi && Build.VERSION.SDK_INT >= 30) {
            return wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX);
        } else {
            return false;
        }
    }

    public boolean isWifiConnected() {
        if (this.overrideConnected) {
            return true;
        } else {
            ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    public boolean isWifiEnabled() {
        // Ethernet mode answers false without touching wifiManager, which may still be null then.
        return this.wifi ? this.wifiManager.isWifiEnabled() : false;
    }

    public String readFileText(String path) {
        // Each line gets a trailing newline added back, so a one-line file containing up yields up
        // followed by a newline. A missing or unreadable file is logged and gives an empty string
        // rather than null, so callers can call string methods on the result directly.
        try {
            FileInputStream fis = new FileInputStream(new File(path));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");
            }
            fis.close();
            return sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Options:
    public void setWifi(boolean wifi) {
        this.wifi = wifi;
        // Auto-load the WifiManager:
        if (this.wifi && this.wifiManager == null) {
            this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        }
    }
    
    public void clearCache() {
        // After this, connection state, BSSID and scan lists come from live queries again.
        this.cachedScanList = null;
        this.cachedSsid = null;
    }

    public void setOverrideConnected(boolean val) {
        this.overrideConnected = val;
    }
    
    public void startWifiScan() {
        // A scan is requested only in Wi-Fi mode while connected or holding a cached list. The
        // boolean returned by startScan is ignored and any exception is logged, so callers get no
        // signal whether a scan started; results are read later through getScanResultList.
        if (this.wifi && isConnectedToNetwork()) {
            try {
                this.wifiManager.startScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Get the current list of scan results:
    public ScanResultList getScanResultList() {
        if (cachedScanList != null) {
            // A cached list is returned as it is, without applying minLevel again.
            return cachedScanList;
        }
        // With no cache, a fresh list is built on every call and is not stored in cachedScanList,
        // so repeated callers each pay for a full conversion.
        ScanResultList result = new ScanResultList();
        if (this.wifi) {
            List scanResults = this.getScanResults();
            if (scanResults != null) {
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = (ScanResult) scanResults.get(i);
                    // Strictly greater than minLevel: with the default -100, entries at -105 or
                    // -100 are skipped and one at -99 is kept.
                    if (scanResult.level > this.minLevel) {
                        WifiAccessPoint ap = new WifiAccessPoint();
                        ap.setBssid(scanResult.BSSID);
                        ap.setFrequency(scanResult.frequency);
                        ap.setLevel(scanResult.level);
                        ap.setSsid(scanResult.SSID);
                        ap.setCapabilities(scanResult.capabilities);
                        // The width is stored in MHz together with both center frequencies, so
                        // that overlap bounds can be derived later.
                        ap.setChannelWidth(this.channelWidthToMhz(scanResult.channelWidth));
                        ap.setCenterFreq0(scanResult.centerFreq0);
                        ap.setCenterFreq1(scanResult.centerFreq1);
                        ap.setMcResponder(scanResult.is80211mcResponder());
                        ap.setRangingResponder(scanResult.is80211mcResponder());
                        ap.setVenueName(scanResult.venueName);
                        ap.setOperatorName(scanResult.operatorFriendlyName);
                        // getWifiStandard exists from API 30; older devices keep the default of 0.
                        if (Build.VERSION.SDK_INT >= 30) {
                            ap.setWifiStandard(scanResult.getWifiStandard());
                        }
                        result.add(ap);
                    }
                }
            }
        }
        return result;
    }

    public String getBssid() {
        // A non-null cachedSsid is returned in place of a live lookup. Otherwise the BSSID comes
        // from WifiInfo, with N/A for a missing info or BSSID, and Ethernet mode returns its own
        // text.
        if (cachedSsid != null) {
            return cachedSsid;
        } else if (this.wifi && this.isConnectedToNetwork()) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            return wifiInfo != null ? (wifiInfo.getBSSID() == null ? "N/A" : wifiInfo.getBSSID()) : "N/A";
        } else {
            return !this.wifi ? "N/A (Ethernet mode)" : "N/A";
        }
    }

    public String getDhcpIpAddress() {
        if (this.wifi && this.isConnectedToNetwork()) {
            DhcpInfo dhcpInfo = this.wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                int ipAddress = dhcpInfo.ipAddress & dhcpInfo.netmask | ~dhcpInfo.netmask;
                byte[] ipByteArray = new byte[4];
                // DhcpInfo packs the first octet into the lowest byte, so shifting by k * 8 and
                // truncating to a byte fills the array in dotted order.
                for (int k = 0; k < 4; ++k) {
                    ipByteArray[k] = (byte)(ipAddress >> k * 8);
                }

                try {
                    return InetAddress.getByAddress(ipByteArray).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // A conversion failure, missing DHCP info or no connection all give the
                    // limited broadcast address.
                    return "255.255.255.255";
                }
            } else {
                return "255.255.255.255";
            }
        } else {
            return "255.255.255.255";
        }
    }

    public String getCurrentCapabilities() {
        if (this.wifi && isConnectedToNetwork()) {
            // Capabilities come from the scan entry whose BSSID matches the connected one. An
            // access point missing from the latest scan, or filtered out by minLevel, gives N/A.
            String bssid = this.getBssid();
            ScanResultList results = this.getScanResultList();
            WifiAccessPoint ap = results.findByBssid(bssid);
            return ap != null ? ap.getCapabilities() : "N/A";
        } else {
            return "N/A";
        }
    }

    public WifiAccessPoint getCurrentAccessPoint() {
        if (this.wifi && isConnectedToNetwork()) {
            // Returns null when the connected BSSID has no entry in the scan list, for example
            // when the signal was at or below minLevel.
            ScanResultList results = this.getScanResultList();
            if (this.cachedScanList != null && this.cachedSsid != null) {
                return results.findByBssid(this.getBssid());
            } else {
                return results.findByBssid(this.getBssid());
            }
        } else {
            return null;
        }
    }

    public int getCurrentFrequency() {
        if (this.wifi && isConnectedToNetwork()) {
            // Without a cache, each call rebuilds the scan list, and is6GHzFrequency and
            // is6GHzSupported inherit that cost. A scan frequency of 0 from a missing entry
            // triggers the WifiInfo fallback, which may itself return 0.
            String bssid = this.getBssid();
            ScanResultList results = this.getScanResultList();
            WifiAccessPoint ap = results.findByBssid(bssid);
            int f = ap != null ? ap.getFrequency() : 0;
            // Fall back to the current frequency from the Connection Info:
            if (f == 0) {
                f = this.getConnectionFrequency();
            }
            return f;
        } else {
            return 0;
        }
    }

    public int getConnectionFrequency() {
        // Guarded only by a null manager, not by the wifi flag or the connection state, so it can
        // report a value in Ethernet mode if the manager was loaded earlier. The value is in MHz.
        if (wifiManager != null) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            return wifiInfo != null ? wifiInfo.getFrequency() : 0;
        } else {
            return 0;
        }
    }

    public String getGatewayAddress() {
        if (this.wifi && isConnectedToNetwork()) {
            DhcpInfo dhcpInfo = this.wifiManager.getDhcpInfo();
            // formatIpAddress reads the int in the same low-byte-first order that DhcpInfo uses.
            return dhcpInfo != null ? Formatter.formatIpAddress(dhcpInfo.gateway) : "N/A";
        } else {
            return "N/A";
        }
    }

    public boolean isHiddenSsid() {
        if (this.wifi && isConnectedToNetwork()) {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            return info != null ? info.getHiddenSSID() : false;
        } else {
            return false;
        }
    }

    public String getIpAddressString() {
        if (this.wifi && isConnectedToNetwork()) {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            if (info != null) {
                int ip = info.getIpAddress();
                // WifiInfo stores the first octet in the low byte, so masking from the bottom up
                // gives dotted order. For example 0x1701A8C0 prints as 192.168.1.23.
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 255, ip >> 8 & 255, ip >> 16 & 255, ip >> 24 & 255);
            } else {
                return "N/A";
            }
        } else {
            return !this.wifi ? this.getLocalIpAddresses().toString() : "N/A";
        }
    }

    public int getLinkSpeed() {
        if (this.wifi) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            // WifiInfo reports an unknown speed as a negative value, so anything of 0 or below is
            // returned as 0; unlike most queries, this one does not check the connection state.
            return (wifiInfo != null && wifiInfo.getLinkSpeed() > 0) ? wifiInfo.getLinkSpeed() : 0;
        } else {
            return 100;
        }
    }

    public List getLocalIpAddresses() {
        ArrayList<String> addrList = new ArrayList<>();
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    // Only non-loopback, site-local addresses are kept, that is the private IPv4
                    // ranges such as 10.x.x.x and 192.168.x.x, so public and link-local addresses
                    // are skipped. On any exception it logs and returns what it gathered so far.
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress.isSiteLocalAddress()) {
                            addrList.add(inetAddress.getHostAddress().toString());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return addrList;
    }

    public int getMaxRxSpeed() {
        if (this.wifi) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            // Supported maximum receive speed, which needs API 30 and a positive value, otherwise
            // 0; Ethernet mode gives 100.
            return (Build.VERSION.SDK_INT >= 30 && wifiInfo != null && wifiInfo.getMaxSupportedRxLinkSpeedMbps() > 0) ? wifiInfo.getMaxSupportedRxLinkSpeedMbps() : 0;
        } else {
            return 100;
        }
    }

    public int getMaxTxSpeed() {
        if (this.wifi) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            // Same rules as getMaxRxSpeed, applied to the supported maximum transmit speed.
            return (Build.VERSION.SDK_INT >= 30 && wifiInfo != null && wifiInfo.getMaxSupportedTxLinkSpeedMbps() > 0) ? wifiInfo.getMaxSupportedTxLinkSpeedMbps() : 0;
        } else {
            return 100;
        }
    }

    public boolean isWifi() {
        return this.wifi;
    }

    public String getConnectionType() {
        return this.wifi ? "Wifi" : "Ethernet";
    }

    public ScanResultList scanAccessPoints(boolean noOverlap) {
        // Builds a filtered list from the cache when one exists, otherwise from live results. In
        // both paths an entry must be above minLevel. When noOverlap is true, only entries whose
        // band overlaps the current access point are kept, and with no current access point
        // overlaps returns false, so the list comes back empty.
        ScanResultList result = new ScanResultList();
        if (this.cachedScanList != null) {
            ArrayList list = this.cachedScanList.getAccessPoints();

            for (int i = 0; i < list.size(); ++i) {
                WifiAccessPoint ap = (WifiAccessPoint)list.get(i);
                // The current access point is looked up again for each entry; here a cached list
                // exists, so each lookup reuses it.
                if (!noOverlap || result.overlaps(this.getCurrentAccessPoint(), ap)) {
                    if (ap.getLevel() > this.minLevel) {
                        result.add(ap);
                    }
                }
            }
        } else if (this.wifi) {
            List scanResults = this.getScanResults();
            if (scanResults != null) {
                for (int i = 0; i < scanResults.size(); ++i) {
                    ScanResult scanResult = (ScanResult) scanResults.get(i);
                    // Live entries here copy fewer fields than getScanResultList does: no
                    // responder flags, venue, operator or Wi-Fi standard.
                    WifiAccessPoint ap = new WifiAccessPoint();
                    ap.setBssid(scanResult.BSSID);
                    ap.setFrequency(scanResult.frequency);
                    ap.setLevel(scanResult.level);
                    ap.setSsid(scanResult.SSID);
                    ap.setCapabilities(scanResult.capabilities);
                    ap.setChannelWidth(this.channelWidthToMhz(scanResult.channelWidth));
                    ap.setCenterFreq0(scanResult.centerFreq0);
                    ap.setCenterFreq1(scanResult.centerFreq1);
                    // Without a cache, each getCurrentAccessPoint call rebuilds the whole scan
                    // list, so this filter costs one full conversion per scanned entry.
                    if (!noOverlap || result.overlaps(this.getCurrentAccessPoint(), ap)) {
                        if (ap.getLevel() > this.minLevel) {
                            result.add(ap);
                        }
                    }
                }
            }
        }

        return result;
    }

    public int getRssi() {
        if (this.wifi && isConnectedToNetwork()) {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            if (info != null) {
                // RSSI in dBm. A 0 result stands for both not connected and missing info.
                return info.getRssi();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getRxSpeed() {
        if (this.wifi) {
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            return (Build.VERSION.SDK_INT >= 30 && wifiInfo != null && wifiInfo.getRxLinkSpeedMbps() > 0) ? wifiInfo.getRxLinkSpeedMbps() : 0;
        } else {
            return 100;
        }
    }

    public String getSsid() {
        if (this.wifi && this.isConnectedToNetwork()) {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            if (info != null) {
                String name = info.getSSID();
                if (name == null) {
                    return "N/A";
                } else {
                    // getSSID wraps UTF-8 names in double quotes, which are stripped here, so
                    // "Home" becomes Home. Any other text the platform returns passes through
                    // apart from quote removal.
                    name = name.replace("\"", "");
                    return name;
                }
            } else {
                return "N/A";
            }
        } else {
            return !this.wifi ? "N/A (Ethernet mode)" : "N/A";
        }
    }

    // Maps dBm linearly to a 0-100 quality between -100 and -50 dBm, clamped below -95 and above -50:
    public int rssiToQuality(int signalLevel) {
        if (signalLevel <= -95) {
            return 0;
        } else if (signalLevel >= -50) {
            return 100;
        } else {
            // For example -70 dBm gives (-70 + 100) * 2 = 60, and -94 gives 12, while -95 is
            // clamped to 0.
            return (signalLevel + 100) * 2;
        }
    }

    public int getEffectiveSpeed(boolean scaled) {
        double speedModifier;
        // The scaled variant multiplies the Wi-Fi link speed by 0.7; Ethernet ignores the factor.
        if (scaled) {
            speedModifier = 0.7;
        } else {
            speedModifier = 1.0;
        }

        int phySpeed = this.getLinkSpeed();
        if (this.wifi) {
            double scaledSpeed = phySpeed * speedModifier;
            // Wi-Fi results are floored at 100. A 144 Mbps link scaled by 0.7 gives 100.8,
            // truncated to 100, and 120 Mbps scaled gives 84, which is raised to 100. Ethernet
            // keeps the fixed 100 from getLinkSpeed.
            phySpeed = scaledSpeed > 100.0 ? (int) scaledSpeed : 100;
        }

        // With overrideConnected set, any result of 100 or less is reported as 300, so the Wi-Fi
        // floor becomes 300 in that mode.
        return this.overrideConnected && phySpeed <= 100 ? 300 : phySpeed;
    }

    public int getMaxSpeed() {
        int phySpeed = this.getPhyRate();
        if (Build.VERSION.SDK_INT >= 30) {
            int max = this.getMaxTxSpeed();
            int real = this.getTxLinkSpeed();
            // The supported maximum is used only when it and the current transmit speed are both
            // positive and the current speed does not exceed it. For example, a max of 1201 with a
            // tx of 864 gives 1201, while a tx of 0 falls back to the getPhyRate step.
            return max > 0 && real > 0 && real <= max ? max : phySpeed;
        } else {
            return phySpeed;
        }
    }

    public int getPhyRate() {
        int linkSpeed = this.getLinkSpeed();
        if (this.wifi) {
            // Rounds the link speed up to the next value on a fixed ladder: 65 Mbps gives 72, 300
            // gives 433 and 1200 gives 1733. An unknown speed, reported as 0 by getLinkSpeed,
            // lands on the first step, 54.
            if (linkSpeed <= 54) {
                return 54;
            } else if (linkSpeed <= 72) {
                return 72;
            } else if (linkSpeed <= 200) {
                return 200;
            } else if (linkSpeed <= 433) {
                return 433;
            } else if (linkSpeed <= 867) {
                return 867;
            } else if (linkSpeed <= 1083) {
                return 1083;
            } else if (linkSpeed <= 1733) {
                return 1733;
            } else if (linkSpeed <= 2166) {
                return 2166;
            }
            return linkSpeed <= 5300 ? 5300 : 54;
        } else {
            return 54;
        }
    }

    /**
     * Keeps WifiAccessPoint entries in insertion order in a raw list. Lookup by BSSID is a linear
     * scan that returns the first match.
     */
    public static class ScanResultList {
        private ArrayList accessPoints;

        public ScanResultList() {
            this.accessPoints = new ArrayList();
        }

        public void add(WifiAccessPoint ap) {
            this.accessPoints.add(ap);
        }

        public WifiAccessPoint findByBssid(String bssid) {
            for (int i = 0; i < this.accessPoints.size(); ++i) {
                // Stored entries need a non-null BSSID because equals is called on it; a null
                // argument matches nothing and yields null.
                if (((WifiAccessPoint) this.accessPoints.get(i)).getBssid().equals(bssid)) {
                    return (WifiAccessPoint) this.accessPoints.get(i);
                }
            }
            return null;
        }

        public ArrayList getAccessPoints() {
            // Returns the backing list itself, so changes made by callers alter this object.
            return this.accessPoints;
        }

        public boolean overlaps(WifiAccessPoint connectedAp, WifiAccessPoint ap) {
            if (connectedAp != null && ap != null) {
                // Compares the ranges from center minus half-width to center plus half-width. When
                // the connected access point is on 2.4 GHz the test is inclusive, so ranges that
                // only touch count; otherwise touching edges do not. Example: connected at 2437
                // MHz with 20 MHz spans 2427 to 2447, so 2412 (2402 to 2422) does not overlap and
                // 2427 (2417 to 2437) does.
                return connectedAp.is2GHz() ? ap.getUpperBound() >= connectedAp.getLowerBound() && ap.getLowerBound() <= connectedAp.getUpperBound() : ap.getUpperBound() > connectedAp.getLowerBound() && ap.getLowerBound() < connectedAp.getUpperBound();
            } else {
                return false;
            }
        }
    }

    /**
     * Holds one scanned access point and derives its channel number, center frequency, band bounds
     * and security type from the stored fields.
     */
    public static class WifiAccessPoint implements Comparable {
        private int level;
        private int frequency;
        private String bssid;
        private String ssid;
        private String capabilities;
        private CharSequence venueName;
        private CharSequence operatorName;
        // 2.4GHz channel frequencies, indexed by channel number:
        private final ArrayList channelFrequencies;
        private int channelWidth;
        private int centerFreq0;
        private int centerFreq1;
        private int halfChannelWidth;
        private boolean mcResponder;
        private boolean rangingResponder;
        private int wifiStandard;

        public WifiAccessPoint() {
            this.capabilities = "";
            // A zero at index 0 puts channel 1 at index 1. Channel 14, at 2484 MHz, lies off the 5
            // MHz grid, which is why a lookup table is used.
            Integer[] channelFrequencyArray = (new Integer[]{0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484});
            this.channelFrequencies = new ArrayList(Arrays.asList(channelFrequencyArray));
            this.channelWidth = 20;
            this.centerFreq0 = 0;
            this.centerFreq1 = 0;
            this.halfChannelWidth = 0;
            this.mcResponder = false;
            this.rangingResponder = false;
            this.wifiStandard = 0;
            this.venueName = "";
            this.operatorName = "";
        }

        private int channelIndex(int frequency, int index, final int min, final int max, final int step) {
            int channelFrequency;
            // Walks from min in step increments while counting up from the starting index, and
            // returns the count at an exact match. For example 5180 with min 5035, step 5 and
            // start 7 matches after 29 steps, giving 36. Off-grid or out-of-range frequencies give
            // -1.
            if (frequency >= min && frequency <= max) {
                channelFrequency = min;
                while (channelFrequency <= max) {
                    if (channelFrequency == frequency) {
                        return index;
                    }
                    channelFrequency += step;
                    ++index;
                }
            }
            return -1;
        }

        public void setMcResponder(boolean val) {
            this.mcResponder = val;
        }

        public void setLevel(int l) {
            this.level = l;
        }

        public void setOperatorName(CharSequence op) {
            this.operatorName = op;
        }

        public void setRangingResponder(boolean val) {
            this.rangingResponder = val;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setVenueName(CharSequence venue) {
            this.venueName = venue;
        }

        public void setWifiStandard(int val) {
            this.wifiStandard = val;
        }

        public int compareLevel(WifiAccessPoint that) {
            // Positive when the other entry is stronger, so an ascending sort lists the strongest
            // first. For example a -40 entry compared with a -70 entry gives -30.
            return that.level - this.level;
        }

        public int getChannelIndex(int frequency) {
            // Tests the 4.9 GHz, 5 GHz, 2.4 GHz and 6 GHz ranges in turn. For example 4920 gives
            // 184, 5745 gives 149, 2437 gives 6 through the table, and 5975 gives 5 on the 6 GHz
            // grid. A frequency outside every range gives 0, and an off-grid value inside a range
            // gives -1.
            if (frequency >= 4915 && frequency <= 4980) {
                return this.channelIndex(frequency, 183, 4915, 4980, 5);
            } else if (frequency >= 5035 && frequency <= 5825) {
                return this.channelIndex(frequency, 7, 5035, 5825, 5);
            } else if (frequency >= 2412 && frequency <= 2484) {
                return this.channelFrequencies.indexOf(frequency);
            } else {
                return frequency >= 5955 && frequency <= 7115 ? this.channelIndex(frequency, 1, 5955, 7115, 5) : 0;
            }
        }

        @Override
        public int compareTo(Object o) {
            return this.compareLevel((WifiAccessPoint)o);
        }

        public String getBssid() {
            return this.bssid;
        }

        public String getCapabilities() {
            return this.capabilities;
        }

        public int getChannelWidth() {
            return this.channelWidth;
        }

        public int getHalfChannelWidth() {
            // Integer division of the stored width in MHz: 20 gives 10 and 160 gives 80.
            return this.channelWidth / 2;
        }

        public int getFrequency() {
            return this.frequency;
        }

        public int getLevel() {
            return this.level;
        }

        public int getUpperBound() {
            return this.getCenterFrequency() + this.getHalfChannelWidth();
        }

        public int getCenterFrequency() {
            int constant = this.frequency;
            // A centerFreq0 of 0 means no center was reported, so the primary frequency is used.
            // On 2.4 GHz before API 24, the midpoint of centerFreq0 and the primary frequency is
            // used instead, so 2447 and 2437 give 2442.
            if (this.is2GHz()) {
                return this.centerFreq0 != 0 ? (Build.VERSION.SDK_INT < 24 ? (this.centerFreq0 + this.frequency) / 2 : this.centerFreq0) : this.frequency;
            } else {
                return this.centerFreq0 != 0 ? this.centerFreq0 : constant;
            }
        }

        public int getLowerBound() {
            return this.getCenterFrequency() - this.getHalfChannelWidth();
        }

        public String getSsid() {
            return this.ssid;
        }

        public String getSecurityType(String capabilities) {
            if (capabilities == null) {
                return "OPEN";
            } else {
                String result;
                // Markers are checked strongest first, so a mixed string such as
                // [WPA2-PSK-CCMP][RSN-SAE-CCMP] reports WPA3. WPA2 is tested before WPA because
                // WPA2 contains WPA. A string with none of the markers is OPEN unless it contains
                // N/A, which is kept as N/A, and a null input gives OPEN.
                if (!capabilities.contains("WPA3") && !capabilities.contains("RSN-SAE") && !capabilities.contains("EAP_SUITE_B_192")) {
                    if (capabilities.contains("WPA2")) {
                        result = "WPA2";
                    } else if (capabilities.contains("WPA")) {
                        result = "WPA";
                    } else if (capabilities.contains("WEP")) {
                        result = "WEP";
                    } else {
                        result = "N/A";
                        if (!capabilities.contains("N/A")) {
                            result = "OPEN";
                        }
                    }
                } else {
                    result = "WPA3";
                }
                return result;
            }
        }

        public int getWifiStandard() {
            return this.wifiStandard;
        }

        public boolean is2GHz() {
            // Any frequency below 4000 MHz counts as 2.4 GHz, which leaves 5 GHz and 6 GHz on the
            // other side.
            return this.frequency < 4000;
        }

        public boolean isSecure() {
            // True for the WPA, WPA2 and WPA3 labels, since each contains WPA; WEP, OPEN and N/A
            // give false.
            return this.getSecurityType(this.capabilities).contains("WPA") || this.getSecurityType(this.capabilities).contains("RSN-SAE") || this.getSecurityType(this.capabilities).contains("RSN-EAP");
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public void setCapabilities(String capabilities) {
            this.capabilities = capabilities;
        }

        public void setCenterFreq0(int centerFreq0) {
            this.centerFreq0 = centerFreq0;
        }

        public void setCenterFreq1(int centerFreq1) {
            this.centerFreq1 = centerFreq1;
        }

        public void setChannelWidth(int channelWidth) {
            // Expects MHz as produced by channelWidthToMhz, not a ScanResult width code, because
            // getHalfChannelWidth divides it directly.
            this.channelWidth = channelWidth;
        }

        public void setFrequency(int frequency) {
            // Primary frequency in MHz, which is2GHz and getCenterFrequency both read.
            this.frequency = frequency;
        }
    }
}
