/*
 * Runs one network speed test on its own thread: it fetches a server list and picks a server,
 * measures ping and jitter, then runs a download phase and an upload phase whose pool of worker
 * threads can grow while they run. Side threads run alongside the phases and sample Wi-Fi link
 * speed and RSSI, gateway ping times, neighbouring cells and phone signal and service changes,
 * while router byte counters are read before and after each phase to estimate other traffic on the
 * local network. Each step posts an integer-coded message to a main-looper Handler, and
 * dispatchEvent turns it into a SpeedTestListener callback. startAsync must run first, because it
 * sets the context, telephony manager and handler that everything else reads. At the end run
 * builds a SpeedTestResult into the static lastResult and can post a JSON log built from it,
 * keeping that JSON in the local database when the post fails.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.PacketLossResult;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.Models.SpeedTestSamples;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.CellCoverageInfo;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.config.GdprChecker;
import com.bradania.android.sdk.config.OutdoorDetector;
import com.bradania.android.sdk.config.UPnPDiscovery;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.webprobe.CellUtils;
import com.bradania.android.sdk.network.WebPingTest;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.modules.PoorDominanceModule;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.CounterRegistry;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.DeviceJsonBuilder;
import com.bradania.android.sdk.util.HostLatencyProbe;
import com.bradania.android.sdk.util.LocationProvider;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implements Runnable so that startAsync can hand this same instance to a new Thread, and run then
 * performs the whole test on that thread. All measurement state lives in instance fields, so one
 * instance carries one test at a time, and testThread being non-null marks a test in progress.
 */
public class SpeedTestTask implements Runnable {

	/**
	 * Application context set by startAsync. The test thread, the side threads and the log builder
	 * all read it, so it must be set before any of them start.
	 */
	private Context context;
	private SpeedTestListener listener;
	/**
	 * Never null: it starts as a default instance and setOptions swaps a null argument for a fresh
	 * default.
	 */
	private SpeedTestOptions options = new SpeedTestOptions();
	/**
	 * When null, run picks a server from the fetched list. When given, run keeps it and only
	 * copies UserIP and UserISP into it from the first fetched server.
	 */
	private Server server = null;

	/**
	 * Minimum pre-test ping in milliseconds, or -1 when the probe returned no samples.
	 */
	private int pingMin;
	private double jitter;
	/**
	 * During the download phase this holds the smoothed value shown in progress updates, limited
	 * by clampToRange. After the phase it holds the final speed, in Mbit/s, from the sliced
	 * samples.
	 */
	private double downloadSpeed;
	/**
	 * Holds the smoothed upload value during the phase and the final upload speed, in Mbit/s,
	 * afterwards.
	 */
	private double uploadSpeed;
	private long pingStartTime;
	private long testEndTime;
	/**
	 * Bytes counted by the started workers, divided by 1024 twice and rounded to 4 decimals.
	 */
	private double downloadTransferredMb;
	private double uploadTransferredMb;
	/**
	 * Number of workers active when the phase ended, which can be higher than the starting count
	 * after ramp-up.
	 */
	private int downloadThreadsUsed;
	private int uploadThreadsUsed;

	/**
	 * Appended once a second by the Wi-Fi thread. run creates a fresh list for each test before
	 * that thread starts.
	 */
	private ArrayList<Double> linkSpeedSamples;
	/**
	 * Round-trip times in milliseconds parsed from the gateway ping process output.
	 */
	private ArrayList<Double> pingToRouterSamples;
	private ArrayList<Integer> rssiSamples;
	/**
	 * One entry per sampling interval: the number of workers active at that moment.
	 */
	private ArrayList<Integer> downloadUsedThreadSamples;
	private ArrayList<Integer> uploadUsedThreadSamples;
	/**
	 * Sliding window for live speed: the key is the sample time in milliseconds and the value is
	 * that interval's speed. Entries older than the configured window are dropped before each
	 * insert, and two samples stamped with the same millisecond keep only the later value.
	 */
	TreeMap<Long, Long> downloadWindow = new TreeMap<>();
	TreeMap<Long, Long> uploadWindow = new TreeMap<>();

	/**
	 * Volatile because stopTest sets it on the caller's thread while the test thread reads it
	 * between steps and during sampling.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Percent deviation of link speed or RSSI level above which the Wi-Fi is reported as unstable.
	 */
	private double jitterThreshold = 15;

	/**
	 * Filled once a second by the cell thread through PoorDominanceModule. A copy of it is passed
	 * to the log builder.
	 */
	private SparseIntArray cellInfoSamples;
	/**
	 * Maps a millisecond timestamp to a service-state dump. An entry is added only when the
	 * state's hash differs from the one last recorded.
	 */
	private HashMap<Long, String> serviceStateLog;
	private HashMap<Long, String> signalStrengthLog;
	/**
	 * Receives every signal-strength callback, not only the changed ones. Its JSON summary goes
	 * into the default data subscription entry of the log.
	 */
	private SignalStrengthValues signalStrengthValues;
	private String lastServiceState = "";
	private String lastSignalStrength = "";

	private TelephonyManager telephonyManager;
	/**
	 * Default data subscription captured by startAsync. run uses it to choose which per-SIM state
	 * describes the active connection.
	 */
	private Integer defaultSubId = null;
	PhoneStateListener phoneStateListener;
	/**
	 * One-element array so the anonymous Runnable in startPhoneStateThread can publish its Looper.
	 * stopPhoneStateListener reads it to quit that looper, which ends Looper.loop.
	 */
	final Looper[] looperHolder = new Looper[1];

	/**
	 * Static, so one discovery instance is shared across tests. run reuses it while it is still
	 * initializing or running, and replaces it otherwise.
	 */
	public static UPnPDiscovery upnpStats;
	/**
	 * Router byte counters: slot 0 is download before the phase, 1 download after, 2 upload before
	 * and 3 upload after. The UPnP listener fills them asynchronously, and a slot stays 0 when no
	 * reading arrives, for example when not on Wi-Fi.
	 */
	private long[] trafficBytes = new long[4];
	/**
	 * Error texts reported by UPnP, appended in arrival order and stored in the result as they
	 * stand.
	 */
	private String upnpErrors = "";
	private boolean unstableWifi = false;
	private boolean crossTraffic = false;

	/**
	 * The sliced download speeds, kept so the log can carry them next to the raw samples.
	 */
	private ArrayList<Long> filteredDownloadSamples = new ArrayList<>();
	private ArrayList<Long> filteredUploadSamples = new ArrayList<>();

	/**
	 * Static holder of the last test's original and sliced sample lists, overwritten by each
	 * phase.
	 */
	public static SpeedTestSamples samples = new SpeedTestSamples();

	/**
	 * Static result of the most recent finished test. The background sender reads it, so a later
	 * test replaces what an unfinished send would pick up.
	 */
	public static SpeedTestResult lastResult;

	/**
	 * Created by startAsync on the main looper. Until then postMessage drops every message.
	 */
	private Handler handler;
	/**
	 * Non-null while a test runs. startAsync refuses to start when it is set, and each return in
	 * run clears it.
	 */
	private Thread testThread;

	/**
	 * Last state code posted. It mirrors msg.what and follows the codes that dispatchEvent
	 * switches on.
	 */
	private int stage = 0;
	private int progress = 0;
	private List<Float> preTestPingSamples;

	//Ping
	private Thread pingProcessThread;
	/**
	 * Plain flag polled by the ping reader loop. stopPingThread clears it to end the loop.
	 */
	private boolean pingRunning;

	//WifiLinkSpeed
	private Thread wifiThread;
	private boolean wifiRunning;

	//CellInfo
	private Thread cellThread;
	private Thread phoneStateThread;

	/**
	 * Leaves server null so run selects one from the fetched list.
	 */
	public SpeedTestTask() {
	}

	public SpeedTestTask(Server server) {
		this.server = server;
	}

	/**
	 * Limits how far a new live reading can move from the value shown last, to within 10 percent
	 * either way. For example, a previous 50 with a new 70 gives 55, with a new 40 gives 45, and
	 * with 52 gives 52. startAsync resets the speeds to 0, and a previous value of 0 or below lets
	 * the first reading through unchanged.
	 */
	private double clampToRange(double clampFrom, double clampTo) {
		if (clampFrom > 0) {
			double upper = clampFrom * 1.1;
			double lower = clampFrom * 0.9;

			if (clampTo > upper) {
				return upper;
			} else if (clampTo < lower) {
				return lower;
			}
		}
		return clampTo;
	}

	/**
	 * Asks the router for its traffic counters and stores the reply in trafficBytes at the given
	 * slot. Only download counters (key 100) are kept for slots 0 and 1 and only upload counters
	 * (key 200) for slots 2 and 3, while errors (key 300) are appended to upnpErrors. It returns
	 * at once when Wi-Fi is not connected, leaving the slot at 0.
	 */
	private void startUpnpStats(int index) {
		if (!NetworkUtils.isWifiConnected(context)) return;
		UPnPDiscovery.UPnPResultListener upnpListener = new UPnPDiscovery.UPnPResultListener() {
			@Override
			public void onResult(int key, Object obj) {
				EDebug.l("getUPnPStats:: index:" + index + " | key:" + key + " | value: " + obj);
				switch (key) {
					case 100: // download traffic counter
						if (index == 0 || index == 1)
							trafficBytes[index] = Long.valueOf(obj.toString());
						break;
					case 200: // upload traffic counter
						if (index == 2 || index == 3)
							trafficBytes[index] = Long.valueOf(obj.toString());
						break;
					case 300: // error
						upnpErrors += obj;
						break;
				}
			}
		};
		upnpStats.setListener(upnpListener);
		upnpStats.requestStats();
	}

	/**
	 * Wraps a state code and payload in a Message for the main-thread handler. Calls made before
	 * startAsync has created the handler are dropped without notice.
	 */
	private void postMessage(int state, Object obj) {
		Message msg = new Message();
		msg.what = state;
		msg.obj = obj;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs the blocking server lookup on the caller's worker thread and delivers the server to the
	 * handler as msg.obj.
	 */
	private static void sendBestServer(Context context, final Handler handler) {
		Server server = RoamingDetector.getBestServer(context);
		Message msg = new Message();
		msg.obj = server;
		handler.sendMessage(msg);
	}

	/**
	 * Runs the lookup on a new thread and calls getBestServerCallback on the main thread with
	 * whatever server the lookup returned. It does not touch any instance state, so it can run
	 * without a SpeedTestTask.
	 */
	public static void findBestServer(final Context context, SpeedTestListener.GetBestServer getBestServerCallback) {
		Handler serverHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				getBestServerCallback.getBestServerCallback((Server) msg.obj);
			}
		};
		Thread serverThread = new Thread(() -> sendBestServer(context, serverHandler));
		serverThread.start();
	}


	/**
	 * Builds one flat JSON object of device, network, location, subscription and result data, then
	 * hands it to sendToLogS. The location comes from a fresh fix requested with the stored
	 * accuracy and timeout settings, falling back to the last known fix. Any exception stops
	 * further fields from being added and records its message under "ERROR", but the partial
	 * object is still sent.
	 */
	private void prepareLogData(Context context, SpeedTestResult result, SparseIntArray poorDominance, HashMap<Long, String> serviceStateLog,
										HashMap<Long, String> signalStrengthLog, SignalStrengthValues signalStrengthValues) {
		EDebug.l("SpeedTest:prepareDataForLogs - START");
		JSONObject jData = new JSONObject();
		Boolean isCharging = null;
		try {

			String dataVersion = "4.2.284";
			jData.put("Version", dataVersion + "|" + CellUtils.getVersionSuffix(context));

			int gnssMaxAccuracyMeter = SettingsStore.getInstance(context).getMaxAccuracy();
			int gnssDesiredAccuracyMeter = SettingsStore.getInstance(context).getMinAccuracy();
			long gnssMaxTimeoutMsc = SettingsStore.getInstance(context).getLocationTimeout();
			long gnssTimeWindowMsc = SettingsStore.getInstance(context).getMaxValidTimeMs();
			Location l = LocationProvider.getInstance(context).requestLocation(gnssMaxTimeoutMsc, gnssDesiredAccuracyMeter, gnssMaxAccuracyMeter, gnssTimeWindowMsc);
			if (l == null) {
				l = LocationProvider.getInstance(context).getLastKnownLocation();
			}

			String oS = NetworkUtils.getOsName();

			DeviceJsonBuilder.addDeviceInfo(context, jData);

			// Kept in its own try so that a missing capability object or active network only
			// leaves out the two bandwidth fields instead of ending the whole payload.
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager)
						context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(
						connectivityManager.getActiveNetwork());

				if (caps != null) {
					jData.put("DownstreamBandwidth", caps.getLinkDownstreamBandwidthKbps());
					jData.put("UpstreamBandwidth", caps.getLinkUpstreamBandwidthKbps());
				}
			} catch (Exception ignored) {
			}
			String countryCode = CountryResolver.getCountryCode(context, l);
			String cityName = CountryResolver.getCityName(context, l, true);
			String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
			String pkgName = context.getPackageName();
			isCharging = NetworkUtils.isCharging(context);
			String connectionType = NetworkUtils.getNetworkType(context, telephonyManager);
			Integer overridedType = NetworkUtils.getOverrideNetworkType(telephonyManager);
			String nwType = NetworkUtils.getActiveConnection(connectionType, overridedType);
			jData.put("OverrideNetworkType", overridedType);
			jData.put("isVpnActive", NetworkUtils.isVpnActive());
			if (isCharging != null) {
				jData.put("Charging", isCharging ? 1 : 0);
			}

			if (l != null) {
				JSONObject locationJson = new JSONObject();
				locationJson.put("Latitude", NetworkUtils.round(l.getLatitude(), 5));
				locationJson.put("Longitude", NetworkUtils.round(l.getLongitude(), 5));
				locationJson.put("Accuracy", NetworkUtils.round((double) l.getAccuracy(), 2));
				locationJson.put("Provider", l.getProvider());
				locationJson.put("Altitude", NetworkUtils.round(l.getAltitude(), 5));
				locationJson.put("Speed", NetworkUtils.round((double) l.getSpeed(), 2));
				locationJson.put("Time", l.getTime());
				locationJson.put("LocationSeconds", LocationProvider.getLocationAgeSeconds(l));
				jData.put("Location", locationJson);
			}
			if (countryCode != null && !countryCode.isEmpty()) {
				jData.put("CountryCode", countryCode);
			}
			if (cityName != null && !cityName.isEmpty()) {
				jData.put("CityName", cityName);
			}


			// cfData is cleared by startAsync, so only data gathered during this test is attached.
			if (!WebPingTest.cfData.isEmpty()) {
				jData.put("CF", WebPingTest.cfData);
			}

			if (unstableWifi) {
				jData.put("isUnstableWifi", true);
			}
			if (crossTraffic) {
				jData.put("isCrossTraffic", true);
			}

			// Per-SIM data arrives keyed as "subId_<id>". Only the default data subscription's
			// entry gets the service-state map, the signal-strength summary and, when the config
			// enables it, the full signal-strength map. Each addition sits in its own try so that
			// a failure skips just that entry.
			JSONObject subscriptionsData = SubscriptionHelper.getSimStatesJson(context);
			if (subscriptionsData != null && subscriptionsData.length() > 0) {
				Integer defDataSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
				if (defDataSubId != null && subscriptionsData.has("subId_" + defDataSubId)) {
					JSONObject defaultSubscription = (JSONObject) subscriptionsData.get("subId_" + defDataSubId);

					try {
						if (!serviceStateLog.isEmpty()) {
							defaultSubscription.put("ServiceStateMap", NetworkUtils.mapToJson(new HashMap<>(serviceStateLog)));
						}
					} catch (Exception e) {
						EDebug.l(e);
					}
					try {
						Config config = SettingsStore.getInstance(context).getConfig();
						if (!signalStrengthLog.isEmpty()) {
							if (config != null && config.sendSignalStrengthDetails) {
								defaultSubscription.put("SignalStrengthsMap", NetworkUtils.mapToJson(new HashMap<>(signalStrengthLog)));
							}
						}
						defaultSubscription.put("SignalStrengthsSummary", signalStrengthValues.getJsonValue());
					} catch (Exception e) {
						EDebug.l(e);
					}
				}
				jData.put("Subscriptions", subscriptionsData);
			}

			String uniqueId;
			// In GDPR countries the literal "NONE" replaces the stored unique id.
			if (GdprChecker.isGdprForCountry(context, countryCode)) {
				uniqueId = "NONE";
			} else {
				uniqueId = SettingsStore.getInstance(context).getUniqueId();
			}

			if (FreeBuildCheck.getInstance(context).isOutdoorDetectionEnabled()) {
				OutdoorDetector.addToJson(context, l, jData);
			}

			jData.put("DownloadTransferredMb", result.getDownloadTransferredMb());
			jData.put("UploadTransferredMb", result.getUploadTransferredMb());
			if (result.getServer().CustomDownloadURL != null) {
				jData.put("CustomServerDownloadURL", result.getServer().CustomDownloadURL);
			}
			if (result.getServer().CustomUploadURL != null) {
				jData.put("CustomServerUploadURL", result.getServer().CustomUploadURL);
			}
			if (result.getDownloadCrossTrafficSpeed() != null) {
				jData.put("DownloadCrossTrafficSpeed", result.getDownloadCrossTrafficSpeed());
			}
			if (result.getUploadCrossTrafficSpeed() != null) {
				jData.put("UploadCrossTrafficSpeed", result.getUploadCrossTrafficSpeed());
			}
			if (result.getDownloadCrossTrafficTransferredMb() != null) {
				jData.put("DownloadCrossTrafficMb", result.getDownloadCrossTrafficTransferredMb());
			}
			if (result.getUploadCrossTrafficTransferredMb() != null) {
				jData.put("UploadCrossTrafficMb", result.getUploadCrossTrafficTransferredMb());
			}
			if (result.getCrossTrafficStatsErrors() != null && !result.getCrossTrafficStatsErrors().isEmpty()) {
				jData.put("CrossTrafficStatsErrors", result.getCrossTrafficStatsErrors());
			}
			jData.put("DownloadThreadsUsed", result.getDownloadThreadsUsed());
			jData.put("UploadThreadsUsed", result.getUploadThreadsUsed());

			if (poorDominance.size() > 0) {
				jData.put("PoorDominance", NetworkUtils.sparseArrayToJson(poorDominance));
			}

			// Each sample list is joined into a pipe-terminated string, for example 12.0 and 15.5
			// give "12.0|15.5|". An empty list gives an empty string, and the field is then left
			// out of the payload below.
			String pingSamplesStr = "";
			for (Float sample : result.getPreTestPingSamples()) {
				pingSamplesStr += sample + "|";
			}
			String downloadSamplesStr = "";
			for (Long sample : result.getDownloadSamples()) {
				downloadSamplesStr += sample + "|";
			}
			String uploadSamplesStr = "";
			for (Long sample : result.getUploadSamples()) {
				uploadSamplesStr += sample + "|";
			}

			String linkSpeedSamplesStr = "";
			for (Double sample : result.getLinkSpeedSamples()) {
				linkSpeedSamplesStr += sample + "|";
			}
			String pingToRouterSamplesStr = "";
			for (Double sample : result.getPingToRouterSamples()) {
				pingToRouterSamplesStr += sample + "|";
			}

			String DownloadUsedThreadSamplesStr = "";
			for (Integer sample : result.getDownloadUsedThreadSamples()) {
				DownloadUsedThreadSamplesStr += sample + "|";
			}
			String UploadUsedThreadSamplesStr = "";
			for (Integer sample : result.getUploadUsedThreadSamples()) {
				UploadUsedThreadSamplesStr += sample + "|";
			}

			// Each RSSI is also turned into a level from 0 to 10 through calculateSignalLevel with
			// 11 levels, the same scale run uses for its stability check.
			String RSSISamplesStr = "";
			String RSSISignalLevelSamplesStr = "";
			for (Integer sample : result.getRSSISamples()) {
				RSSISamplesStr += sample + "|";
				RSSISignalLevelSamplesStr += WifiManager.calculateSignalLevel(sample, 11) + "|";
			}

			// The filtered lists come from this instance's fields, not from the result, so they
			// reflect the phases this task ran.
			String filteredDownloadSamplesStr = "";
			for (Long sample : filteredDownloadSamples) {
				filteredDownloadSamplesStr += sample + "|";
			}
			if (!filteredDownloadSamplesStr.isEmpty()) {
				jData.put("FilteredDownloadSamples", filteredDownloadSamplesStr);
			}

			String filteredUploadSamplesStr = "";
			for (Long sample : filteredUploadSamples) {
				filteredUploadSamplesStr += sample + "|";
			}
			if (!filteredUploadSamplesStr.isEmpty()) {
				jData.put("FilteredUploadSamples", filteredUploadSamplesStr);
			}

			if (!DownloadUsedThreadSamplesStr.isEmpty()) {
				jData.put("DownloadUsedThreadSamples", DownloadUsedThreadSamplesStr);
			}
			if (!UploadUsedThreadSamplesStr.isEmpty()) {
				jData.put("UploadUsedThreadSamples", UploadUsedThreadSamplesStr);
			}

			if (!pingSamplesStr.isEmpty()) {
				jData.put("PreTestPingSamples", pingSamplesStr);
			}
			if (!downloadSamplesStr.isEmpty()) {
				jData.put("DownloadSamples2", downloadSamplesStr);
			}
			if (!uploadSamplesStr.isEmpty()) {
				jData.put("UploadSamples2", uploadSamplesStr);
			}
			if (!linkSpeedSamplesStr.isEmpty()) {
				jData.put("WifiLinkSpeedSamples", linkSpeedSamplesStr);
			}
			if (!pingToRouterSamplesStr.isEmpty()) {
				jData.put("PingToRouterSamples", pingToRouterSamplesStr);
			}
			if (!RSSISamplesStr.isEmpty()) {
				jData.put("WifiRSSISamples", RSSISamplesStr);
			}
			if (!RSSISignalLevelSamplesStr.isEmpty()) {
				jData.put("WifiRSSISamplesLevels", RSSISignalLevelSamplesStr);
			}

			if (result.getTestOptions() != null && result.getTestOptions().getJsonObject().length() > 0) {
				jData.put("TestOptions", result.getTestOptions().getJsonObject());
			}
			String customerTag = SettingsStore.getInstance(context).getCustomerTag();
			if (customerTag != null && !customerTag.isEmpty()) {
				jData.put("CustomerTag", customerTag);
			}
			String customerID = SettingsStore.getInstance(context).getCustomerId();
			if (customerID != null && !customerID.isEmpty()) {
				jData.put("CustomerID", customerID);
			}
			Integer defSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
			if (defSubId != null) {
				jData.put("DefaultSubId", defSubId);
			}
			Integer defDataSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
			if (defDataSubId != null) {
				jData.put("DefaultDataSubId", defDataSubId);
			}
			Integer phoneCount = SubscriptionHelper.getInstance().getPhoneCount(context);
			if (phoneCount != null) {
				jData.put("PhoneCount", phoneCount);
			}

			NetworkUtils.addNetworkInfo(context, jData);
			jData.put("MSISDN", SettingsStore.getInstance(context).getMsisdn());
			jData.put("UserID", SettingsStore.getInstance(context).getUserId());
			jData.put("BatteryLev", NetworkUtils.getBatteryPercent(context));
			jData.put("AvailableRAM", NetworkUtils.getAvailableRam(context));
			jData.put("TestID", result.getTestUUID());
			jData.put("Timestamp", result.getDate().getTime());
			jData.put("Brand", Build.BRAND);
			jData.put("Device", Build.DEVICE);
			jData.put("Hardware", Build.HARDWARE);
			jData.put("BuildId", Build.ID);
			jData.put("ActiveConnection", nwType);
			jData.put("DeviceInfo", deviceInfo);
			jData.put("PackageName", pkgName);
			jData.put("UniqueID", uniqueId);
			jData.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
			if (oS != null && !oS.isEmpty()) {
				jData.put("OS", oS);
			}

			// Pipe-delimited key=value summary, for example "Time=...|Ping=12|Jitter=3|...". The
			// server part is appended in its own try so that a failure there drops only those
			// keys, and TestStatus depends on result.isValid.
			String testResultStr = "Time=" + result.getDate().getTime()
					+ "|PacketLoss=" + result.getPacketLoss()
					+ "|PacketLossUL=" + result.getPacketLossUL()
					+ "|PacketLossDL=" + result.getPacketLossDL()
					+ "|Ping=" + result.getPing()
					+ "|Jitter=" + result.getJitter()
					+ "|DownloadSpeed=" + result.getDownloadSpeed()
					+ "|UploadSpeed=" + result.getUploadSpeed()
					+ "|TestLength=" + result.getLength();

			try {
				testResultStr += "|Domain=" + result.getServer().Domain
						+ "|Server=" + result.getServer().printInfo()
						+ "|ServerID=" + result.getServer().Id
						+ "|IP=" + result.UserIP;
			} catch (Exception ignored) {
			}

			if (result.isValid()) {
				testResultStr += "|TestStatus=OK";
			} else {
				testResultStr += "|TestStatus=ERROR";
			}
			jData.put("TestResult", testResultStr);
		} catch (Exception e) {
			try {
				jData.put("ERROR", e.getMessage());
			} catch (JSONException e1) {
				EDebug.l(e1);
			}
			EDebug.l(e);
		}

		sendToLogS(context, jData);
	}

	/**
	 * Picks the build's logs URL, overridden by the configured results URL when one is set, and
	 * posts the JSON to url + "/logs". For the built-in logging host, sending also needs the
	 * build's permission flag. Only a 200 response counts as sent. Any other code, or an
	 * exception, which is recorded as code 0, stores the payload with an added "Backup" timestamp
	 * as a "logS" row for a later resend.
	 */
	private void sendToLogS(Context context, JSONObject jData) {
		String url = FreeBuildCheck.getInstance(context).getLogsUrl();
		String urlFromConfig = ConfigUtils.getSendingResultsUrl(context);
		if (urlFromConfig != null) {
			url = urlFromConfig;
		}

		if (url.contains("probeapilogger.speedcheckerapi.com") && !FreeBuildCheck.getInstance(context).isLogsSendingAllowed()) {
			EDebug.l("SpeedTest::sendToLogS - permission denied");
			return;
		}

		EDebug.l("SpeedTest::sendToLogS: " + url);
		int nResponseCode;
		try {
			RequestBody body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"), jData.toString());
			nResponseCode = ApiClient.getInstance().service.sendLogs(url + "/logs", body).execute().code();
		} catch (Exception ee) {
			EDebug.l("Error send logS : " + ee);
			nResponseCode = 0;
		}

		if (nResponseCode == 200) {
			EDebug.l("SpeedTest::sendToLogS:Success");

			Bundle bundle = new Bundle();
			bundle.putString("state", "ST_SENT");
			// The payload goes into the broadcast only when NetworkUtils allows it; the state
			// string is always sent.
			if (NetworkUtils.shouldAttachData(context)) {
				bundle.putString("data", jData.toString());
			}
			CounterRegistry.getInstance().logEvent(context, CounterRegistry.EventType.LOG_S_SENT_RESULT);
			CounterRegistry.getInstance().increment(context, DebugCounters.Counter.SENT_LOG_S);
			NetworkUtils.broadcastState(context, bundle);
		} else {
			try {
				EDebug.l("! SpeedTest::sendToLogs:BACKUP! -> " + jData.toString());
				jData.put("Backup", System.currentTimeMillis());
				BackupEntry backupEntry = new BackupEntry();
				backupEntry.timestamp = System.currentTimeMillis();
				backupEntry.type = "logS";
				backupEntry.data = jData.toString();

				AppDatabase.getInstance(context).backupDao().insert(new BackupEntry[] {backupEntry});
				CounterRegistry.getInstance().logEvent(context, CounterRegistry.EventType.LOG_S_BACKUP_RESULT);
				CounterRegistry.getInstance().increment(context, DebugCounters.Counter.DB_LOG_S);
			} catch (Exception e) {
				EDebug.l(e);
			}
		}
	}

	/**
	 * Resends a stored payload string with the same URL choice and permission rule as sendToLogS.
	 * It returns true only on a 200 response and never writes a new backup row, so the caller
	 * decides what to do with the stored entry.
	 */
	public static boolean sendBackupToLogS(Context context, String jData) {
		EDebug.l("SpeedTest:SendBackupToLogS - START");
		int nResponseCode;
		String url = FreeBuildCheck.getInstance(context).getLogsUrl();
		String urlFromConfig = ConfigUtils.getSendingResultsUrl(context);
		if (urlFromConfig != null) {
			url = urlFromConfig;
		}

		if (url.contains("probeapilogger.speedcheckerapi.com") && !FreeBuildCheck.getInstance(context).isLogsSendingAllowed()) {
			EDebug.l("SpeedTest::sendToLogS - permission denied");
			return false;
		}

		EDebug.l("SpeedTest::sendToLogS: " + url);
		try {
			RequestBody body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"), jData);
			nResponseCode = ApiClient.getInstance().service.sendLogs(url + "/logs", body).execute().code();
		} catch (Exception ee) {
			EDebug.l("Error send logS : " + ee);
			nResponseCode = 0;
		}

		return nResponseCode == 200;
	}

	/**
	 * Runs on the main thread through the handler. The payload is also turned into a string, which
	 * serves as the error text and is parsed back into a double for the finished-phase speeds. A
	 * Throwable thrown by the listener is only logged, so a failing callback cannot crash the main
	 * looper.
	 */
	private void dispatchEvent(int state, Object obj) {
		try {
			if (listener != null) {
				String err = String.valueOf(obj);
				switch (state) {
					case 9: // test interrupted
						EDebug.l("SpeedTestState.TEST_INTERRUPTED -> " + err);
						listener.onTestInterrupted(err);
						break;
					case 15: // warning
						EDebug.l("SpeedTestState.TEST_WARNING -> " + err);
						listener.onTestWarning(err);
						break;
					case 14: // fatal error
						EDebug.l("SpeedTestState.TEST_FATAL_ERROR -> " + err);
						listener.onTestFatalError(err);
						break;
					case 1: // test started
						listener.onTestStarted();
						break;
					case 12: // server fetch failed
					case 16: // wrong ISP network
					case 17: // no servers
						EDebug.l("SpeedTestState.FETCH_SERVER_ERROR -> " + err);
						listener.onFetchServerFailed(state);
						break;
					case 13: // finding best server
						listener.onFindingBestServerStarted();
						break;
					case 2: // ping started
						listener.onPingStarted();
						break;
					case 3: // ping finished
						// runPingTest posts this payload as an Integer array holding ping then
						// jitter.
						Integer[] in = (Integer[]) obj;
						listener.onPingFinished(in[0], in[1]);
						break;
					case 4: // download started
						listener.onDownloadTestStarted();
						break;
					case 5: // download finished
						// runDownloadTest posts a Double, and its string form is parsed back here.
						double d = Double.parseDouble(err);
						listener.onDownloadTestFinished(d);
						break;
					case 6: // upload started
						listener.onUploadTestStarted();
						break;
					case 7: // upload finished
						double u = Double.parseDouble(err);
						listener.onUploadTestFinished(u);
						break;
					case 8: // test finished
						SpeedTestResult result = (SpeedTestResult) obj;
						listener.onTestFinished(result);
						break;
					case 10: // download progress
						// Payload from the sampling loops: progress percent, smoothed rate in
						// Mbit/s and megabytes transferred so far. Progress can exceed 100 during
						// the download loop, so it is capped here.
						Double[] dl_rm = (Double[]) obj;
						int dl_progress = dl_rm[0].intValue();
						double dl_rate = NetworkUtils.round(dl_rm[1], 2);
						if (dl_progress > 100) {
							dl_progress = 100;
						}
						listener.onDownloadTestProgress(dl_progress, dl_rate, dl_rm[2]);
						break;
					case 11: // upload progress
						Double[] ul_rm = (Double[]) obj;
						int ul_progress = ul_rm[0].intValue();
						double ul_rate = NetworkUtils.round(ul_rm[1], 2);
						if (ul_progress > 100) {
							ul_progress = 100;
						}
						listener.onUploadTestProgress(ul_progress, ul_rate, ul_rm[2]);
						break;
				}
			}
		} catch (Throwable tr) {
			EDebug.l(tr);
		}
	}


	/**
	 * Stops all four side workers. The outer catch keeps one failing stop from escaping, though it
	 * also skips the stops after it.
	 */
	private void stopThreads() {
		try {
			stopPhoneStateListener();
			stopWifiThread();
			stopPingThread();
			stopCellThread();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Listener used while UPnP discovery starts up. Only errors are recorded; counter replies are
	 * handled by the listener set in startUpnpStats.
	 */
	private void onUpnpEvent(int key, Object obj) {
		switch (key) {
			case 300: // error
				EDebug.l("UPnPInternetStats::Error: " + obj);
				upnpErrors += obj;
				break;
		}
	}

	/**
	 * Cumulative bytes received by this app's uid, in MiB, for example 10485760 bytes gives 10.0.
	 * run takes the difference between the values before and after the download phase, and 0 is
	 * returned if the call throws.
	 */
	private double getRxMb() {
		try {
			long rawBytes = TrafficStats
					.getUidRxBytes(android.os.Process.myUid());
			return (double) rawBytes / 1024 / 1024;
		} catch (Exception e) {
			EDebug.l(e);
		}
		return 0;
	}

	/**
	 * Transmit counterpart of getRxMb, used around the upload phase.
	 */
	private double getTxMb() {
		try {
			long rawBytes = TrafficStats
					.getUidTxBytes(android.os.Process.myUid());
			return (double) rawBytes / 1024 / 1024;
		} catch (Exception e) {
			EDebug.l(e);
		}
		return 0;
	}

	/**
	 * On Wi-Fi only, pings the DHCP gateway once a second for the length of both phases plus 2
	 * seconds, rounded down to whole seconds. For example, a 10000 ms download and a 10000 ms
	 * upload give 22000 ms, passed as -w 22. The reader stops at end of output, at the same
	 * deadline, or when pingRunning is cleared, and that flag is checked only after each line
	 * arrives.
	 */
	private void startPingThread() {
		if (!NetworkUtils.isWifiConnected(context)) return;

		pingProcessThread = new Thread(new Runnable() {
			@Override
			public void run() {
				pingRunning = true;
				int timeout = options.getDownloadTimeMs() + options.getUploadTimeMs() + 2000;
				timeout = timeout / 1000;

				WifiManager wifi = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
				DhcpInfo dhcp = wifi.getDhcpInfo();
				String gateway = Formatter.formatIpAddress(dhcp.gateway);
				try {
					EDebug.l("SpeedTest:startPingThread: %s", "ping -i 1 -n -s 32 -t 128 -w " + timeout + " -W 10 -v " + gateway);
					Process process = Runtime.getRuntime().exec("ping -i 1 -n -s 32 -t 128 -w " + timeout + " -W 10 -v " + gateway);
					EDebug.l("Ping process after exec() | " + process.toString());

					long pingStartTime = System.currentTimeMillis();
					long pingTimeout = pingStartTime + (timeout * 1000L);

					BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
					EDebug.l("Ping process after process.getInputStream()");
					String line;
					while ((line = stdInput.readLine()) != null &&
							System.currentTimeMillis() < pingTimeout &&
							pingRunning) {
						try {
							// Only reply lines holding "time=" are parsed, and summary and header
							// lines are skipped. The text between "time=" and the last "ms" is
							// read, so "time=3.42 ms" yields "3.42 ", and Double.valueOf trims the
							// trailing space.
							if (!line.isEmpty() &&
									!line.contains("statistics") &&
									!line.contains("min/avg/max/mdev") &&
									!line.contains("bytes of data.") &&
									!line.contains(" packets transmitted, ") &&
									line.contains("time=")) {
								int delimiter1 = line.lastIndexOf("time=");
								int delimiter2 = line.lastIndexOf("ms");
								if (delimiter1 >= 0 && delimiter2 >= 0) {
									//get ping times
									String pingTime = line.substring(
											delimiter1 + "time=".length(), delimiter2);
									pingToRouterSamples.add(Double.valueOf(pingTime));
								}
							}
						} catch (Exception e) {
							EDebug.l(e);
						}
					}
				} catch (Exception e) {
					EDebug.l(e);
				} finally {
					pingRunning = false;
				}
			}
		});

		pingProcessThread.start();
	}

	/**
	 * Gives the listener its own thread with a prepared Looper so that telephony callbacks are
	 * delivered there and not on the test thread. The thread stays in Looper.loop until
	 * stopPhoneStateListener unregisters the listener and quits the looper published in
	 * looperHolder.
	 */
	private void startPhoneStateThread() {
		phoneStateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				looperHolder[0] = Looper.myLooper();
				phoneStateListener = new PhoneStateListener() {
					@Override
					public void onServiceStateChanged(ServiceState serviceState) {
						super.onServiceStateChanged(serviceState);
						if (serviceState != null) {
							try {
								// A service state is recorded only when it differs from the last
								// recorded one, compared by hash.
								if (!NetworkUtils.hash(serviceState.toString()).contentEquals(lastServiceState)) {
									serviceStateLog.put(System.currentTimeMillis(), serviceState.toString());
									lastServiceState = NetworkUtils.hash(serviceState.toString());
								}
							} catch (Exception e) {
								EDebug.l(e);
							}
						}
					}

					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						try {
							// Every reading goes into the summary values, while the log map gets
							// an entry only when the reading's hash changes.
							signalStrengthValues.insertSignalStrengthValue(signalStrength);
							if (signalStrength != null && !NetworkUtils.hash(signalStrength.toString()).contentEquals(lastSignalStrength)) {
								signalStrengthLog.put(System.currentTimeMillis(), signalStrength.toString());
								lastSignalStrength = NetworkUtils.hash(signalStrength.toString());
							}
						} catch (Exception e) {
							EDebug.l(e);
						}
					}
				};

				int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;
				telephonyManager.listen(phoneStateListener, events);
				Looper.loop();
			}
		});
		phoneStateThread.start();
	}

	/**
	 * Once a second, counts stronger neighbouring cells into cellInfoSamples until interrupted. An
	 * interrupt during the sleep throws InterruptedException, which the catch absorbs and the
	 * thread ends. Unlike the Wi-Fi and ping workers, this one runs on any connection type.
	 */
	private void startCellThread() {
		cellThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.interrupted()) {
						PoorDominanceModule.countStrongerNeighbors(PCellInfo.getCellListSupportBGAndroid10(context, telephonyManager), cellInfoSamples);
						Thread.sleep(1000);
					}
				} catch (Exception ignored) {
				}
			}
		});
		cellThread.start();
	}

	/**
	 * On Wi-Fi only, appends the link speed, when known, and the current RSSI once a second. It
	 * ends when wifiRunning is cleared or when an interrupt wakes the sleep with an exception.
	 */
	private void startWifiThread() {
		if (!NetworkUtils.isWifiConnected(context)) return;
		
		wifiThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					wifiRunning = true;
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo;
					while (wifiRunning) {
						wifiInfo = wifiManager.getConnectionInfo();
						Integer linkSpeed = WebPingTest.getLinkSpeed(context);
						if (linkSpeed != null) {
							linkSpeedSamples.add(Double.valueOf(linkSpeed));
						}
						rssiSamples.add(wifiInfo.getRssi());
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					EDebug.l(e);
				}
			}
		});
		wifiThread.start();
	}

	private void stopPingThread() {
		pingRunning = false;
		if (pingProcessThread != null) {
			pingProcessThread.interrupt();
		}
	}

	private void stopCellThread() {
		if (cellThread != null) {
			cellThread.interrupt();
		}
	}

	private void stopWifiThread() {
		wifiRunning = false;
		if (wifiThread != null) {
			wifiThread.interrupt();
		}
	}

	/**
	 * Listening with events 0 unregisters the listener, and quitting the looper lets Looper.loop
	 * return so the thread ends. The interrupt sits in a separate try so it still runs when the
	 * first block fails, for example when no looper has been published yet.
	 */
	private void stopPhoneStateListener() {
		try {
			telephonyManager.listen(phoneStateListener, 0);
			phoneStateListener = null;
			looperHolder[0].quit();
		} catch (Exception e) {
			EDebug.l(e);
		}

		try {
			if (phoneStateThread != null) {
				phoneStateThread.interrupt();
			}
		} catch (Exception e) {
			EDebug.l(e);
		}
	}

    /**
     * Runs on its own thread once a test finishes. It builds and sends the log for the static
     * lastResult with a copy of the cell samples, and it does nothing when no result exists.
     */
    private void sendResultInBackground() {
        try {
            EDebug.l("Sending result thread STARTED!");
            if (lastResult != null) {
				prepareLogData(context, lastResult, cellInfoSamples.clone(), serviceStateLog, signalStrengthLog, signalStrengthValues);
            }
        } catch (Exception e) {
			EDebug.l(e);
        }
		EDebug.l("Sending result thread FINISHED!");
    }

	/**
	 * Only raises the flag. The download and upload loops check it when their progress percent is
	 * a multiple of 19, and run checks it before and after the ping stage.
	 */
	public void stopTest() {
		EDebug.l("!!! SpeedTest::stopTest()");
		stopRequested = true;
	}

	/**
	 * Must be called before any test work. It stores the telephony manager, default data
	 * subscription, application context and a new main-looper handler even when a test is already
	 * running, and only then refuses to start a second test. It then clears the per-test values,
	 * posts state 1 and starts run on a new thread.
	 */
	public void startAsync(Context context) {
		this.telephonyManager = SubscriptionHelper.getInstance().getTelephonyManager(context);
		defaultSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
		this.context = context.getApplicationContext();

		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				dispatchEvent(msg.what, msg.obj);
			}
		};

		if (testThread != null) {
			EDebug.l("startAsync:testThread != null");
			return;
		}

		WebPingTest.cfData = "";
		stopRequested = false;

		stage = 1;
		postMessage(stage, true);

		//Reset test values
		progress = 0;
		pingMin = 0;
		jitter = 0;
		downloadSpeed = 0;
		uploadSpeed = 0;
		pingStartTime = 0;
		testEndTime = 0;
		downloadTransferredMb = 0;
		uploadTransferredMb = 0;
		downloadThreadsUsed = 0;
		uploadThreadsUsed = 0;

		testThread = new Thread(this);
		testThread.start();
	}

	public void setListener(SpeedTestListener listener) {
		this.listener = listener;
	}

	public void setOptions(SpeedTestOptions options) {
		this.options = options;
		if (options == null) {
			this.options = new SpeedTestOptions();
		}
	}

	/**
	 * Downloads with threadsCount workers to start with, and up to threadsCount plus the
	 * configured additional count once ramp-up runs. A server with Id 0 uses its custom URL, and
	 * any other server uses a fixed image under its download folder. Each worker gets a random
	 * getId query so that every request URL differs. Speed samples are in kbit/s and the byte
	 * delta for each interval goes into outDownloadSamples. It returns false after posting state 9
	 * on connection timeout or stop, and true after posting state 5.
	 */
	protected boolean runDownloadTest(int threadsCount, List<Long> outDownloadSamples) {
		EDebug.l("runDownloadTest: %d", threadsCount);

		List<Long> downloadSamples = new ArrayList<>();
		stage = 4;
		postMessage(stage, true);

		String downloadURL;
		if (this.server.Id != null && this.server.Id == 0) {
			// Custom
			downloadURL = this.server.CustomDownloadURL;
		} else {
			downloadURL = this.server.Scheme + "://" + this.server.Domain + this.server.DownloadFolderPath + "image31.jpg";
		}

		int maxThreads = options.getAdditionalThreadsCount() + threadsCount;
		DownloadThread[] downloadThreads = new DownloadThread[maxThreads];
		for (int i = 0; i < maxThreads; i++) {
			downloadThreads[i] = new DownloadThread(i, downloadURL + "?getId=" + UUID.randomUUID().toString());
		}

		for (int i = 0; i < threadsCount; i++) {
			downloadThreads[i].start();
		}

		// Busy-waits until any started worker reports bytes. Past the connection timeout it stops
		// every worker, started or not, and reports an interruption.
		boolean connectionMade = false;
		long connStartTime = System.currentTimeMillis();
		long connEndTime = connStartTime + options.getConnectionTimeoutMs();
		while (!connectionMade) {
			for (int i = 0; i < threadsCount; i++) {
				if (downloadThreads[i].getBytes() != 0) {
					connectionMade = true;
					break;
				} else if (System.currentTimeMillis() > connEndTime) {
					for (int n = 0; n < maxThreads; n++) {
						downloadThreads[n].stopped = true;
					}
					stage = 9;
					postMessage(stage, "Connection timeout. DOWNLOAD stage");
					return false;
				}
			}
		}

		downloadWindow.clear();
		long downloadStartTime = System.currentTimeMillis();

		long byteCount = 0;
		long previousSampleByteCount = 0;
		long previousSampleTime = downloadStartTime;
		long sampleTime;

		long diffTime = 0;
		boolean threadsFinished;


		while (true) {
			try {
				// Connectivity and stop are checked only when the integer progress percent is a
				// multiple of 19, that is 0, 19, 38, 57, 76 or 95. For example, with a 10000 ms
				// test, 1900 ms elapsed gives 19 and is checked, while 2000 ms gives 20 and is
				// skipped. The first pass, with diffTime 0, is always checked.
				if ((int) ((100 * diffTime) / options.getDownloadTimeMs()) % 19 == 0 && (!NetworkUtils.isConnected(context) || stopRequested)) {
					for (int n = 0; n < maxThreads; n++) {
						downloadThreads[n].stopped = true;
					}
					stage = 9;
					postMessage(stage, "No connection or 'stop threads' action. DOWNLOAD stage");
					return false;
				}

				NetworkUtils.sleep(options.getDownloadSampleTimeMs());
				sampleTime = System.currentTimeMillis();

				// Each interval sums the bytes of the started workers. avgSpd is the total bits
				// divided by the elapsed milliseconds, and downSpd covers only this interval. For
				// example, 1250000 new bytes over 500 ms give 8 * 1250000 / 500 = 20000 kbit/s,
				// which shows as 20 Mbit/s.
				threadsFinished = true;
				byteCount = 0;
				for (int i = 0; i < threadsCount; i++) {
					threadsFinished = threadsFinished && downloadThreads[i].isFinished();
					byteCount += downloadThreads[i].getBytes();
				}

				diffTime = sampleTime - downloadStartTime;
				double bForMbps = (double) byteCount / 1024 / 1024;
				long avgSpd = byteCount * 8 / diffTime;
				long diffBytes = byteCount - previousSampleByteCount;
				long downSpd = 8 * diffBytes / (sampleTime - previousSampleTime);

				downloadSamples.add(downSpd);
				outDownloadSamples.add(diffBytes);

				if (options.isValidSlidingWindow()) {
					while (!downloadWindow.isEmpty() &&
							System.currentTimeMillis() - downloadWindow.firstKey() >
								    options.getDownloadValidSlidingWindowTimeMs())
						downloadWindow.remove(downloadWindow.firstKey());
					downloadWindow.put(System.currentTimeMillis(), downSpd);
				}

				long downloadSpeedSum = 0;
				for (int i = 0; i < downloadSamples.size(); i++) {
					downloadSpeedSum += downloadSamples.get(i);
				}

				downloadSpeedSum = downloadSpeedSum / downloadSamples.size();

				// The live value is the larger of the overall average and the mean of the interval
				// speeds. With the sliding window on, the mean of the window's entries replaces
				// it.
				double currentSpeed = (double) Math.max(avgSpd, downloadSpeedSum) / 1000;

				if (options.isValidSlidingWindow()) {
					long accumulate = 0;
					for (Long key : downloadWindow.keySet()) {
						accumulate += downloadWindow.get(key);
					}
					currentSpeed = (double) (accumulate / downloadWindow.size()) / 1000;
				}

				// Adds one worker when the speed per worker exceeds the configured limit, but the
				// count rises only while threadsCount + 1 < maxThreads, so it tops out one below
				// maxThreads. For example, with a 25 Mbit/s limit, 4 workers and 110 Mbit/s, 4.4 >
				// 4 raises the count to 5. Only workers still in state NEW are started.
				if (currentSpeed / options.getSpeedLimitForAdditionalThreadsMbps() > threadsCount) {
					//increase additional Threads
					if (threadsCount + 1 < maxThreads) {
						threadsCount++;
					}
					for (int i = 0; i < threadsCount; i++) {
						if (downloadThreads[i].getState() == Thread.State.NEW) {
							downloadThreads[i].start();
						}
					}
				}

				downloadUsedThreadSamples.add(threadsCount);

				// Progress is a percent of the configured duration, and it can pass 100 before the
				// loop ends; dispatchEvent caps it.
				progress = (int) ((100 * diffTime) / options.getDownloadTimeMs());
				// The shown value may move only 10 percent per sample, and the final speed below
				// does not use this smoothed value.
				downloadSpeed = clampToRange(downloadSpeed, currentSpeed);
				postMessage(10, new Double[] {(double) progress, downloadSpeed, bForMbps});

				// Ends when the configured time has elapsed or when every started worker reports
				// finished.
				if (diffTime >= options.getDownloadTimeMs() || threadsFinished) {
					break;
				}

				previousSampleByteCount = byteCount;
				previousSampleTime = sampleTime;
			} catch (Exception e) {
				EDebug.l(e);
				break;
			}
		}

		// Only the first threadsCount workers are counted and stopped, since only those can have
		// been started.
		byteCount = 0;
		for (int i = 0; i < threadsCount; i++) {
			byteCount += downloadThreads[i].getBytes();
			downloadThreads[i].stopped = true;
		}

		samples.downloadSamplesOriginal = downloadSamples;
		// The final speed is the mean of the sliced samples from NetworkUtils.sliceSamples, not
		// the smoothed live value. The sliced list is also kept in the static samples and in
		// filteredDownloadSamples for the log.
		List<Long> downloadSamplesSliced = NetworkUtils.sliceSamples(downloadSamples);
		filteredDownloadSamples.clear();
		filteredDownloadSamples.addAll(downloadSamplesSliced);

		samples.downloadSamplesSliced = downloadSamplesSliced;

		long downloadSpeedSum = 0;
		for (int i = 0; i < downloadSamplesSliced.size(); i++) {
			downloadSpeedSum += downloadSamplesSliced.get(i);
		}
		downloadSpeedSum = downloadSpeedSum / downloadSamplesSliced.size();
		double downloadSpeed = (double) downloadSpeedSum / 1000;

		progress = 100;
		downloadTransferredMb = NetworkUtils.round((((double) byteCount / 1024) / 1024), 4);
		this.downloadSpeed = downloadSpeed;
		stage = 5;
		postMessage(stage, downloadSpeed);
		downloadThreadsUsed = threadsCount;

		NetworkUtils.sleep(500);

		EDebug.l("runDownloadTest:end");

		return true;
	}

	/**
	 * Mode 0 uses HTTP workers that post to the server's upload script or custom URL, mode 1
	 * WebSocket workers and mode 2 SSE workers, both on the server domain. Started workers send
	 * only after they are all running and set ready. The loop follows the download loop, except
	 * that ramp-up waits until 40 percent progress, progress is held at 99 until the end, and
	 * every worker is cancelled when time runs out.
	 */
	protected boolean runUploadTest(int threadsCount, List<Long> uploadSamplesOriginal, int mode) {
		EDebug.l("runUploadTest: %d", threadsCount);

		ArrayList<Long> uploadSamples = new ArrayList<>();
		stage = 6;
		postMessage(stage, true);

		String uploadURL;
		if (this.server.Id != null && this.server.Id == 0) {
            // Custom
            uploadURL = this.server.CustomUploadURL;
        } else {
           uploadURL = this.server.Scheme + "://" + this.server.Domain + this.server.UploadFolderPath + "upload." + this.server.Script;
        }

		int maxThreads = options.getAdditionalThreadsCount() + threadsCount;
		UploadTask[] uploadThreads = new UploadTask[maxThreads];
		if (mode == 0) {
			for (int i = 0; i < maxThreads; i++) {
                uploadThreads[i] = new PayloadBuilder(i, uploadURL + "?getId=" + UUID.randomUUID().toString());
            }
		} else if (mode == 1) {
            for (int i = 0; i < maxThreads; i++) {
                uploadThreads[i] = new WebSocketUploadWorker(i, server.Domain);
            }
        } else if (mode == 2) {
			for (int i = 0; i < maxThreads; i++) {
                uploadThreads[i] = new SseUploadWorker(i, server.Domain);
            }
		}

		for (int i = 0; i < threadsCount; i++) {
			uploadThreads[i].start();
		}

		boolean threadsFinished = false;
		// This spins with no sleep until every started upload worker reports running. Only then are
		// they all set ready, so they begin sending together.
		while (!threadsFinished) {
			threadsFinished = true;
			for (int i = 0; i < threadsCount; i++) {
				threadsFinished = threadsFinished && uploadThreads[i].isRunning();
			}
		}
		EDebug.l("SpeedTest::runUploadTest(): ALL THREADS ARE READY!");
		for (int i = 0; i < threadsCount; i++) {
			uploadThreads[i].setReady(true);
		}

		boolean connectionMade = false;
		long connStartTime = System.currentTimeMillis();
		long connEndTime = connStartTime + options.getConnectionTimeoutMs();
		while (!connectionMade) {
			for (int i = 0; i < threadsCount; i++) {
				if (uploadThreads[i].getTotalBytesLoaded() != 0) {
					connectionMade = true;
					break;
				} else if (System.currentTimeMillis() > connEndTime) {
					for (int n = 0; n < maxThreads; n++) {
						uploadThreads[n].cancel();
					}
					stage = 9;
					postMessage(9, "Connection timeout. UPLOAD stage");
					return false;
				}
			}
		}

		uploadWindow.clear();
		long uploadStartTime = System.currentTimeMillis();
		long diffTime = 0;
		long byteCount = 0;
		double currentSpeed = 0.0;

		long previousSampleByteCount = 0;
		long previousSampleTime = uploadStartTime;
		long sampleTime;

		threadsFinished = true;

		while (true) {
			try {
				// Computed from the previous pass's elapsed time, before the sleep, so the
				// 19-multiple check and the 40 percent ramp-up gate both use the last sample's
				// progress.
				int progressStep = (int) ((100 * diffTime) / options.getUploadTimeMs());
				if (progressStep % 19 == 0 && (!NetworkUtils.isConnected(context) || stopRequested)) {
					for (int n = 0; n < maxThreads; n++) {
						uploadThreads[n].cancel();
					}
					stage = 9;
					postMessage(9, "No connection or 'stop threads' action. UPLOAD stage");
					return false;
				}

				NetworkUtils.sleep(options.getUploadSampleTimeMs());
				sampleTime = System.currentTimeMillis();

				byteCount = 0;
				threadsFinished = true;
				for (int i = 0; i < threadsCount; i++) {
					// The phase also ends early when every started worker reports stopped.
					threadsFinished = threadsFinished && uploadThreads[i].isStopped();
					byteCount += uploadThreads[i].getTotalBytesLoaded();
				}

				diffTime = sampleTime - uploadStartTime;
				double bForMbps = (double) byteCount / 1024 / 1024;

				long avgSpd = byteCount * 8 / diffTime;
				long diffBytes = byteCount - previousSampleByteCount;

				long upSpd = 8 * diffBytes / (sampleTime - previousSampleTime);

				uploadSamples.add(upSpd);
				uploadSamplesOriginal.add(diffBytes);


				if (options.isValidSlidingWindow()) {
					while (!uploadWindow.isEmpty() &&
							System.currentTimeMillis() - uploadWindow.firstKey() > options.getUploadValidSlidingWindowTimeMs())
						uploadWindow.remove(uploadWindow.firstKey());
					uploadWindow.put(System.currentTimeMillis(), upSpd);
				}

				long uploadSpeedSum = 0;
				for (int i = 0; i < uploadSamples.size(); i++) {
					uploadSpeedSum += uploadSamples.get(i);
				}

				uploadSpeedSum = uploadSpeedSum / uploadSamples.size();

				currentSpeed = (double) Math.max(avgSpd, uploadSpeedSum) / 1000;

				if (options.isValidSlidingWindow()) {
					long accumulate = 0;
					for (Long key : uploadWindow.keySet()) {
						accumulate += uploadWindow.get(key);
					}
					currentSpeed = (double) (accumulate / uploadWindow.size()) / 1000;
				}

				if (progressStep >= 40) {
					if (currentSpeed / options.getSpeedLimitForAdditionalThreadsMbps() > threadsCount) {
						//increase additional Threads
						if (threadsCount + 1 < maxThreads) {
							threadsCount++;
						}
						for (int i = 0; i < threadsCount; i++) {
							if (uploadThreads[i].getState() == Thread.State.NEW) {
								uploadThreads[i].start();
								// A late-started worker must be set ready here, because the
								// running-then-ready switch above was applied only to the initial
								// threads.
								uploadThreads[i].setReady(true);
							}
						}
					}
				}

				// Chunk size follows the live speed, for example 20 Mbit/s gives 20 * 16384 =
				// 327680 bytes. A speed below 1 Mbit/s truncates to 0.
				PayloadBuilder.setChunkSize(((int) currentSpeed) * 16384);
				uploadUsedThreadSamples.add(threadsCount);

				progress = (int) ((100 * diffTime) / options.getUploadTimeMs());
				uploadSpeed = clampToRange(uploadSpeed, currentSpeed);
				// Held at 99 so that 100 is posted only by the final message, after the workers
				// are cancelled.
				if (progress > 99) {
					progress = 99;
				}
				postMessage(11, new Double[] {(double) progress, uploadSpeed, bForMbps});

				if (diffTime >= options.getUploadTimeMs()) {
					for (int i = 0; i < maxThreads; i++) {
						uploadThreads[i].cancel();
					}
					threadsFinished = true;
				}

				if (threadsFinished) {
					postMessage(11, new Double[] {100.0, uploadSpeed, bForMbps});
					break;
				}

				previousSampleByteCount = byteCount;
				previousSampleTime = sampleTime;
			} catch (Exception e) {
				EDebug.l(e);
				break;
			}
		}

		// Totals bytes over all maxThreads workers and cancels each one, including any that
		// ramp-up never started.
		byteCount = 0;
		for (int i = 0; i < maxThreads; i++) {
			byteCount += uploadThreads[i].getTotalBytesLoaded();
			uploadThreads[i].cancel();
		}

		List<Long> uploadSamplesSliced;
		samples.uploadSamplesOriginal = uploadSamplesOriginal;
		// Only SSE mode replaces the final speed with the mean of the sliced samples. The other
		// modes keep the last live value, which is the window mean when the window is on and the
		// larger of the two averages otherwise.
		if (mode == 2) {
            uploadSamplesSliced = NetworkUtils.sliceSamples(uploadSamples);

            long uploadSpeedSum = 0;
            for (int i = 0; i < uploadSamplesSliced.size(); i++) {
                uploadSpeedSum += uploadSamplesSliced.get(i);
            }
            uploadSpeedSum = uploadSpeedSum / uploadSamplesSliced.size();
            currentSpeed = (double) uploadSpeedSum / 1000;

            samples.uploadSamplesSliced = uploadSamplesSliced;
        }


		progress = 100;
		uploadTransferredMb = NetworkUtils.round(((((double) byteCount / 1024) / 1024)), 4);
		uploadSpeed = currentSpeed;
		stage = 7;
		postMessage(stage, currentSpeed);
		uploadThreadsUsed = threadsCount;

		NetworkUtils.sleep(500);

		EDebug.l("runUploadTest:end");

		return true;
	}

	/**
	 * Posts state 2, then takes the minimum and the jitter from the latency probe samples. It
	 * posts state 3 with [ping, jitter] when connected and state 9 otherwise. It returns true in
	 * every case, including after a caught exception.
	 */
	protected boolean runPingTest() {
		try {
			EDebug.l("runPingTest:begin");
			stage = 2;
			postMessage(stage, true);
			PingResult pingResult = HostLatencyProbe.ping(server.Domain, 10, 5, 0.2);
			preTestPingSamples = new ArrayList<>(pingResult.array);
			EDebug.l("SpeedTest::runPingTest():Ping array: " + Arrays.toString(preTestPingSamples.toArray()));
			if (preTestPingSamples.isEmpty()) {
				pingMin = -1;
			} else {
				pingMin = (int) pingResult.min;
			}
			jitter = NetworkUtils.calculateJitter(preTestPingSamples);

			EDebug.l("SpeedTest::runPingTest():Ping: " + pingMin);
			EDebug.l("SpeedTest::runPingTest():Jitter: " + jitter);

			if (NetworkUtils.isConnected(context)) {
				stage = 3;
				Integer[] data = new Integer[] {this.pingMin, (int) jitter};
				postMessage(stage, data);
			} else {
				stage = 9;
				postMessage(stage, "No connection. PING stage");
			}
		} catch (Exception e) {
			EDebug.l(e);
		}
		return true;
	}

	/**
	 * Order: set up UPnP, reset the sample containers, fetch and choose a server, start the
	 * packet-loss and outdoor detection, ping, start the side workers, download, then upload, each
	 * phase between router counter reads. After that it builds the result and posts state 8. Each
	 * early return clears testThread, and each return after the packet-loss start also stops it.
	 */
	@Override
	public void run() {
		// An instance still initializing only gets the new error listener, and a new instance is
		// created only when none exists or the old one is not running. A running, initialized
		// instance is kept as it is.
		UPnPDiscovery.UPnPResultListener upnpListener = this::onUpnpEvent;
		if (upnpStats != null && !upnpStats.isInitFinished()) {
			EDebug.l("BaseProbe:UPnPInternetStats::initUPnP: !isInitFinished()");
			upnpStats.setListener(upnpListener);
		} else if (upnpStats == null || !upnpStats.isRunning()) {
			upnpStats = new UPnPDiscovery(context, upnpListener);
			upnpStats.start();
		}

		// Speed Test stuff
		linkSpeedSamples = new ArrayList<>();
		pingToRouterSamples = new ArrayList<>();
		rssiSamples = new ArrayList<>();

		downloadUsedThreadSamples = new ArrayList<>();
		uploadUsedThreadSamples = new ArrayList<>();

		cellInfoSamples = new SparseIntArray();

		serviceStateLog = new HashMap<>();
		signalStrengthLog = new HashMap<>();
		signalStrengthValues = new SignalStrengthValues();

		stage = 13;
		postMessage(stage, true);

		// A null response, a failed response or an empty list ends the run and clears testThread,
		// so a later startAsync call can start a new test.
		Response<List<Server>> serverResponse = RoamingDetector.fetchServers(context);
		if (serverResponse == null ) {
			postMessage(12, "Server is NULL");
			testThread = null;
			return;
		} else if (!serverResponse.isSuccessful()) {
			try {
				String error = serverResponse.errorBody().string();
				if (error.contains("ISP mismatch")) {
					postMessage(16, "Wrong ISP network to perform test");
				} else {
					postMessage(12, "Server is NULL");
				}
			} catch (Exception ignored) {}
			testThread = null;
			return;
		}

		List<Server> servers = serverResponse.body();
		if (servers == null || servers.isEmpty()) {
			postMessage(17, "No servers");
			testThread = null;
			return;
		} else {
			if (this.server == null) {
				Server selectedServer = RoamingDetector.selectServer(context, servers);
				if (selectedServer == null) {
					postMessage(12, "Server is NULL");
					testThread = null;
					return;
				}
				this.server = selectedServer;
			} else {
				// A caller-chosen server keeps its own address data and takes only the client IP
				// and ISP from the first fetched entry.
				this.server.UserIP = servers.get(0).UserIP;
				this.server.UserISP = servers.get(0).UserISP;
			}
		}

		// Packet loss is measured in the background across both phases and read back with
		// PacketLossTest.getPacketLoss before the result is built.
		PacketLossTest.startTest(context, server.Domain, 250, 2112);
		if (FreeBuildCheck.getInstance(context).isOutdoorDetectionEnabled()) {
			EDebug.l("Outdoor detection: enabled");
			OutdoorDetector.getInstance(context).startDetection();
		}


		if (stopRequested) {
			stage = 9;
			postMessage(9, "'stop threads' action. before PING stage");
			testThread = null;
			PacketLossTest.stopTest();
			return;
		}

		pingStartTime = System.currentTimeMillis();
		if (!runPingTest()) {
			testThread = null;
			PacketLossTest.stopTest();
			return;
		}

		if (stopRequested) {
			stage = 9;
			postMessage(stage, "'stop threads' action. after PING stage");
			testThread = null;
			PacketLossTest.stopTest();
			return;
		}

		// Marked running only after the ping stage. The download and upload failure paths and the
		// normal end clear it again.
		NetworkUtils.setTestRunning(context, true);

		int connectAttempt = 0;
		// Waits up to 25 * 100 ms = 2.5 seconds for UPnP initialization, then continues either
		// way.
		while (connectAttempt < 25 && !upnpStats.isInitFinished()) {
			NetworkUtils.sleep(100);
			connectAttempt++;
		}

		startWifiThread();
		startPingThread();
		startCellThread();
		startPhoneStateThread();
		NetworkUtils.sleep(500);

		// Baseline of the app's received bytes, taken just before the pre-download router reading.
		double download_inTraffic = getRxMb();

		startUpnpStats(0);

		boolean hasInternetConnection;
		int downloadThreadsCount;
		long downloadStartTime = System.currentTimeMillis();
		// Filled by runDownloadTest with the bytes of each interval, not speeds, and passed to the
		// result as its download samples.
		ArrayList<Long> downloadSamples = new ArrayList<Long>();

		// When NetworkUtils calls for a single thread, both phases start with one worker, though
		// ramp-up can still add more when additional threads are configured.
		if (NetworkUtils.useSingleThread(context, this.telephonyManager)) {
			downloadThreadsCount = 1;
		} else {
			downloadThreadsCount = options.getDownloadThreadsCount();
		}

		hasInternetConnection = runDownloadTest(downloadThreadsCount, downloadSamples);

		if (!hasInternetConnection) {
			testThread = null;
			NetworkUtils.setTestRunning(context, false);
			stopThreads();
			PacketLossTest.stopTest();
			return;
		}

		// The time measured here also covers the connection wait and the 500 ms pause at the end
		// of runDownloadTest.
		long downloadTsTimeMs = System.currentTimeMillis() - downloadStartTime;
		double download_outTraffic = getRxMb();
		double download_TsMB = download_outTraffic - download_inTraffic;

		startUpnpStats(1);

		NetworkUtils.sleep(500);

		double upload_inTraffic = getTxMb();

		startUpnpStats(2);

		int uploadThreadsCount;
		long uploadStartTime = System.currentTimeMillis();
		ArrayList<Long> uploadSamples = new ArrayList<>();

		if (NetworkUtils.useSingleThread(context, this.telephonyManager)) {
			uploadThreadsCount = 1;
		} else {
			uploadThreadsCount = options.getUploadThreadsCount();
		}

		hasInternetConnection = runUploadTest(uploadThreadsCount, uploadSamples, options.getSpeedTestType());

		if (!hasInternetConnection) {
			testThread = null;
			NetworkUtils.setTestRunning(context, false);
			stopThreads();
			PacketLossTest.stopTest();
			return;
		}
		long uploadTsTimeMs = System.currentTimeMillis() - uploadStartTime;
		double upload_outTraffic = getTxMb();
		double upload_TsMB = upload_outTraffic - upload_inTraffic;
		startUpnpStats(3);

		// The Wi-Fi, ping and cell workers stop here, while the phone-state listener keeps logging
		// until stopThreads at the end of run.
		stopWifiThread();
		stopPingThread();
		stopCellThread();
		NetworkUtils.sleep(500);

		// RSSI values are turned into levels from 0 to 10 before the deviation check. The Wi-Fi is
		// flagged unstable with a warning when either the link speed or the level deviates by more
		// than jitterThreshold percent.
		ArrayList<Double> rssiSignalSamples = new ArrayList<>();
		for (Integer sample : rssiSamples) {
			rssiSignalSamples.add((double) WifiManager.calculateSignalLevel(sample, 11));
		}

		double linkSpeedPercentDeviation = NetworkUtils.percentDeviation(linkSpeedSamples);
		double RSSISignalPercentDeviation = NetworkUtils.percentDeviation(rssiSignalSamples);

		EDebug.l("=== linkSpeedPercentDeviation: " + NetworkUtils.round(linkSpeedPercentDeviation, 2) +
				"% | RSSISignalPercentDeviation: " + NetworkUtils.round(RSSISignalPercentDeviation, 2) + "%");

		if (linkSpeedPercentDeviation > jitterThreshold || RSSISignalPercentDeviation > jitterThreshold) {
			unstableWifi = true;
			postMessage(15, "Your wi-fi is unstable at the moment");
		}

		testEndTime = System.currentTimeMillis();

		Float uploadCrossTrafficMbps = null;
		Float downloadCrossTrafficMbps = null;
		Float uploadCrossTrafficMb = null;
		Float downloadCrossTrafficMb = null;

		try {
			// Cross traffic is the router's byte delta in MiB minus the larger of the test's and
			// the app's own count, multiplied by 8 and divided by the phase seconds. For example,
			// 60 MiB at the router against 50 MiB counted over 10 s gives (60 - 50) * 8 / 10 = 8
			// Mbit/s. Counters that never arrived leave a 0 delta, which yields a negative value
			// that is cleared below.
			double dl_totalRouterTsMb = (trafficBytes[1] - trafficBytes[0]) / 1024.0 / 1024.0;
			double dl_estimatedMb = downloadTransferredMb;
			double dl_timeSec = downloadTsTimeMs / 1000.0;
			EDebug.l("DL -> Router MB: " + dl_totalRouterTsMb + " | Test MB: " + dl_estimatedMb + " | TS_App: " + download_TsMB + " | Time: " + dl_timeSec);

			double ul_totalRouterTsMb = (trafficBytes[3] - trafficBytes[2]) / 1024.0 / 1024.0;
			double ul_estimatedMb = uploadTransferredMb;
			double ul_timeSec = uploadTsTimeMs / 1000.0;
			EDebug.l("UL -> Router MB: " + ul_totalRouterTsMb + " | Test MB: " + ul_estimatedMb + " | TS_App: " + upload_TsMB + " | Time: " + ul_timeSec);


			float dlBytes = ((trafficBytes[1] - trafficBytes[0]) / 1024.0f) / 1024.0f;
			downloadCrossTrafficMb = dlBytes;
			float ulBytes = ((trafficBytes[3] - trafficBytes[2]) / 1024.0f) / 1024.0f;
			uploadCrossTrafficMb = ulBytes;

			double dl_estimated = Math.max(downloadTransferredMb, download_TsMB);
			double ul_estimated = Math.max(uploadTransferredMb, upload_TsMB);
			downloadCrossTrafficMbps = (float) ((dlBytes - dl_estimated) * 8 / dl_timeSec);
			uploadCrossTrafficMbps = (float) ((ulBytes - ul_estimated) * 8 / ul_timeSec);

			downloadCrossTrafficMbps = NetworkUtils.roundFloat(downloadCrossTrafficMbps, 2);
			uploadCrossTrafficMbps = NetworkUtils.roundFloat(uploadCrossTrafficMbps, 2);
			downloadCrossTrafficMb = NetworkUtils.roundFloat(dlBytes, 4);
			uploadCrossTrafficMb = NetworkUtils.roundFloat(ulBytes, 4);
		} catch (Exception e) {
			EDebug.l(e);
		}

		if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps < 0) {
			EDebug.l("# downloadCrossTrafficMbps -> downloadCrossTrafficMbps < 0");
			downloadCrossTrafficMbps = null;
		}
		if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps < 0) {
			EDebug.l("# uploadCrossTrafficMbps -> uploadCrossTrafficMbps < 0");
			uploadCrossTrafficMbps = null;
		}

		// A warning is posted when cross traffic exceeds 10 percent of the measured speed, for
		// example more than 10 Mbit/s during a 100 Mbit/s download.
		if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps > (downloadSpeed * 0.1)) {
			crossTraffic = true;
			postMessage(15, "Heavy use on your local network (download)");
		}
		if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps > (uploadSpeed * 0.1)) {
			crossTraffic = true;
			postMessage(15, "Heavy use on your local network (upload)");
		}

		EDebug.l("downloadCrossTrafficMbps -> " + downloadCrossTrafficMbps);
		EDebug.l("uploadCrossTrafficMbps -> " + uploadCrossTrafficMbps);
		EDebug.l("UPnP stats errors -> " + upnpErrors);

		String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
		List<SCellInfo> pCellInfoList = new ArrayList<>();
		// The first per-SIM state is the default choice, replaced by the one matching the default
		// data subscription. Each state is refreshed and its cell info collected, and an exception
		// ends the loop, leaving the states after it out.
		List<PState> pStateList = PState.getPStatePerSIMList(context);
		PState pState = pStateList.get(0);
		try {
			for (PState state : pStateList) {
				if (this.defaultSubId != null && state.subscriptionId == this.defaultSubId) {
					pState = state;
				}
				state.generateNewState(context);
				pCellInfoList.add(state.getSCellInfo());
			}
		} catch (Exception ignored) {
		}
		String tActiveConnection = pState.tActiveConnection;
		CellCoverageInfo cellCoverageInfo = new CellCoverageInfo();
		// Fields are filled in order until the first exception, and the ones after it keep their
		// defaults.
		try {
			cellCoverageInfo.signalLevel = pState.getSignalLevel();
			cellCoverageInfo.signalQuality = pState.getSignalQuality();
			cellCoverageInfo.lac = pState.getLac();
			cellCoverageInfo.snr = pState.SNR;
			cellCoverageInfo.pci = pState.tServingCellInfo.getPCI();
			cellCoverageInfo.channelNumber = pState.tServingCellInfo.getChannelNumber();
			cellCoverageInfo.cellId = pState.tServingCellInfo.getCellId();
			cellCoverageInfo.mcc = pState.tServingCellInfo.getMCC();
			cellCoverageInfo.mnc = pState.tServingCellInfo.getMNC();
		} catch (Exception ignored) {
		}

		// Wi-Fi is reported as -1. On cellular an override type above 2 relabels the connection as
		// "5G" with type 20; otherwise the per-SIM network type is used.
		int connectionType;
		if (NetworkUtils.isWifiConnected(context)) {
			connectionType = -1;
		} else {
			connectionType = pState.tNetworkType;
			Integer overridedType = NetworkUtils.getOverrideNetworkType(telephonyManager);
			if (overridedType != null && overridedType > 2) {
				tActiveConnection = "5G";
				connectionType = 20;
			}
		}

		double userLatitude = 0.0;
		double userLongitude = 0.0;
		String userCityName = null;
		// Uses only the last known fix, without requesting a fresh one; both coordinates stay 0.0
		// when there is none.
		Location l = LocationProvider.getInstance(context).getLastKnownLocation();
		if (l != null) {
			try {
				userLatitude = l.getLatitude();
				userLongitude = l.getLongitude();
				userCityName = CountryResolver.getCityName(context, l, true);
			} catch (Exception e) {
				EDebug.l(e);
			}
		}

		SpeedTestResult.Builder result = new SpeedTestResult.Builder(context)
				.date(new Date())
				.targetServer(this.server)
				.indoorOutdoorStatus(OutdoorDetector.getIndoorOutdoorStatus())
				.setUserIP(this.server.UserIP)
				.setUserISP(this.server.UserISP)
				.cellCoverageInfo(cellCoverageInfo)
				.ping(pingMin)
				.downloadSpeed((float) downloadSpeed)
				.uploadSpeed((float) uploadSpeed)
				.length(testEndTime - pingStartTime)
				.latitude(userLatitude)
				.longitude(userLongitude)
				.downloadTransferredMb(downloadTransferredMb)
				.uploadTransferredMb(uploadTransferredMb)
				.downloadSamples(downloadSamples)
				.uploadSamples(uploadSamples)
				.pingToRouterSamples(pingToRouterSamples)
				.linkSpeedSamples(linkSpeedSamples)
				.RSSISamples(rssiSamples)
				.downloadCrossTrafficSpeed(downloadCrossTrafficMbps)
				.uploadCrossTrafficSpeed(uploadCrossTrafficMbps)
				.downloadCrossTrafficTransferredMb(downloadCrossTrafficMb)
				.uploadCrossTrafficTransferredMb(uploadCrossTrafficMb)
				.crossTrafficStatsErrors(upnpErrors)
				.downloadThreadsUsed(downloadThreadsUsed)
				.uploadThreadsUsed(uploadThreadsUsed)
				.testOptions(options)
				.jitter((int) jitter)
				.preTestPingSamples(preTestPingSamples)
				.downloadUsedThreadSamples(downloadUsedThreadSamples)
				.uploadUsedThreadSamples(uploadUsedThreadSamples)
				.deviceInfo(deviceInfo)
				.connectionType(connectionType)
				.connectionTypeHuman(tActiveConnection)
				.cityName(userCityName)
				.cellInfoList(pCellInfoList);
		// Packet loss is set only when the background test produced a result, so otherwise the
		// builder keeps its defaults.
		PacketLossResult packetLossResult = PacketLossTest.getPacketLoss();
		if (packetLossResult != null) {
			result.packetLoss(packetLossResult.packetLoss)
					.packetLossUL(packetLossResult.packetLossUL)
					.packetLossDL(packetLossResult.packetLossDL);
		}
		// Assigned before state 8 is posted, so the listener and the background sender read the
		// same object.
		lastResult = result.build();

        PacketLossTest.stopTest();
        if (FreeBuildCheck.getInstance(context).isOutdoorDetectionEnabled()) {
            OutdoorDetector.getInstance(context).stopDetection();
        }
		stage = 8;
		postMessage(stage, lastResult);

		if (options.isSendResultsToBradaNia()) {
			Thread sendingThread = new Thread(this::sendResultInBackground);
			sendingThread.start();
		}

		// testThread is cleared before the side workers are stopped, so startAsync may accept a
		// new test while this thread finishes its cleanup.
		testThread = null;
		stopThreads();
		NetworkUtils.setTestRunning(context, false);
	}
}
