/*
 * Runs a bound Android service that gates itself on settings, starts a passive measurement worker,
 * feeds it locations and shuts down when a deadline passes. onCreate records the start time and
 * traffic count, then starts initService on a new thread. initService checks build, Wi-Fi,
 * settings and permission (finishService on any failure), reads deadlines and ping settings from
 * config, and registers two receivers. It then starts the observer thread, the worker, passive
 * location updates and optionally a periodic location timer. Clients talk through a Messenger:
 * message 1 registers and passes ids and an optional location, 2 unregisters, 4 pings, 5 forces a
 * save, 6 moves the deadlines, and the observer sends 3 each minute. finishService tears all of
 * this down and clears the static deadlines.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.config.CrashHandler;
import com.bradania.android.sdk.config.UsageTimeTracker;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.passive.CollectingTimeStore;
import com.bradania.android.sdk.passive.PassiveWorker2;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.CounterRegistry;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.LocationProvider;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SettingsStore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PassiveMeasurementsService extends Service {
    /**
     * Traffic-count units per hour since onCreate, recomputed on each non-null location; e.g. a
     * rise of 500 after 15 minutes gives 500 / 0.25 = 2000.
     */
    public static Double collectionRate = 0.00;

    public static boolean pingModuleEnabled;
    public static String pingHost = null;
    /**
     * Overwritten by the configured value times 1000 when the config supplies one.
     */
    public static Long pingTimeout = 60L;
    public static Integer pingCount = 10;

    /**
     * Volatile because the broadcast receivers write these flags on the main thread while other
     * threads may read them.
     */
    public static volatile boolean activeTestRunning = false;
    public static volatile boolean speedTestRunning = false;
    /**
     * Absolute wall-clock deadlines in ms; set only when still null, so a lifetime sent by message 6
     * before init is kept. finishService clears them for the next instance.
     */
    private static Long serviceEndTime = null;
    private static Long serviceEndTimeCharging = null;
    /**
     * Period in ms for the active location timer; null or a value of zero or less leaves the timer
     * off.
     */
    private static Long activeLocationTime = null;
    /**
     * Set from the location-required broadcast, default true. It decides whether the listener is
     * given a dummy location, and whether a missing fix marks the worker with location type 1.
     */
    public static boolean locationAvailable = true;
    /**
     * How long waitForLocation sleeps before falling back to the cached location: 10 s by default,
     * replaced by the configured seconds times 1000.
     */
    private long maxValidLocationTime = 10 * 1000;
    /**
     * Set in onCreate; it is the base for collectionRate and for the lifetime sent in message 6,
     * which is counted from here rather than from the time the message arrives.
     */
    long startTime;

    /**
     * The binder handed out in onBind. A Handler built without a looper uses the looper of the
     * thread that constructs the service, so handleMessage runs on that thread.
     */
    Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Static, so registered clients outlive a single service instance until finishService clears
     * the list.
     */
    static ArrayList<Messenger> clients = new ArrayList<Messenger>();

    Thread observerThread = null;
    Thread locationThread = null;
    Thread initThread = null;

    PassiveWorker2 worker = null;
    com.bradania.android.sdk.config.location.LocationUpdater locationUpdater = null;
    com.bradania.android.sdk.config.location.LocationListener locationListener = null;
    boolean locationUpdatesStarted = false;
    BroadcastReceiver activeTestsReceiver = null;
    BroadcastReceiver wstReceiver = null;
    Location lastLocation = null;

    public static int startTraffic = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startTime = System.currentTimeMillis();
        // Baseline subtracted from later traffic counts when computing collectionRate.
        startTraffic = NetworkUtils.getTrafficCount(getApplicationContext());

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this service's threads.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        EDebug.initWritableLogs(getApplicationContext());
        UsageTimeTracker.getInstance().startTracking("F_PM_TOTAL_ACTIVE_TIME");

        EDebug.l("PassiveMeasurementsService : Start");

        // initService blocks on config reads and on polling the worker until it is ready, so it
        // runs off the thread that called onCreate.
        startInitThread();
    }

    private void startInitThread() {
        new Thread(this::initService).start();
    }

    /**
     * Incremented once per observer loop and sent as arg1 of message 3.
     */
    int observerCounter = 0;

    private void startLocationTimer() {
        // Cancelling first keeps at most one timer alive if this is called again.
        cancelTimer();

        timer = new Timer();
        // Delay 0 fires the first tick at once, then one tick every activeLocationTime ms. Each
        // tick runs requestLocation on its own thread, because that call can block up to the
        // location timeout and would otherwise hold up the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(() -> {
                    long maxCachedLocationTime = SettingsStore.getInstance(getApplicationContext()).getMaxValidTimeMs();
                    long maxLocationReceiveTime = SettingsStore.getInstance(getApplicationContext()).getLocationTimeout();
                    int minAccuracy = SettingsStore.getInstance(getApplicationContext()).getMinAccuracy();
                    int maxAccuracy = SettingsStore.getInstance(getApplicationContext()).getMaxAccuracy();

                    Location loc = LocationProvider.getInstance(getApplicationContext())
                            .requestLocation(maxLocationReceiveTime, minAccuracy, maxAccuracy, maxCachedLocationTime);

                    if (loc != null) {
                        // locationListener is set by startPassiveLocationUpdates, which runs
                        // before this timer starts.
                        locationListener.onLocationReceived(loc);
                    }
                }).start();
            }
        }, 0L, activeLocationTime);
    }

    private Timer timer;

    private void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ignored) {}
    }

    private void registerWstReceiver() {
        wstReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                try {
                    // Only the "state" extra matters; values other than the two below leave
                    // speedTestRunning as it is.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state", null) != null) {
                        String action = intent.getExtras().getString("state", "");

                        if (action.contentEquals("WST_STARTED")) {
                            speedTestRunning = true;
                        } else if (action.contentEquals("WST_FINISHED")) {
                            speedTestRunning = false;
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };

        // On API 26 and above the flags overload registers the receiver as not exported, so
        // broadcasts from other apps are not delivered to it.
        IntentFilter intentFilter = new IntentFilter("com.bradania.android.sdk.STATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(wstReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(wstReceiver, intentFilter);
    }

    private void registerActiveTestsReceiver() {
        activeTestsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                EDebug.l("! listenActiveTestsChanges()");
                if (intent != null && intent.getAction() != null) {
                    final Bundle bundle = intent.getExtras();
                    EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());

                    if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                        activeTestRunning = true;
                        return;
                    }

                    if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                        activeTestRunning = false;
                        return;
                    }

                    if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION")) {
                        if(bundle == null) return;

                        // A missing "isLocation" extra counts as available.
                        locationAvailable = bundle.getBoolean("isLocation",true);
                        // Before location updates start there is no listener to feed yet.
                        if (locationListener == null) return;
                        // When available, null is passed so the listener takes its no-fix branch
                        // and sets location type 1. Otherwise a new Location with provider "DEBUG"
                        // and zero coordinates is passed, so a measurement starts without a real
                        // fix.
                        if(locationAvailable) {
                            locationListener.onLocationReceived(null);
                        } else {
                            EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                            Location location = new Location("DEBUG");
                            locationListener.onLocationReceived(location);
                        }

                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  )
            registerReceiver(activeTestsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(activeTestsReceiver, intentFilter);
    }

    /**
     * Only logs. The cached location is consulted only when permission or the location setting is
     * missing, and the last line is logged when neither a live nor a cached source is usable.
     */
    private void logLocationPermissions() {
        boolean isLocationPermissionAllowed = CountryResolver.isLocationPermissionGranted(getApplicationContext());
        boolean isLocationAvailable = CountryResolver.isLocationEnabled(getApplicationContext());

        boolean canUseLocationDatabase = false;

        if (!isLocationPermissionAllowed || !isLocationAvailable) {
            Location loc = CountryResolver.getCachedLocation(getApplicationContext());

            if (loc != null) {
                canUseLocationDatabase = true;
            }
        }

        if (!isLocationPermissionAllowed) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");
        }

        if (!isLocationAvailable) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");
        }

        if (canUseLocationDatabase) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");
        }

        if ((!isLocationPermissionAllowed || !isLocationAvailable) && !canUseLocationDatabase) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
        }
    }

    private void startPassiveLocationUpdates() {
        EDebug.l("@ PassiveMeasurementsService: Start passive location updates");

        locationUpdater = com.bradania.android.sdk.config.location.LocationProviderFactory.create(getApplicationContext(), "SC_PASSIVE");

        locationListener = new com.bradania.android.sdk.config.location.LocationListener() {
            @Override
            public void onLocationReceived(Location location) {
                // A fix is stored, announced with state PMS_NL, used to update collectionRate, and
                // given to the worker as location type 2 before a measurement starts. The worker
                // is already set here, because initService starts the worker before location
                // updates begin.
                if (location != null) {
                    EDebug.l("@ PassiveMeasurementsService: Passive location received with accuracy: " + location.getAccuracy());
                    lastLocation = location;

                    final Bundle bundle = new Bundle();
                    bundle.putString("state", "PMS_NL");
                    NetworkUtils.broadcastState(getApplicationContext(), bundle);

                    // The rate is updated only when the current count is above the start count.
                    int diff = NetworkUtils.getTrafficCount(getApplicationContext()) - startTraffic;
                    if (diff > 0) {
                        // Hours since onCreate, not since the previous fix, so the rate is an
                        // average over the whole service life.
                        double hours = (System.currentTimeMillis() - startTime) / (1000.0 * 60 * 60);
                        collectionRate = diff / hours;
                    }

                    worker.setLocation(location);
                    worker.setLocationType(2);
                    worker.startMeasurement();

                    // Each fix restarts the fallback wait, so if no new fix arrives within
                    // maxValidLocationTime the cached location or type 1 takes over.
                    startLocationThread();
                } else {
                    if (locationAvailable) {
                        worker.setLocationType(1);
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                EDebug.l("@ PassiveMeasurementsService::startPassiveLocationUpdates():onFailed: " + message);
            }
        };

        locationUpdater.requestLocationUpdates(10000L, locationListener);
        // The observer loop checks this flag and retries startPassiveLocationUpdates while it is
        // false.
        locationUpdatesStarted = true;
    }

    private void startLocationThread() {
        // Interrupting the previous waiter makes its sleep throw InterruptedException, which it
        // swallows before returning, so only the newest wait acts.
        if (locationThread != null) {
            locationThread.interrupt();
        }

        locationThread = new Thread(this::waitForLocation);

        try {
            locationThread.start();
        } catch (Exception e) {
            EDebug.l(e);
            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
        }
    }

    /**
     * Starts the shared worker and polls isReady every 10 ms until it turns true. An exception
     * from start or from the sleep ends the wait early and is only logged.
     */
    private void startWorker() {
        worker = PassiveWorker2.getInstance();
        worker.init(getApplicationContext());

        try {
            worker.start();

            while (!worker.isReady()) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Uses the charging deadline when isCharging returns true, and the normal one when it returns
     * false or null. A reached maximum collection time forces true regardless of either deadline.
     * If a deadline is null, unboxing throws, the catch logs it, and the result is false. Example:
     * a deadline of start + 540000 counts as exceeded at start + 540001.
     */
    private boolean isServiceTimeExceeded() {
        boolean timeExceeded = false;
        try {
            Boolean isPhoneOnCharge = NetworkUtils.isCharging(getApplicationContext());

            if (isPhoneOnCharge != null && isPhoneOnCharge) {
                if (System.currentTimeMillis() > serviceEndTimeCharging) {
                    timeExceeded = true;
                }
            } else {
                if (System.currentTimeMillis() > serviceEndTime) {
                    timeExceeded = true;
                }
            }

            if (CollectingTimeStore.getInstance().getCollectingState(getApplicationContext()).reachMaxCollectionTime) {
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");
                // Logged on every check that finds the flag set, so the event can be recorded more
                // than once before shutdown completes.
                CounterRegistry.getInstance().logEvent(getApplicationContext(), CounterRegistry.EventType.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME);
                return true;
            }

            return timeExceeded;
        } catch (Exception e) {
            EDebug.l(e);
            return timeExceeded;
        }
    }

    private void startObserverThread() {
        observerThread = new Thread(this::observeService);
        observerThread.start();
    }

    private void killServiceOnTimeout() {
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");
        try {
            if (worker != null) {
                // The worker saves before the 3 s pause, and only then does finishService quit it.
                worker.saveData();
                Thread.sleep(3000);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        finishService();
    }

    private void quitWorkerThread() {
        if (this.worker != null) {
            worker.quit();
        }
    }

    /**
     * Clears the static deadlines so the next instance reads them again from config or message 6.
     * Each teardown step is guarded, so this can run from any thread and more than once.
     * Unregistering a receiver that was never registered throws, which is caught and logged.
     */
    private void finishService() {
        cancelTimer();
        serviceEndTime = null;
        serviceEndTimeCharging = null;
        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");

            if (locationUpdater != null) {
                locationUpdater.removeLocationUpdates();
            }

            quitWorkerThread();

            stopThreads();

            try {
                if (activeTestsReceiver != null) {
                    unregisterReceiver(activeTestsReceiver);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            try {
                if (wstReceiver != null) {
                    unregisterReceiver(wstReceiver);
                }
            } catch (Exception ignored) {}

            clients.clear();
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            stopSelf();
            // onDestroy is invoked directly so usage tracking stops and the destroy event is
            // logged at once.
            onDestroy();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private void stopThreads() {
        // Repeats the removal in finishService so stopThreads also works when called alone.
        if (locationUpdater != null) {
            locationUpdater.removeLocationUpdates();
        }

        // Interrupting only signals. The observer ends when its sleep throws or when
        // Thread.interrupted is true at the top of its loop.
        if (initThread != null) {
            initThread.interrupt();
            initThread = null;
        }

        if (observerThread != null) {
            observerThread.interrupt();
            observerThread = null;
        }

        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }

    /**
     * Checks the deadline, sleeps 60 s, checks again and retries location updates if they have not
     * started, then sends message 3 to each client. An exception during the sleep, including an
     * interrupt from stopThreads, ends the loop.
     */
    private void observeService() {
        while (!Thread.interrupted()) {
            observerCounter++;
            EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " + clients.size() + " counter: " + observerCounter);

            if (isServiceTimeExceeded()) {
                // When reached from here, finishService runs on this same thread and interrupts
                // it; the return ends the loop either way.
                killServiceOnTimeout();
                return;
            }

            try {
                //noinspection BusyWait
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                EDebug.l(e);
                return;
            }

            try {
                if (isServiceTimeExceeded()) {
                    killServiceOnTimeout();
                    return;
                }
                if (!locationUpdatesStarted) {
                    startPassiveLocationUpdates();
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            // Walking backwards lets a dead client be removed at index i without skipping the next
            // one. A RemoteException means the client's messenger can no longer be reached, so it
            // is dropped.
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    // what 3: observer tick sent to every registered client
                    clients.get(i).send(Message.obtain(null, 3, observerCounter, 0));
                } catch (RemoteException e) {
                    clients.remove(i);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                // msg.obj must be a Bundle. If it is missing, the exception is logged and the
                // sender is still registered in the second try block.
                case 1: // register client
                    try {
                        data = ((Bundle) msg.obj);

                        String customerTag = data.getString("customerTag");
                        String customerID = data.getString("customerID");
                        String uniqueID = data.getString("uniqueID");
                        String locationStr = data.getString("locationStr");

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                        // A message that arrives before startWorker has run finds the worker null,
                        // and the ids are dropped.
                        if (worker != null) {
                            worker.setUniqueId(uniqueID);
                            worker.setCustomerTag(customerTag);
                            worker.setCustomerId(customerID);
                        }

                        Location location = null;
                        // locationStr is JSON read by Gson into SimpleLocation. A parse failure is
                        // logged and leaves location null.
                        if (locationStr != null && !locationStr.isEmpty()) {
                            try {
                                SimpleLocation loc = new com.google.gson.Gson().fromJson(locationStr, SimpleLocation.class);
                                location = loc.generateLocation();
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }

                        if (location != null) {
                            // Before startPassiveLocationUpdates sets the listener, a passed
                            // location is only logged as dropped.
                            if (locationListener != null) {
                                locationListener.onLocationReceived(location);
                                EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");
                            } else {
                                EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    try {
                        // The list does not check for duplicates, so the same messenger registered
                        // twice is added twice. Message 2 removes only its first occurrence.
                        if (msg.replyTo != null) {
                            clients.add(msg.replyTo);
                        }

                        for (Messenger ms : clients) {
                            EDebug.l(ms.toString());
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                case 2: // unregister client
                    clients.remove(msg.replyTo);
                    break;
                case 4: // debug ping, answered to the sender
                    try {
                        // Replies with what 4, arg1 1 and arg2 1. A missing replyTo throws, and
                        // the exception is logged.
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                case 5: { // force save data
                    EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");
                    if (worker != null) {
                        worker.saveData();
                    }
                    break;
                }
                case 6: { // change service living time
                    data = ((Bundle) msg.obj);
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");
                    // getLong returns 0 when the key is absent, which the check below ignores.
                    long newServiceLivingTime = data.getLong("serviceLivingTime");
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + newServiceLivingTime);

                    if (newServiceLivingTime > 0) {
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " + serviceEndTime + " | " + serviceEndTimeCharging);
                        // Both deadlines become equal and are counted from onCreate. Example:
                        // startTime 1000000 with 300000 gives 1300000; if that moment has already
                        // passed, the observer's next check shuts the service down.
                        serviceEndTime = startTime + newServiceLivingTime;
                        serviceEndTimeCharging = startTime + newServiceLivingTime;
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " + serviceEndTime + " | " + serviceEndTimeCharging);
                    }

                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sleeps maxValidLocationTime and then feeds the cached location through the listener. That
     * starts a fresh wait, so with the 10 s default a cached location is re-sent every 10 s until
     * a real fix or an interrupt. With no cached location it only sets type 1, when location is
     * available.
     */
    private void waitForLocation() {
        try {
            Thread.sleep(maxValidLocationTime);

            Location location = CountryResolver.getCachedLocation(getApplicationContext());

            if (location != null && locationListener != null) {
                locationListener.onLocationReceived(location);
                return;
            }

            if (locationAvailable) {
                worker.setLocationType(1);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private void initService() {
        try {
            // The gates run in order. The first one that fails calls finishService and returns
            // before deadlines, receivers, threads or the worker are set up.
            if (!FreeBuildCheck.getInstance(getApplicationContext()).isPassiveWorkerAllowed()) {
                EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");

                finishService();
                return;
            }

            if (FreeBuildCheck.getInstance(getApplicationContext()).isTestsWithWifiConnectionOnly()) {
                if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
                    EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");

                    finishService();
                    return;
                }
            }

            if (!SettingsStore.getInstance(getApplicationContext()).isBackgroundNetworkTesting()) {
                EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");

                finishService();
                return;
            }

            if (!CountryResolver.isLocationPermissionGranted(getApplicationContext())) {
                EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");

                finishService();
                return;
            }

            // Config times are in seconds and are multiplied by 1000. Example: a maximum session
            // time of 600 puts serviceEndTime at now + 600000.
            Config config = ConfigUtils.getConfig(getApplicationContext(), null);
            if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                activeLocationTime = config.getSettings().getPassiveMeasurement().getActiveLocationTime(getApplicationContext());
                // Deadlines already set by message 6 are kept rather than reset from config.
                if (serviceEndTime == null) {
                    serviceEndTime = System.currentTimeMillis() + config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(getApplicationContext()) * 1000L;
                }

                if (serviceEndTimeCharging == null) {
                    serviceEndTimeCharging = System.currentTimeMillis() + config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(getApplicationContext()) * 1000L;
                }
                maxValidLocationTime = config.getSettings().getPassiveMeasurement().getMaxValidLocationTime(getApplicationContext()) * 1000L;

                if (config.getSettings().getPassiveMeasurement().isEnablePingModule != null) {
                    pingModuleEnabled = config.getSettings().getPassiveMeasurement().isEnablePingModule;
                }

                if (config.getSettings().getPassiveMeasurement().pingCount != null) {
                    pingCount = config.getSettings().getPassiveMeasurement().pingCount;
                }

                if (config.getSettings().getPassiveMeasurement().pingHost != null) {
                    pingHost = config.getSettings().getPassiveMeasurement().pingHost;
                }

                if (config.getSettings().getPassiveMeasurement().pingTimeout != null) {
                    pingTimeout = config.getSettings().getPassiveMeasurement().pingTimeout * 1000L;
                }
            }
        } catch (Exception e) {
            // Values read before the exception are kept; missing deadlines fall through to the
            // defaults below.
            EDebug.l(e);
        }

        // Default lifetime of 540000 ms, i.e. 9 minutes, used when the config gives none.
        if (serviceEndTime == null) {
            serviceEndTime = System.currentTimeMillis() + 540000L;
        }

        if (serviceEndTimeCharging == null) {
            serviceEndTimeCharging = System.currentTimeMillis() + 540000L;
        }

        Bundle bundle = new Bundle();
        bundle.putString("state", "PMS_STARTED");
        NetworkUtils.broadcastState(getApplicationContext(), bundle);
        CounterRegistry.getInstance().logEvent(getApplicationContext(), CounterRegistry.EventType.PASSIVE_SERVICE_START);

        // The receiver is registered before location updates start, so a location-required
        // broadcast before then only sets locationAvailable.
        registerActiveTestsReceiver();
        registerWstReceiver();
        logLocationPermissions();
        // Started before the worker, so deadlines are checked even while startWorker is still
        // polling for readiness.
        startObserverThread();

        startWorker();

        // Comes after startWorker so the listener's calls to worker find it set.
        startPassiveLocationUpdates();

        // Timer.schedule rejects a period of zero or less, so the timer starts only for a positive
        // period.
        if (activeLocationTime != null && activeLocationTime > 0) {
            startLocationTimer();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also stops the measurements.
        finishService();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");
        finishService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Destroyed by the system while still running: save and tear down as on timeout.
        // finishService clears observerThread, so its own call here does not repeat this.
        if (observerThread != null) {
            new Thread(this::killServiceOnTimeout).start();
        }

        // Stops the usage timer that onCreate started under the same key.
        UsageTimeTracker.getInstance().stopTracking(getApplicationContext(), "F_PM_TOTAL_ACTIVE_TIME");

        try {
            CounterRegistry.getInstance().logEvent(getApplicationContext(), CounterRegistry.EventType.PASSIVE_SERVICE_ON_DESTROY);
        } catch (Exception e) {
            EDebug.l(e);
        }

        super.onDestroy();
    }
}
