/*
 * Runs one passive-measurement session by binding to a passive service, preferring the
 * highest-versioned one signed like this app, and keeping it alive for a session length taken from
 * config. doWork registers a receiver for SDK state broadcasts and passes permission, force,
 * aggressive-location, config-disable and battery gates. It then binds, hands the service the
 * stored IDs and location in its first message, and loops every 10 seconds sending keep-alives
 * until the session time passes or a keep-alive cannot be sent. A PM_CLT broadcast can change the
 * session length mid-run by rewriting the static session times and telling the service.
 * sendToLogPM is a separate static helper that posts encoded data to a logging endpoint.
 */
package com.bradania.android.sdk.Workers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.core.FreeBuildCheck;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.passive.CollectingTimeStore;
import com.bradania.android.sdk.config.CrashHandler;
import com.bradania.android.sdk.util.CounterRegistry;
import com.bradania.android.sdk.util.ConfigUtils;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.NotificationHelper;
import com.bradania.android.sdk.util.SettingsStore;
import com.bradania.android.sdk.report.ResultEncoder;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PassiveWorker extends Worker {

    public PassiveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        EDebug.initWritableLogs(context);
    }

    /**
     * Completes the foreground-info future at once with notification id 101 and the SDK
     * notification; the string is only the adapter's debug label.
     */
    private Object completeForeground(CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        completer.set(new ForegroundInfo(101, NotificationHelper.createNotification(getApplicationContext())));
        return "Completer";
    }
    /**
     * Written by the ServiceConnection callbacks; serviceMessenger and serviceBound describe a
     * usable binding only between onServiceConnected and onServiceDisconnected.
     */
    Messenger serviceMessenger = null;
    boolean serviceBound;
    /**
     * Session limits in seconds, 540 by default; being static, values set from config or a PM_CLT
     * broadcast carry over to later PassiveWorker instances in the same process.
     */
    private static int sessionTimeSec = 60 * 9;
    private static int sessionTimeChargingSec = 60 * 9;
    /**
     * Overwritten from config in doWork and truncated to a whole number by intValue; not read
     * anywhere in this class.
     */
    public static float maxSendLimitMB = 100;

    private ServiceConnection serviceConnection;
    private Messenger replyMessenger = null;
    /**
     * Loop flag for doWork: cleared when a keep-alive cannot be sent, set again when the service
     * replies with message 4; volatile because the reply handler writes it from a different thread
     * than doWork.
     */
    private volatile boolean running = false;

    /**
     * Handles replies sent to replyMessenger; the no-argument Handler constructor ties it to the
     * looper of the thread that creates it, which is the one running onServiceConnected.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 3 carries a counter in arg1 and is only logged.
                case 3:
                    EDebug.l("PassiveWorker:: COUNTER -> " + msg.arg1);
                    break;
                case 4: //isAlive
                    EDebug.l("PassiveWorker:: SERVICE IS_ALIVE...");
                    running = true;
                    break;
            }
        }
    }

    /**
     * Sends message 1 with the IDs and the raw location JSON in a Bundle as obj, with replyTo set
     * so the service answers through ServiceHandler; nothing is sent when not bound.
     */
    private void sendToService(String uniqueID, String locationStr, String customerTag, String customerId) {

        if (!serviceBound) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("uniqueID", uniqueID);
        b.putString("customerTag", customerTag);
        b.putString("customerID", customerId);
        b.putString("locationStr", locationStr);

        Message msg = Message.obtain(null, 1, b);

        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            EDebug.l(e);
        }
    }

    /**
     * Encodes data with ResultEncoder and POSTs it as JSON to the URL plus /logPM, returning true
     * only on HTTP 200; a debug URL from ConfigUtils replaces the build's logger URL.
     */
    public static boolean sendToLogPM(Context context, String data) {

        String responseCode;
        String encodedData = ResultEncoder.encode(data);
        String sendToUrl = FreeBuildCheck.getInstance(context).getLoggerUrl();
        String debugUrl = ConfigUtils.getDebugUrl(context);

        if (debugUrl != null) {
            sendToUrl = debugUrl;
        }

        // The extra build permission check applies only when the target is the default logger
        // host; a debug URL on another host skips it.
        if (sendToUrl.contains("probeapilogger.speedcheckerapi.com")) {
            if (!FreeBuildCheck.getInstance(context).isLogPmAllowed()) {
                EDebug.l("PassiveWorker::SendToLogPM - permission denied");
                return false;
            }
        }

        if (!NetworkUtils.isSendAllowed(context)) {
            EDebug.l("PassiveWorker::SendToLogPM - only wifi send allowed");
            return false;
        }

        EDebug.l("SpeedTest::sendToLogPM: " + sendToUrl);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encodedData);
            // execute() runs the request synchronously on the calling thread, and any exception,
            // including no network, becomes code 0 and a false result.
            responseCode = String.valueOf(ApiClient.getInstance().service.sendLogs(sendToUrl + "/logPM", body).execute().code());
        } catch (Exception e) {
            EDebug.l("Error send LogPM: " + e);
            responseCode = "0";
        }

        if (!"200".equalsIgnoreCase(responseCode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends message 4 each loop round; no binding or a failed send clears running, which ends
     * doWork's loop at its next check, so a lost service ends the session before its full time.
     */
    private void sendKeepAlive() {
        if (!serviceBound) {
            running = false;
            return;
        }

        try {
            Message msg = Message.obtain(null, 4);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (Exception e) {
            EDebug.l(e);
            running = false;
        }
    }

    /**
     * Sends message 2 to stop the service; called only from onStopped, and if no service was ever
     * bound the messenger is null and the thrown exception is only logged.
     */
    private void requestStop() {
        Message msg = Message.obtain(null, 2, 0, 0);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }


    BroadcastReceiver statesReceiver = null;
    private void createStateReceiver() {

        // Only intents whose extras carry state PM_CLT are acted on; any other state value is
        // ignored.
        statesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent == null || intent.getExtras() == null ||
                            intent.getExtras().getString("state", null) == null ||
                            !intent.getExtras().getString("state", "").contentEquals("PM_CLT")) {
                        return;
                    }

                    // lt is in milliseconds, and 0 or a missing value leaves the session times
                    // unchanged; lt 120000 sets both to 120 s, which the loop applies when it next
                    // recomputes its deadline.
                    long newServiceLivingTime = intent.getExtras().getLong("lt", 0);
                    EDebug.l("PassiveWorker::listenSDKStates():PM_CLT: newServiceLivingTime -> " + newServiceLivingTime);

                    if (newServiceLivingTime > 0) {
                        EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: BEFORE: " + sessionTimeSec + " | " + sessionTimeChargingSec);
                        int livingTimeMs = (int) newServiceLivingTime;
                        sessionTimeSec = livingTimeMs / 1000;
                        sessionTimeChargingSec = livingTimeMs / 1000;
                        EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: AFTER: " + sessionTimeSec + " | " + sessionTimeChargingSec);

                        try {
                            Bundle b = new Bundle();
                            b.putLong("serviceLivingTime", newServiceLivingTime);

                            //Send msg to the passive service to change its living time
                            Message msg = Message.obtain(null, 6, b);
                            // Message 6 passes the unconverted millisecond value to the service;
                            // with no service bound yet the messenger is null and the exception is
                            // only logged.
                            serviceMessenger.send(msg);
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };

        // The not-exported flag keeps other apps' broadcasts out wherever the platform enforces
        // it; before API 26 only the overload without flags is available.
        IntentFilter intentFilter = new IntentFilter("com.bradania.android.sdk.STATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getApplicationContext().registerReceiver(statesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getApplicationContext().registerReceiver(statesReceiver, intentFilter);
    }
    @NonNull
    @Override
    public Result doWork() {
        try {
            // Registered before the gates and the binding, so PM_CLT broadcasts sent while they
            // run are already received.
            createStateReceiver();

            Context context = getApplicationContext();
            // Sets the default handler for the whole process, not just for this worker's thread.
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(context));

            if (!FreeBuildCheck.getInstance(context).isPassiveWorkerAllowed()) {
                EDebug.l("PassiveWorker::doWork: PassiveWorker - permission denied");
                return Result.success();
            }

            if (!CountryResolver.isLocationPermissionGranted(context)) {
                EDebug.l("@ PassiveWorker::doWork() LocationPermission not allowed");
                return Result.success();
            }

            EDebug.l("! PassiveWorker::doWork() IS_FORCE_KEY -> " + getInputData().getBoolean("IS_FORCE_KEY", false));

            boolean isForced = getInputData().getBoolean("IS_FORCE_KEY", false);
            boolean isAggressiveLocationRequest = CollectingTimeStore.getInstance().getCollectingState(getApplicationContext()).aggressiveLocationRequest;
            // Runs only when forced by ConfigWorker or while the collecting state still wants
            // aggressive location requests; otherwise the work reports success without binding.
            if (!isForced && !isAggressiveLocationRequest) {
                EDebug.l("! PassiveWorker::doWork: we have enough data (expected samples)");
                return Result.success();
            }

            Config config = ConfigUtils.getConfig(getApplicationContext(), null);
            boolean isPassiveDisabled = false;
            if (config != null && config.getSettings() != null && config.getSettings().getGeneral() != null) {
                isPassiveDisabled = config.getSettings().getGeneral().isPassiveDisabled(getApplicationContext().getPackageName());
            }

            EDebug.l("PassiveWorker::doWork() isPassiveDisabled -> " + isPassiveDisabled);
            if (isPassiveDisabled) {
                EDebug.l("PassiveWorker::doWork() isPassiveDisabled == TRUE");
                return Result.success();
            }

            // With minBatteryPercent 20 and the battery at 15% the session is skipped; a null
            // config or null minimum skips this check.
            if (config != null && config.minBatteryPercent != null &&
                    config.minBatteryPercent > NetworkUtils.getBatteryPercent(getApplicationContext())) {
                EDebug.l("PassiveWorker::doWork(): Battery is below min level");
                return Result.success();
            }


            CounterRegistry.getInstance().logEvent(getApplicationContext(),
                    CounterRegistry.EventType.PASSIVE_WORKER_START);

            EDebug.l("PassiveWorker::doWork()");
            // Stamped here and again after cleanup, so the stored time follows the latest start or
            // finish.
            SettingsStore.getInstance(context).setLastPassiveWorkerTime(System.currentTimeMillis());

            long timeStart = System.currentTimeMillis();

            // Config values replace the static session times for this and later sessions; any
            // failure keeps the previous values, which may come from an earlier PM_CLT broadcast.
            try {
                if (config != null &&
                        config.getSettings() != null &&
                        config.getSettings().getPassiveMeasurement() != null) {

                    sessionTimeSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
                    sessionTimeChargingSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);
                    maxSendLimitMB = config.getSettings().getPassiveMeasurement().maxSendLimitMB.intValue();
                }
            } catch (Exception ignored) { }

            // The first deadline uses the non-charging time, and the loop recomputes it every
            // round; with sessionTimeSec 540 it is timeStart plus 540000 ms.
            long nextCheckTime = timeStart + sessionTimeSec * 1000L;
            String uniqueID = SettingsStore.getInstance(context).getUniqueId();
            String customerTag = SettingsStore.getInstance(context).getCustomerTag();
            String customerID = SettingsStore.getInstance(context).getCustomerId();
            String locationStr = getInputData().getString("LOCATION_KEY");

            //Connection to Passive Service
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    EDebug.l("PassiveWorker::onServiceConnected() -> " + className.toString());
                    replyMessenger = new Messenger(new ServiceHandler());
                    serviceMessenger = new Messenger(service);
                    serviceBound = true;
                    sendToService(uniqueID, locationStr, customerTag, customerID);

                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    EDebug.l("PassiveWorker::onServiceDisconnected() -> " + className.toString());
                    serviceMessenger = null;
                    serviceBound = false;
                }
            };

            Intent serviceIntent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> list = pm.queryIntentServices(serviceIntent, PackageManager.GET_META_DATA);
            // Only services signed like this app get the IDs and the location
            list.removeIf(ri -> pm.checkSignatures(context.getPackageName(), ri.serviceInfo.packageName) != PackageManager.SIGNATURE_MATCH);
            // Among signature-matching services the largest integer version metadata wins; ties
            // keep the first one found, and versions of 0 or less never win because bestVersion
            // starts at 0, so versions 3, missing and 5 pick the 5.
            int bestVersion = 0;
            ResolveInfo bestService = null;
            if (!list.isEmpty()){
                for(ResolveInfo ri : list) {
                    if (ri.serviceInfo.metaData != null &&
                            ri.serviceInfo.metaData.containsKey("version") &&
                            ri.serviceInfo.metaData.getInt("version") > bestVersion) {

                        bestVersion = ri.serviceInfo.metaData.getInt("version");
                        bestService = ri;
                    }
                }
            }
            if (bestService == null && !list.isEmpty()) { // no versioned service, take the first one
                bestService = list.get(0);
            }

            if (bestService != null) {
                ComponentName name = new ComponentName(bestService.serviceInfo.packageName, bestService.serviceInfo.name);
                // The intent is copied before the component is set, so it keeps its action and
                // gains the explicit target.
                serviceIntent = new Intent(serviceIntent);
                serviceIntent.setComponent(name);
                EDebug.l("PassiveWorker::doWork(): Launch intent -> " + bestService.serviceInfo.packageName + " | v." + (bestService.serviceInfo.metaData != null && bestService.serviceInfo.metaData.containsKey("version") ? bestService.serviceInfo.metaData.getInt("version") : 0));
            }

            // Binding is asynchronous and the first message goes out later from
            // onServiceConnected; if the connection has not arrived by the first keep-alive, 10 s
            // in, running is cleared and the session ends.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            NetworkUtils.keepAlive(getApplicationContext(), 5 * 60 * 1000L);


            running = true;
            // Each round sleeps 10 s, rebuilds the deadline from the charging state and pings the
            // service; since the deadline is checked before the sleep, a session can run up to 10
            // s past it.
            while (System.currentTimeMillis() <= nextCheckTime && running) {
                NetworkUtils.sleep(10 * 1000);

                Boolean isCharging = NetworkUtils.isCharging(context);
                EDebug.l("PassiveWorker::isCharging -> " + isCharging);
                // A null charging state counts as not charging; with 900 s charging and 540 s
                // otherwise, unplugging after 600 s moves the deadline into the past and the loop
                // ends at its next check.
                nextCheckTime = timeStart + (isCharging != null && isCharging ? sessionTimeChargingSec : sessionTimeSec) * 1000L;
                sendKeepAlive();
                EDebug.l("PassiveWorker::Timeout: " + System.currentTimeMillis() + " | " + nextCheckTime);
            }

            EDebug.l("PassiveWorker::EXIT! Execution time: " +
                    (System.currentTimeMillis() - timeStart) / 1000f / 60f + " min.");


            // PW_FINISHED is broadcast only after the loop ends normally, not when an exception
            // skips the rest of the block.
            Bundle b = new Bundle();
            b.putString("state", "PW_FINISHED");
            NetworkUtils.broadcastState(getApplicationContext(), b);

        } catch (Exception e) {
            EDebug.l(e);
        }

        //unbind after job
        try {
            // Runs after the try block so it also follows an exception thrown before or during the
            // session; a failure here, such as a connection that was never created, is ignored.
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception ignored) { }

        try {
            if (statesReceiver != null) {
                getApplicationContext().unregisterReceiver(statesReceiver);
            }
        } catch (Exception ignored) { }

        // Second stamp, taken after cleanup.
        SettingsStore.getInstance(getApplicationContext()).setLastPassiveWorkerTime(System.currentTimeMillis());
        return Result.success();
    }
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // The future is already complete when returned, because completeForeground sets its value
        // synchronously.
        return CallbackToFutureAdapter.getFuture(this::completeForeground);
    }


    /**
     * The receiver goes first so no PM_CLT is forwarded during shutdown, then message 2 is sent
     * while the messenger is still set, then the unbind; clearing serviceBound makes doWork's next
     * keep-alive clear running and end its loop.
     */
    @Override
    public void onStopped() {
        EDebug.l("PassiveWorker::onStopped()");
        try {
            getApplicationContext().unregisterReceiver(statesReceiver);
        } catch (Exception e) {
            EDebug.l(e);
        }
        requestStop();                                      //send to service STOP msg
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            EDebug.l(e);
        }
        serviceBound = false;
        super.onStopped();
    }

}
