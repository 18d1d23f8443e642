/*
 * Decides, for each job in a location-dependent config, whether the probe commands it lists may
 * run at the device's current position and connection, runs them through CellUtils, and records
 * what ran. initProbe resolves the application context, a location (an IP-based one as a fallback
 * where the config permits it) and the config, then calls startMainLogic. That method filters jobs
 * by country and hourly frequency, matches the position against test-area circles or uses
 * whole-country mode, snaps it to a grid cell and passes it to prepareGridTest. There, saved test
 * actions, intervals, counts and the mobile-MB budget decide which commands reach runGridCommand,
 * which builds the probe request, updates traffic totals and stores the action and job location in
 * SettingsStore. currentLocation and isRoaming are static, so every instance shares them, and
 * setExitCallback must come before initProbe for stopProbe to report the end of the run.
 */
package com.bradania.android.sdk.config;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;

import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.ExGeofence;
import com.bradania.android.sdk.Models.Config.GridExGeofence;
import com.bradania.android.sdk.Models.Config.IgnoreArea;
import com.bradania.android.sdk.Models.Config.Job;
import com.bradania.android.sdk.Models.Config.MaxMobileMBPerApp;
import com.bradania.android.sdk.Models.Config.TestArea;
import com.bradania.android.sdk.Models.GeofenceTestAction;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.UserLocation;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.speedtest.RoamingDetector;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.LocationProvider;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.webprobe.CellUtils;
import com.bradania.android.sdk.webprobe.ProbeRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigJobHelper {


    /**
     * Starts as true and is refreshed only in runGridCommand on a non-Wi-Fi connection for
     * commands not starting with SPEEDTESTCLIENT when both ISP limits are set; otherwise the
     * traffic totals use whatever value an earlier call left, shared by all instances.
     */
    public static boolean isRoaming = true;
    /**
     * Set by initProbe before anything else runs and read by the grid, geofence, country and save
     * logic; because it is static, a second run replaces it for every instance.
     */
    public static Location currentLocation;
    /**
     * Assigned only once initProbe has both a config and a location, so startMainLogic and
     * saveJobLocation always see a non-null value during a normal run.
     */
    private Config config;
    public int usageMbLimit;
    public int usageDayLimit;
    public long usageStartMs;
    /**
     * Holds the application context from setContext rather than the caller's context; null until
     * initProbe runs.
     */
    private Context appContext;
    /**
     * Optional; when null, stopProbe only stops outdoor detection.
     */
    private ExitCallback exitCallback;
    /**
     * Package name compared with each job's app ids in prepareGridTest; set in initProbe.
     */
    private String packageName;

    /**
     * 111.32 km is used as the length of one degree. Integer metre values are converted with
     * floating-point division, so 500 gives about 0.00449.
     */
    private double metresToDegrees(long metres) {
        return (metres / 1000D) / 111.32;
    }

    /**
     * Returns appContext even when it is null after logging, so callers receive null and pass it
     * on to SettingsStore and the other helpers.
     */
    private Context getContext() {
        if (appContext == null) {
            EDebug.l("@@@@ ConfigJobHelper::mainContext == null");
        }
        return appContext;
    }

    /**
     * Returns null when nothing is stored, the job has no entry, or the entry is null; otherwise
     * it rebuilds a Location from the saved point, which serves as the job's grid anchor.
     */
    private Location getStartLocation(String jobId) {
        HashMap<String, SimpleLocation> map = SettingsStore.getInstance(getContext()).getStartLocations();
        if (map != null && map.containsKey(jobId)) {
            SimpleLocation simpleLocation = map.get(jobId);
            if (simpleLocation == null) {
                return null;
            }
            return simpleLocation.generateLocation();
        } else {
            return null;
        }
    }

    /**
     * Snaps the current position to a square cell on a grid anchored at the job's start location.
     * gridSize is read as metres, because metresToDegrees divides by 1000. Example: gridSize 1113.2
     * gives 0.01 degrees per cell, and a position 0.025 degrees north and 0.013 degrees east of
     * the start gives index "2:1", with the cell corner at start plus (0.02, 0.01).
     */
    private GridExGeofence buildGridGeofence(String id, double startLat, double startLon, double currentLat, double currentLon, long gridSize) {
        double gridSizeInLatLon = metresToDegrees(gridSize);

        // Only a grid size of 0 produces exactly 0 here; dividing by it below would make the cell
        // counts infinite or NaN, so no geofence is built.
        if (gridSizeInLatLon == 0D) {
            EDebug.l("ConfigJobHelper::calcGridGeofence::gridSizeInLatLon == 0");
            return null;
        }

        // The int cast truncates toward zero, so an offset of -0.5 cells becomes 0, just like
        // +0.5; cell index 0 therefore spans one cell on each side of the start, while other
        // indices span one cell each.
        int widthCount = (int) ((currentLon - startLon) / gridSizeInLatLon);
        int heightCount = (int) ((currentLat - startLat) / gridSizeInLatLon);

        // The index is written as latitude count first, then longitude count, and prepareGridTest
        // compares it as text to tell whether two actions share a cell.
        String gridIndex = heightCount + ":" + widthCount;

        // The cell corner comes from the truncated counts, so for negative offsets it lies on the
        // side nearer the start, not at the south-west corner.
        double newLat = startLat + (heightCount * gridSizeInLatLon);
        double newLon = startLon + (widthCount * gridSizeInLatLon);

        return new GridExGeofence(id, newLat, newLon, gridSize, gridIndex);
    }

    /**
     * Builds one entry per job id, keyed exactly as the job id. A job with no test areas maps to
     * an empty list, which startMainLogic reads as whole-country mode. With duplicate job ids the
     * later job's list replaces the earlier one.
     */
    private HashMap<String, List<ExGeofence>> buildMainGeofences(Config config) {

        HashMap<String, List<ExGeofence>> mainGeofenceMap = new HashMap<>();


        int fenceCount = 0;
        for (Job job : config.getJobs()) {
            List<ExGeofence> exGeofenceList = new ArrayList<>();
            List<TestArea> testAreaList = job.getTestAreas();
            if (testAreaList == null) {
                testAreaList = new ArrayList<>();
            }
            int i = 0;
            for (TestArea testArea : testAreaList) {
                // Fence ids are the job id, '#', and the area's position in the list, e.g. "J1#0",
                // "J1#1"; radius and coordinates come straight from the test area.
                ExGeofence geofence = new ExGeofence(job.getId() + "#" + i, testArea.getLatitude(), testArea.getLongitude(), testArea.getRadius());
                exGeofenceList.add(geofence);
                EDebug.l("ConfigJobHelper::initMainJobWithTestAreas():: " + geofence.toString());
                i++;
            }
            mainGeofenceMap.put(job.getId(), exGeofenceList);
            // Counts the areas of every job for the log line, including jobs whose list was later
            // overwritten by a duplicate id.
            fenceCount += testAreaList.size();
        }

        EDebug.l("ConfigJobHelper::Main Geofences count: " + fenceCount);

        return mainGeofenceMap;
    }

    private void saveUsedMb(float usedMb) {
        SettingsStore.getInstance(getContext()).setUsedMb(usedMb);
    }

    /** A new 30-day mobile window starts the used-MB and the home and roaming ISP totals from zero. */
    private void resetMobileTotals() {
        saveUsedMb(0);
        SettingsStore.getInstance(appContext).updateTrafficUsage(0, false, true);
        SettingsStore.getInstance(appContext).updateTrafficUsage(0, true, true);
    }

    private void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Does nothing, not even the timestamp update, when config or currentLocation is null.
     * Otherwise it stores the position as "lat|lon" under the job id.
     */
    private void saveJobLocation(Job job) {

        if (config == null || currentLocation == null) {
            return;
        }

        // The job timestamp is updated before the location map is written, so it changes even if
        // saving the map fails.
        updateJobTimestamp(job.getId());


        HashMap<String, String> map = getJobLocations();

        // With nothing stored yet, the map starts with only this job's entry.
        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
            map.put(job.getId(), currentLocation.getLatitude() + "|" + currentLocation.getLongitude());


            saveJobLocations(map);
        } else {
            // Rebuilding from the config's jobs drops stored entries for jobs the config no longer
            // lists and keeps the others unchanged.
            HashMap<String, String> newMap = new HashMap<>();

            for (Job configJob : config.getJobs()) {
                if (map.containsKey(configJob.getId())) {
                    newMap.put(configJob.getId(), map.get(configJob.getId()));
                }
            }

            // Put last, so this job's fresh position replaces any copy taken over from the old
            // map.
            newMap.put(job.getId(), currentLocation.getLatitude() + "|" + currentLocation.getLongitude());

            saveJobLocations(newMap);
        }
    }

    /**
     * Runs one command and then updates the mobile totals and the saved history. It is called only
     * from prepareGridTest and startCommands, which have already checked the connection type and
     * the MB budget, but it checks the connection again itself.
     */
    private void runGridCommand(Job job, Command command, GridExGeofence gridExGeofence) {

        if (command == null || gridExGeofence == null) {
            EDebug.l("ConfigJobHelper::makeGridTest()::command == null || gridExGeofence == null");
            return;
        }

        // Connection types other than "mobile" (compared case-insensitively) are not checked here;
        // their Wi-Fi requirement is applied by the callers.
        if (command.getConnectionType().equalsIgnoreCase("mobile") && NetworkUtils.isWifiConnected(getContext())) {
            EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection");
            return;
        }

        // The ISP allowance is checked only off Wi-Fi and only when the config sets both
        // nonAppIspMb and smTrafficMb; commands starting with SPEEDTESTCLIENT skip the check and
        // run.
        if (!NetworkUtils.isWifiConnected(getContext())) {
            if (config.nonAppIspMb != null && config.smTrafficMb != null) {
                if (command.getCommand().startsWith("SPEEDTESTCLIENT")) {

                } else {
                    // Roaming is read again here, before the check, and the same static value is
                    // used for the traffic totals after the probe.
                    isRoaming = RoamingDetector.isRoaming(getContext());

                    boolean canRunIspTest = SettingsStore.getInstance(getContext()).isIspTrafficAllowed(isRoaming, config.nonAppIspMb, config.smTrafficMb);
                    if (!canRunIspTest) {
                        EDebug.l("ConfigJobHelper::makeGridTest()::SKIP ISP traffic limit");
                        return;
                    }

                }

            }
        }

        String commandString = command.getCommand();
        // Guarantees exactly one trailing '|' on the command text, e.g. "PING host" becomes "PING
        // host|" while "PING host|" stays as is.
        if (commandString.charAt(commandString.length() - 1) != '|') {
            commandString += "|";
        }


        ProbeRequest request = new ProbeRequest();

        request.clientName = "SProbeSDK-4.2.284";
        request.timestamp = String.valueOf(System.currentTimeMillis());
        // The request text is "PROBE|id=", the command id, "<CMD>", then the command text with its
        // trailing '|'.
        request.command = "PROBE|id=" + command.getId() + "<CMD>" + commandString;
        request.type = "logc";
        request.attempt = 0;
        request.delaySeconds = 60;
        request.runInRoaming = command.isRunInRoaming();
        request.excludedHourRanges = command.excludedHourRangesHHmm;

        // Runs the probe with the current context; the returned text is only inspected below for a
        // RETRY marker, and the MB it used is read afterwards from CellUtils.lastUsedMb.
        String result = CellUtils.runProbe(getContext(), request);

        // Wi-Fi is checked again after the probe, so traffic is counted only when the device is
        // still off Wi-Fi once the probe has finished.
        if (!NetworkUtils.isWifiConnected(getContext())) {
            // A window lasts 30 × 86,400,000 = 2,592,000,000 ms. If the last reset was set at day
            // 0 and this probe ends on day 31, a new window starts now, with this probe's MB as
            // the whole used total.
            if (System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS > getMobileResetTime()) {
                setMobileResetTime(System.currentTimeMillis());
                saveUsedMb(CellUtils.lastUsedMb);
                // In the new-window branch the ISP total is updated for every command,
                // SPEEDTESTCLIENT included, with the last argument true instead of false.
                SettingsStore.getInstance(appContext).updateTrafficUsage(CellUtils.lastUsedMb, isRoaming, true);
            } else {
                // Within the current window, SPEEDTESTCLIENT commands are left out of the ISP
                // totals but still count toward used MB below.
                if (!command.getCommand().startsWith("SPEEDTESTCLIENT")) {
                    SettingsStore.getInstance(appContext).updateTrafficUsage(CellUtils.lastUsedMb, isRoaming, false);
                }

                // Adds this probe's MB to the stored total, e.g. 12.5 stored plus 3.2 used saves
                // 15.7, which later calls compare against the mobile limit.
                float usedMb = CellUtils.lastUsedMb + getUsedMb();
                EDebug.l("ConfigJobHelper::makeGridTest(): usedMb -> " + usedMb);
                saveUsedMb(usedMb);
            }
        }

        // A RETRY result has already been counted toward traffic above, but no action or location
        // is saved, so the next run's history does not show this command as done.
        if (result != null && result.contains("|RETRY")) {
            EDebug.l("ConfigJobHelper::makeGridTest():: RETRY this task -> " + command.getId() + "<CMD>" + commandString);
            return;
        }

        // The grid geofence id is the job id, which saveTestAction reads back through getIdJob to
        // file the action under that job.
        GeofenceTestAction geofenceTestAction = new GeofenceTestAction(gridExGeofence.getId(), gridExGeofence.getGridIndex(), command.getId(), System.currentTimeMillis());
        saveTestAction(geofenceTestAction);
        saveJobLocation(job);

    }

    /**
     * Chooses which commands of a job run in the current grid cell. Gates come first: app id and
     * SDK version. Then there are three cases: no history for the job, history only in other cells
     * (a distance and interval check), and history in this cell (per-command interval and count
     * limits).
     */
    private void prepareGridTest(Job currentJob, GridExGeofence gridExGeofence, long maxMobileMB) {

        if (gridExGeofence == null) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::gridExGeofence == null");
            return;
        }

        if (currentJob == null) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::currentJob == null");
            return;
        }

        if (currentJob.getAppIds() == null) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::AppIds list == null");
            return;
        }

        boolean appCheckOk = false;

        // A job is allowed when any app id equals this app's package name, or when this is a free
        // build and an app id equals the literal "<FREE>"; null ids never match.
        for (String appId : currentJob.getAppIds()) {
            if (appId != null && appId.contentEquals(packageName)) {
                appCheckOk = true;
                break;
            }

            String freeName;

                freeName = "<FREE>";


            if (FreeBuildCheck.isFreeBuild() && freeName.equals(appId)) {
                appCheckOk = true;
                break;
            }

        }

        boolean sdkCheckOk = false;
        // An absent or empty version list allows any SDK version; otherwise a case-insensitive
        // exact match is required.
        if (currentJob.getSdkVersions() != null && !currentJob.getSdkVersions().isEmpty()) {
            String myVersion = "4.2.284".toUpperCase();
            EDebug.l("ConfigJobHelper::prepareGridTest(): allowed sdkVersions -> " + Arrays.toString(currentJob.getSdkVersions().toArray()) + " | " + myVersion);
            for (String version : currentJob.getSdkVersions()) {
                if (version.toUpperCase().contentEquals(myVersion)) {
                    sdkCheckOk = true;
                    break;
                }
            }
        } else {
            sdkCheckOk = true;
        }

        if (!appCheckOk) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this app id");
            return;
        }

        if (!sdkCheckOk) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this sdk version");
            return;
        }


        // Sampled once and used for every command below, while runGridCommand samples the
        // connection again for each command it runs.
        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());
        EDebug.l("ConfigJobHelper::prepareGridTest():: isConnectedWifi = " + isConnectedWifi);

        Map<String, List<GeofenceTestAction>> map = getActionMap();
        List<GeofenceTestAction> testActionList = null;

        if (map != null) {
            testActionList = map.get(currentJob.getId());
        }
        // A job with no saved actions at all runs all of its commands.
        if (testActionList == null || testActionList.isEmpty()) {

            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:testActionList == null || testActionList.isEmpty()");
            startCommands(currentJob, gridExGeofence, maxMobileMB);
        } else {
            // The stored list is already per job, so this keeps only the actions taken in the same
            // grid cell, matched by index text.
            List<GeofenceTestAction> gridOnlyActionList = new ArrayList<>();

            for (GeofenceTestAction action : testActionList) {
                if (action.getGridIndex().contentEquals(gridExGeofence.getGridIndex())) {
                    gridOnlyActionList.add(action);
                }
            }

            if (gridOnlyActionList.isEmpty()) {

                // Defaults to true, so with no saved job coordinates or no current location the
                // move counts as large enough.
                boolean isDistanceBetweenLocationOk = true;
                Double[] latLon = getLastJobCoords(currentJob.getId());
                if (latLon != null) {
                    if (currentLocation != null) {
                        float distance[] = new float[3];
                        // Location.distanceBetween puts the distance in metres into distance[0].
                        Location.distanceBetween(latLon[0], latLon[1], currentLocation.getLatitude(), currentLocation.getLongitude(), distance);

                        // getGridSize is in metres here and is compared with the straight-line
                        // distance from the last saved job location. A move shorter than one cell
                        // starts the job's commands only once one of their grid intervals has passed.
                        if (currentJob.getGridSize() > distance[0]) {
                            isDistanceBetweenLocationOk = false;
                            EDebug.l("ConfigJobHelper::prepareGridTest()::distance between last and current position (" + distance[0] + "m) less than the grid size value (" + currentJob.getGridSize() + "m)");
                        }

                    }

                }


                // Reached when the device moved less than one grid size since the last save but is
                // in a cell with no history.
                if (!isDistanceBetweenLocationOk) {

                    if (currentJob.getCommands() == null || currentJob.getCommands().isEmpty()) {
                        return;
                    }

                    // For each command, lastTestTimestamp is its newest action in any cell of the
                    // job, or -1 if it never ran, and -1 is always older than the limit.
                    for (Command command : currentJob.getCommands()) {
                        // Intervals are in seconds; e.g. 3600 gives 3,600,000 ms, so a command
                        // last run 2 hours ago passes.
                        long gridInterval = command.getGridInterval() * 1000L;
                        long gridIntervalTimestamp = System.currentTimeMillis() - gridInterval;
                        long lastTestTimestamp = -1;
                        for (GeofenceTestAction action : testActionList) {

                            if (action.getIdCommand().contentEquals(command.getId())) {
                                if (action.getTimestamp() > lastTestTimestamp) {
                                    lastTestTimestamp = action.getTimestamp();
                                }
                            }
                        }

                        if (lastTestTimestamp < gridIntervalTimestamp) {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:" + "gridOnlyActionList.isEmpty() -> lastTestTimestamp < gridLimitTime");
                            // startCommands runs every command of the job once, when any of them
                            // passed the interval check.
                            startCommands(currentJob, gridExGeofence, maxMobileMB);
                            break;
                        }
                    }

                    // After the interval scan the method ends, whether or not commands were
                    // started.
                    return;
                }


                EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:" + "gridOnlyActionList.isEmpty() -> isDistanceBetweenLocationOk = true");
                // A move of at least one grid size into a cell with no history runs all commands.
                startCommands(currentJob, gridExGeofence, maxMobileMB);

            } else {
                // From here the cell has history, so each command is judged on its own by its
                // intervals and its count limit.
                if (currentJob.getCommands() == null || currentJob.getCommands().isEmpty()) {
                    EDebug.l("ConfigJobHelper::prepareGridTest():currentJob.getCommands() == null");
                    return;
                }

                for (Command command : currentJob.getCommands()) {
                    if (command == null) {
                        continue;
                    }

                    // Commands outside their allowed date range are skipped without looking at
                    // history.
                    if (!command.isAllowedByDateRange()) {
                        continue;
                    }

                    EDebug.l("ConfigJobHelper::prepareGridTest()::command -> " + command.toString());

                    long areaInterval = command.getAreaInterval() * 1000L;
                    long gridInterval = command.getGridInterval() * 1000L;
                    long commandCountLimit = command.getCount();

                    long areaTimestampLimit = System.currentTimeMillis() - areaInterval;
                    long gridTimestampLimit = System.currentTimeMillis() - gridInterval;

                    long actionCommandCount = 0;

                    boolean isNeedToSkip = false;

                    // Walks from the end of the list; saveTestAction appends new actions, so the
                    // newest come first.
                    for (int i = gridOnlyActionList.size() - 1; i >= 0; i--) {
                        GeofenceTestAction action = gridOnlyActionList.get(i);

                        // Any run of this command in this cell within the grid interval skips it
                        // at once; the counting below then stops, which is harmless because the
                        // command is skipped.
                        if (action.getTimestamp() > gridTimestampLimit) {
                            if (action.getIdCommand().contentEquals(command.getId())) {
                                isNeedToSkip = true;
                                EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND: isNeedToSkip == true");
                                break;
                            }
                        }

                        // Counts this command's runs in this cell within the area interval; e.g.
                        // interval 86400 s with runs 2 h and 20 h ago gives 2.
                        if (action.getTimestamp() > areaTimestampLimit) {

                            if (action.getIdCommand().contentEquals(command.getId())) {
                                actionCommandCount++;
                            }
                        }

                    }

                    if (isNeedToSkip) {
                        continue;
                    }

                    EDebug.l("ConfigJobHelper::prepareGridTest()::actionCommandCount = " + actionCommandCount);

                    // With count 3 and 2 recent runs the command runs; with 3 or more it is
                    // skipped.
                    if (actionCommandCount < commandCountLimit) {

                        // Only "mobile" (case-insensitive) uses the mobile path; any other
                        // connection type needs Wi-Fi.
                        if (command.getConnectionType().equalsIgnoreCase("mobile")) {

                            // A new 30-day window starts the used-MB and ISP traffic totals from zero.
                            if (System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS > getMobileResetTime()) {
                                setMobileResetTime(System.currentTimeMillis());
                                resetMobileTotals();
                            }

                            // Read after any window reset, so the first command of a new window
                            // sees 0.
                            float usedMb = getUsedMb();

                            EDebug.l("ConfigJobHelper::prepareGridTest()::usedMb = " + usedMb);

                            // Mobile commands need both an MB total below the limit and no Wi-Fi,
                            // e.g. 95.0 used against a limit of 100 runs, 100.0 does not.
                            if (usedMb < maxMobileMB && !isConnectedWifi) {
                                EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> MOBILE");
                                runGridCommand(currentJob, command, gridExGeofence);
                            } else {
                                EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                            }

                        } else {

                            if (isConnectedWifi) {
                                EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> WIFI");
                                runGridCommand(currentJob, command, gridExGeofence);
                            } else {
                                EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP WIFI test with MOBILE connection");
                            }


                        }
                    } else {
                        EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND:actionCommandCount >= commandCountLimit");
                    }
                }
            }
        }
    }


    /**
     * Appends one action to its job's history and prunes that job's old entries. Failures are
     * logged and swallowed, so a failed save never stops the caller.
     */
    private void saveTestAction(GeofenceTestAction testAction) {
        try {
            Context context = getContext();

            if (context == null) {
                EDebug.l("ConfigJobHelper::checkActionList():context != null");
                return;
            }

            // Loads the config again through ConfigUtils with the shared location instead of using
            // the config field, so the jobs kept below follow that result.
            Config config = ConfigUtils.getConfig(context, currentLocation);

            if (config == null || config.getJobs() == null || config.getJobs().isEmpty()) {
                EDebug.l("ConfigJobHelper::checkActionList():problem with config");
                return;
            }


            Map<String, List<GeofenceTestAction>> saveMap = new HashMap<>();
            Map<String, List<GeofenceTestAction>> map = getActionMap();

            Job currentJob = null;

            String currentJobId = testAction.getIdJob();

            // Carries over histories only for jobs in the config with a non-empty id and a
            // non-null list; histories of other jobs are dropped on this save.
            for (Job job : config.getJobs()) {
                String jobId = job.getId();

                if (jobId.contentEquals(currentJobId)) {
                    currentJob = job;
                }

                if (map != null && !jobId.isEmpty() && map.containsKey(jobId) && map.get(jobId) != null) {
                    saveMap.put(job.getId(), map.get(jobId));
                }
            }

            // The current job gets an empty list when it had none, so the filtering below always
            // has a list to read.
            if (!saveMap.containsKey(currentJobId) || saveMap.get(currentJobId) == null) {
                saveMap.put(currentJobId, new ArrayList<>());
            }

            // Old actions are kept for the longest area interval among the job's commands. The
            // default of 5 days applies when there is no job or every interval is 0. Anything
            // older could not affect the count in prepareGridTest.
            long commandMaxInterval = 0;
            if (currentJob != null) {
                for (Command command : currentJob.getCommands()) {
                    // Example: area intervals of 3600 and 86400 s give a retention of 86,400,000
                    // ms.
                    if (commandMaxInterval < command.getAreaInterval() * 1000L) {
                        commandMaxInterval = command.getAreaInterval() * 1000L;
                    }
                }
            }

            //set defaultInterval
            if (commandMaxInterval == 0) {
                //5 days
                commandMaxInterval = 5 * DateUtils.DAY_IN_MILLIS;
            }

            // Only the current job's list is pruned; other jobs keep every carried-over entry
            // until one of their own actions is saved.
            List<GeofenceTestAction> list = saveMap.get(currentJobId);

            List<GeofenceTestAction> filteredList = new ArrayList<>();

            for (GeofenceTestAction action : list) {
                if (action.getTimestamp() > System.currentTimeMillis() - commandMaxInterval) {
                    filteredList.add(action);
                }
            }

            // The new action is appended last, which keeps prepareGridTest's newest-from-the-end
            // scan correct.
            filteredList.add(testAction);

            saveMap.put(currentJobId, filteredList);

            saveActionMap(saveMap);
        } catch (Throwable throwable) {
            EDebug.l(throwable);
        }
    }

    /**
     * The stored point becomes the job's grid anchor and is read back through getStartLocation.
     */
    private void saveStartLocation(String jobId, Location location) {
        SettingsStore.getInstance(getContext()).setStartLocation(jobId, location);
    }


    /**
     * Whole-country mode for a job without test areas: it runs the ignore-area check, anchors the
     * grid at the first location seen, picks the MB limit and hands off to prepareGridTest.
     */
    private void prepareWholeCountryTest(String jobId, Config config) {
        EDebug.l("ConfigJobHelper::prepareTestForWholeCountry()");


        Job currentJob = null;
        // The first job whose id matches is used, so a duplicate id later in the list is never
        // reached here.
        for (Job job : config.getJobs()) {
            if (job.getId().contentEquals(jobId)) {
                currentJob = job;
                break;
            }
        }

        if (currentJob == null) {
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): currentJob == null");
            return;
        }

        // Being inside any ignore area, strictly within its radius, stops the job for this run.
        if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {
            boolean cancelForIgnoreAreas = false;
            for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
                ExGeofence ignoreExGeofence = new ExGeofence("", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());
                if (isInsideGeofence(ignoreExGeofence, currentLocation)) {
                    cancelForIgnoreAreas = true;
                    break;
                }
            }

            if (cancelForIgnoreAreas) {
                EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): Our location inside ignore area");
                return;
            }
        }

        Location startLocation = getStartLocation(jobId);
        // On the first run the current location is saved and used as the anchor, so it falls in
        // cell "0:0" and later runs are measured from it.
        if (startLocation == null) {
            saveStartLocation(jobId, currentLocation);
            startLocation = currentLocation;
        }

        GridExGeofence gridExGeofenceGrid = buildGridGeofence(currentJob.getId(), startLocation.getLatitude(), startLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), currentJob.getGridSize());

        if (gridExGeofenceGrid == null) {
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry::newGridGeofence == null");
            return;
        }


        // A per-app limit for this package, with a non-null value, replaces the global limit; the
        // first matching entry wins.
        Long maxMobileMB = config.getMaxMobileMB();
        if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
            String currentAppId = getContext().getPackageName();
            for (MaxMobileMBPerApp appLimit : config.getMaxMobileMBPerApp()) {
                if (currentAppId.contentEquals(appLimit.getAppId()) && appLimit.getLimit() != null) {
                    maxMobileMB = appLimit.getLimit();
                    break;
                }
            }
        }

        prepareGridTest(currentJob, gridExGeofenceGrid, maxMobileMB);
    }

    private void saveJobLocations(HashMap<String, String> map) {
        SettingsStore.getInstance(getContext()).setJobLocations(map);
    }

    private void saveActionMap(Map<String, List<GeofenceTestAction>> map) {
        SettingsStore.getInstance(getContext()).setActionMap(map);
    }

    /**
     * Strictly inside: a point at exactly the radius distance, in metres, counts as outside.
     */
    private boolean isInsideGeofence(ExGeofence exGeofence, Location location) {

        float distance[] = new float[3];

        Location.distanceBetween(exGeofence.getLat(), exGeofence.getLon(), location.getLatitude(), location.getLongitude(), distance);

        return Math.abs(distance[0]) < exGeofence.getRadius();

    }

    /**
     * Flat-earth offset on a sphere of radius 6378137 m. Example: 1000 m north adds about 0.008983
     * degrees; 1000 m east at latitude 60, where cos is 0.5, adds about 0.017966 degrees. The
     * cosine divisor grows without bound near the poles.
     */
    public static double[] offsetLatLon(double latitude, double longitude, long northMeters, long eastMeters) {
        double earth = 6378137.0; //radius of the earth in meters
        double pi = Math.PI;

        double degreesPerRadian = 180 / pi;
        double newLatitude = northMeters * 1.0 / earth * degreesPerRadian + latitude;

        double newLongitude = longitude + eastMeters * 1.0 / earth * degreesPerRadian / Math.cos(latitude * pi / 180);
        return new double[]{newLatitude, newLongitude};
    }

    /**
     * Inverse of offsetLatLon using the cosine of the previous latitude, rounded to whole metres;
     * e.g. a latitude change of 0.008983 degrees gives about 1000 m north.
     */
    public static long[] latLonToMeters(double prevLatitude, double prevLongitude, double currentLatitude, double currentLongitude) {
        long equatorialEarthRadiusMeters = 6378137;

        long northDistance = Math.round((currentLatitude - prevLatitude) / (360.0D / (2 * Math.PI)) * equatorialEarthRadiusMeters);
        long eastDistance = Math.round(((currentLongitude - prevLongitude) / ((360.0D / (2 * Math.PI)) / Math.cos(prevLatitude * Math.PI / 180))) * equatorialEarthRadiusMeters);
        return new long[]{northDistance, eastDistance};
    }

    /**
     * Processes every job once at the shared location, then always calls stopProbe, even after an
     * exception.
     */
    private void startMainLogic() {
        EDebug.l("ConfigJobHelper::startMainLogic()");


        try {

            HashMap<String, List<ExGeofence>> mainGeofenceMap = buildMainGeofences(config);
            // HashMap iteration order is not the config order, so jobs may be processed in any
            // order.
            Set<Map.Entry<String, List<ExGeofence>>> entrySet = mainGeofenceMap.entrySet();
            for (Map.Entry<String, List<ExGeofence>> entry : entrySet) {
                String jobId = entry.getKey();
                List<ExGeofence> exGeofenceList = entry.getValue();

                if (exGeofenceList == null) {
                    continue;
                }

                Job currentJob = null;

                List<Job> jobList = config.getJobs();
                if (jobList != null && !config.getJobs().isEmpty()) {
                    for (Job job : config.getJobs()) {
                        if (job.getId().contentEquals(jobId)) {
                            currentJob = job;
                            break;
                        }
                    }
                }

                if (currentJob == null) {
                    EDebug.l("ConfigJobHelper::startMainLogic()::currentJob == null");
                    continue;
                }

                boolean countryAllowed = false;
                String myCountry = null;

                List<String> allowedCountries = currentJob.getCountries();

                // An absent or empty country list allows every country; otherwise the resolved
                // code must match one entry case-insensitively, and a code that cannot be resolved
                // skips the job.
                if (allowedCountries != null) {
                    if (allowedCountries.isEmpty()) {
                        countryAllowed = true;
                    } else {
                        // see if we are one of them
                        myCountry = CountryResolver.getCountryCode(appContext, currentLocation);
                        if (myCountry != null) {
                            for (String country : allowedCountries) {
                                if (country.equalsIgnoreCase(myCountry)) {
                                    countryAllowed = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    countryAllowed = true;
                }

                if (!countryAllowed) {
                    EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by countryCode:" + myCountry);
                    continue;
                }


                if (currentJob.hourlyFrequency != null && currentJob.hourlyFrequency > 0) {

                    long startJobTime = System.currentTimeMillis();
                    long lastJobTime = getLastJobTime(currentJob.getId());
                    long interval = startJobTime - lastJobTime;

                    EDebug.l("ConfigJobHelper::startMainLogic()::Minutes since last job=" + (interval / 60000) + ", " + currentJob.getId());

                    // Minimum gap between runs is an hour divided by the frequency; e.g. 4 per
                    // hour gives 900,000 ms, so a job that last ran 10 minutes ago is skipped.
                    if (interval < (long) (3600000 / currentJob.hourlyFrequency)) {
                        EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by hour frequency");
                        continue;
                    }

                }

                // An empty area list, built for a job with no test areas, means whole-country
                // mode.
                if (exGeofenceList.isEmpty()) {
                    prepareWholeCountryTest(jobId, config);
                } else {

                    ExGeofence mainExGeofence = null;
                    for (ExGeofence geofence : exGeofenceList) {
                        // The first test area containing the location is used; later overlapping
                        // areas are ignored.
                        if (isInsideGeofence(geofence, currentLocation)) {
                            mainExGeofence = geofence;
                            break;
                        }
                    }

                    if (mainExGeofence == null) {
                        EDebug.l("ConfigJobHelper::startMainLogic():: Our location outside main geofences");
                        // Leaving every test area drops the job's saved location.
                        clearJobLocation(jobId);
                        continue;
                    }

                    // The anchor is stored on first entry and kept afterwards; it is saved before
                    // the ignore-area check, so the anchor can be set inside an ignore area.
                    if (getStartLocation(jobId) == null) {
                        saveStartLocation(jobId, currentLocation);
                    }


                    if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {
                        boolean cancelForIgnoreAreas = false;
                        for (IgnoreArea ignoreArea : currentJob.getIgnoreAreas()) {
                            ExGeofence ignoreExGeofence = new ExGeofence("", ignoreArea.getLatitude(), ignoreArea.getLongitude(), ignoreArea.getRadius());
                            if (isInsideGeofence(ignoreExGeofence, currentLocation)) {
                                cancelForIgnoreAreas = true;
                                break;
                            }
                        }

                        if (cancelForIgnoreAreas) {
                            EDebug.l("ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                            continue;
                        }
                    }

                    Location startLocation = getStartLocation(jobId);

                    if (startLocation == null) {
                        EDebug.l("ConfigJobHelper::startMainLogic::startLocation == null");
                        continue;
                    }

                    GridExGeofence gridExGeofence = buildGridGeofence(jobId, startLocation.getLatitude(), startLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), currentJob.getGridSize());

                    if (gridExGeofence == null) {
                        EDebug.l("ConfigJobHelper::startMainLogic::newGridGeofence == null");
                        continue;
                    }

                    // Asks NetworkUtils to keep the connection alive for 2 minutes before the
                    // commands run.
                    NetworkUtils.keepAlive(getContext(), DateUtils.MINUTE_IN_MILLIS * 2);

                    EDebug.l("ConfigJobHelper::startMainLogic:: New Geofence: " + gridExGeofence.toString());

                    // Same per-app override as in prepareWholeCountryTest: the first matching
                    // package with a non-null limit replaces the global value.
                    Long maxMobileLimit = config.getMaxMobileMB();
                    if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
                        String currentAppId = getContext().getPackageName();
                        for (MaxMobileMBPerApp appLimit : config.getMaxMobileMBPerApp()) {
                            if (currentAppId.contentEquals(appLimit.getAppId()) && appLimit.getLimit() != null) {
                                maxMobileLimit = appLimit.getLimit();
                                break;
                            }
                        }
                    }

                    prepareGridTest(currentJob, gridExGeofence, maxMobileLimit);
                }


            }

        } catch (Throwable mex) {
            EDebug.l(mex, "MAIN Exception::" + mex.getMessage());
        }

        stopProbe();
    }

    private void setMobileResetTime(long time) {
        SettingsStore.getInstance(getContext()).setMobileResetTime(time);
    }

    /**
     * Runs every command of the job that is in its date range and fits the connection rules,
     * without looking at history; prepareGridTest uses it for cells it treats as new.
     */
    private void startCommands(Job currentJob, GridExGeofence gridExGeofence, long maxMobileMB) {
        List<Command> commandList = currentJob.getCommands();
        if (commandList == null || commandList.isEmpty()) {
            EDebug.l("ConfigJobHelper::makeGridTest( LIST )::commandList == null || commandList.isEmpty()");
            return;
        }


        // Sampled once for the whole loop, so a connection change during earlier probes does not
        // change which later commands are tried here.
        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getContext());

        for (Command command : commandList) {
            if (!command.isAllowedByDateRange()) {
                continue;
            }

            if (command.getConnectionType().equalsIgnoreCase("mobile")) {

                // Same 30-day rule as in prepareGridTest: if the window is older than
                // 2,592,000,000 ms it restarts now and the totals return to zero before the budget
                // check.
                if (System.currentTimeMillis() - 30 * DateUtils.DAY_IN_MILLIS > getMobileResetTime()) {
                    setMobileResetTime(System.currentTimeMillis());
                    resetMobileTotals();
                }

                float usedMb = getUsedMb();

                EDebug.l("ConfigJobHelper::makeGridTest()::usedMb = " + usedMb);

                // A mobile command runs only off Wi-Fi and while the stored total is below the
                // limit; the total grows after each probe, so later mobile commands in the loop
                // can be skipped.
                if (usedMb < maxMobileMB && !isConnectedWifi) {
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> MOBILE");
                    runGridCommand(currentJob, command, gridExGeofence);
                } else {
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                }

            } else {

                if (isConnectedWifi) {
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> WIFI");
                    runGridCommand(currentJob, command, gridExGeofence);
                } else {
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP WIFI test with MOBILE connection");
                }


            }
        }
    }

    private void clearJobLocation(String jobId) {
        SettingsStore.getInstance(getContext()).clearJobLocation(jobId);
    }

    /**
     * Ends a run: it stops outdoor detection if the build enables it and then notifies the exit
     * callback. Both the early failures in initProbe and the end of startMainLogic call it.
     */
    private void stopProbe() {
        EDebug.l("!!! -> ConfigJobHelper::exit()");

        if (FreeBuildCheck.getInstance(getContext()).isOutdoorDetectionEnabled()) {
            EDebug.l("Outdoor detection: stop");
            OutdoorDetector.getInstance(getContext()).stopDetection();
        }

        if (exitCallback != null) {
            exitCallback.onExit();
        }
    }

    /**
     * Entry point. The context is set first because getContext is used right after. A null config
     * or, after any fallback, no location ends the run through stopProbe. Otherwise startMainLogic
     * runs on the calling thread.
     */
    public void initProbe(Context context, Location startLocation) {
        setContext(context);

        if (FreeBuildCheck.getInstance(getContext()).isOutdoorDetectionEnabled()) {
            EDebug.l("Outdoor detection: start");
            OutdoorDetector.getInstance(getContext()).startDetection();
        }

        this.packageName = context.getApplicationContext().getPackageName();
        // Timeout, accuracy bounds and maximum age all come from SettingsStore; the result may be
        // null, and the config is then loaded with that null location.
        currentLocation = LocationProvider.getInstance(context).requestLocation(SettingsStore.getInstance(context).getLocationTimeout(),
                SettingsStore.getInstance(context).getMinAccuracy(), SettingsStore.getInstance(context).getMaxAccuracy(), SettingsStore.getInstance(context).getMaxValidTimeMs());

        Config config = ConfigUtils.getConfig(getContext(), currentLocation);
        if (config == null) {
            EDebug.l("ConfigJobHelper::initProbe(): config == null");
            stopProbe();
            return;
        }

        if (currentLocation == null) {

            // The IP fallback is used only when the config marks location as optional for this
            // package.
            if (config.isLocationOptional(context.getPackageName())) {
                try {
                    // Retrofit's execute() is a blocking network call, so this fallback runs on
                    // the calling thread.
                    UserLocation userLocation = ApiClient.getInstance().service.getUserLocation().execute().body();
                    Location ipLocation = new Location("IPBased");
                    ipLocation.setLatitude(userLocation.lat);
                    ipLocation.setLongitude(userLocation.lon);
                    ipLocation.setTime(System.currentTimeMillis());
                    // The 10,000 m accuracy and the "IPBased" provider mark the location as
                    // coarse.
                    ipLocation.setAccuracy(10000.0f);
                    ipLocation.setAltitude(0.);
                    ipLocation.setSpeed(0.0f);
                    currentLocation = ipLocation;
                    // The IP location is dropped when the config does not allow optional location
                    // for the returned country, which ends the run below.
                    if (!config.isOptionalLocationAllowedByCountry(userLocation.countryCode)) {
                        currentLocation = null;
                    }
                } catch (Exception ex) {
                    // Any failure, including a missing response body, leaves currentLocation null,
                    // so the run stops below.
                    EDebug.l(ex);
                }
            }


        }

        if (currentLocation == null) {
            EDebug.l("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
            stopProbe();
            return;
        }

        // The field is set only after both checks pass, so startMainLogic never sees a null
        // config.
        this.config = config;

        startMainLogic();
    }

    /**
     * Returns the job's last saved coordinates as latitude then longitude, or null, which
     * prepareGridTest treats as no distance limit.
     */
    private Double[] getLastJobCoords(String jobId) {
        return SettingsStore.getInstance(getContext()).getLastJobCoords(jobId);
    }

    private Map<String, List<GeofenceTestAction>> getActionMap() {
        return SettingsStore.getInstance(getContext()).getActionMap();
    }

    private void updateJobTimestamp(String jobId) {
        SettingsStore.getInstance(getContext()).updateJobTimestamp(jobId);
    }

    private float getUsedMb() {
        return SettingsStore.getInstance(getContext()).getUsedMb();
    }

    private long getLastJobTime(String id) {
        return SettingsStore.getInstance(getContext()).getLastJobTime(id);
    }

    private long getMobileResetTime() {
        return SettingsStore.getInstance(getContext()).getMobileResetTime();
    }

    private HashMap<String, String> getJobLocations() {
        return SettingsStore.getInstance(getContext()).getJobLocations();
    }

    public void setExitCallback(ExitCallback exitCallback) {
        this.exitCallback = exitCallback;
    }

    /**
     * Called once per run from stopProbe after outdoor detection has been stopped.
     */
    public interface ExitCallback {
        void onExit();
    }


}
