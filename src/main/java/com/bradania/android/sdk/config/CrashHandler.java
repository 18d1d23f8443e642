package com.bradania.android.sdk.config;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Logs an uncaught exception of an SDK thread, then hands it to the handler that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already a CrashHandler, its predecessor is taken instead, so
        // installing another does not log each crash twice.
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.l(throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
