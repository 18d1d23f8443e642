package com.obletia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import lib.messaging.core.MessageHelper;
import util.logging.Logger;

public class ObletiaService extends Service {

    private LooperThread workerThread;

    private Messenger messenger;

    @Override
    public void onCreate() {
        Logger.debug("Service creating");

        messenger = new Messenger(new IncomingHandler());
        workerThread = new LooperThread();
        // Blocks onCreate until the worker has built its ServiceLooper, or the thread has died, so
        // incoming messages have a target.
        workerThread.waitUntilReady();
    }

    @Override
    public void onDestroy() {
        if (workerThread != null) {
            Logger.debug("Service destroyed");

            if (workerThread.looper != null) {
                // Message code 2 is passed to the worker before interrupting the thread, and only
                // if its looper is still set.
                android.os.Message destroyMessage = MessageHelper.obtain(2);
                workerThread.looper.sendMessage(destroyMessage);
            }

            workerThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int dwFlags, int serviceId) {
        Logger.debug("onStartCommand ignored");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger != null) {
            Logger.debug("onBind %s", intent);
            return messenger.getBinder();
        } else {
            return null;
        }
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("onUnbind %s", intent);
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    public static String[] getRequiredPermissions() {
        return new String[]{
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.INTERNET",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
        };
    }

    public static boolean hasRequiredPermissions(Context ctx) {
        try {
            // Permissions are checked only on GINGERBREAD and later; older versions always report
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                String[] permissions = getRequiredPermissions();
                for (String permission : permissions) {
                    // Any single denied permission fails the whole check.
                    if (ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                        return false;
                    }
                }
                return true;
            }

            return false;
        } catch (Exception e) {
            Logger.error("Exception: %s", e.getMessage());
        }

        return false;
    }

    private final class LooperThread extends Thread {

        ServiceLooper looper;

        public final void waitUntilReady() {
            start();
            try {
                // The check is repeated every 100 ms. The TERMINATED test stops the wait from
                // spinning forever if run throws before the looper is set.
                while (looper == null && getState() != State.TERMINATED) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                Logger.error("Exception: %s", e.getMessage());
            }
        }

        @Override
        public final void run() {
            try {
                Looper.prepare();
                looper = new ServiceLooper(ObletiaService.this);
                Looper.loop();
            } catch (Exception e) {
                Logger.error("Exception: %s", e.getMessage());
            }
            // Cleared after the loop exits, so handlers and onDestroy stop forwarding to a dead
            // looper.
            looper = null;
        }
    }

    private final class IncomingHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            if (workerThread.looper != null) {
                // The incoming message is copied because the Messenger recycles the original after
                // handleMessage returns.
                android.os.Message newMessage = MessageHelper.copy(msg);
                workerThread.looper.sendMessage(newMessage);
            }
        }
    }
}
