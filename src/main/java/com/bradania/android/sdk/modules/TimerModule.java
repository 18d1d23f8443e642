package com.bradania.android.sdk.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.passive.CollectingTimeStore;
import com.bradania.android.sdk.passive.PassiveModule;
import com.bradania.android.sdk.util.CountryResolver;

import org.json.JSONObject;

/**
 * This class calculates timestamp of the iteration and the total time of the
 * collecting data
 */
public class TimerModule implements PassiveModule {

    private Context context;

    /**
     * Thread to run the timer handler on
     */
    private HandlerThread handlerThread;

    /**
     * Coordinates of the start collecting point
     */
    private Location location = null;

    /**
     * Start collecting timestamp
     */
    private volatile long startTimestamp = -1;

    /**
     * Finish collecting timestamp
     */
    private volatile long finishTimestamp = -1;

    /**
     * Collecting time
     */
    private int collectedCount;

    /**
     * Module constructor
     *
     * @param context Context
     */
    public TimerModule(Context context) {
        // Keeps the application context so the module never holds an activity or service context
        // past its lifetime.
        this.context = context.getApplicationContext();
        // Starts from a zero count and -1 timestamps, which mark "not started" for start() and
        // getJsonResult().
        reset();
    }

    @Override
    public void start(Location loc, PState... pStates) {
        // create handler thread
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("Timer");
            handlerThread.start();
        }
        // get location
        if (loc != null) {
            // Copies the location so later changes to the caller's object do not alter the
            // recorded start point; a null loc keeps the previous one.
            location = new Location(loc);
        }
        // create handler
        Handler handler = new Handler(handlerThread.getLooper());
        // count the iteration on the handler thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TimerModule.this) {
                    try {
                        // set start timestamp
                        if (startTimestamp == -1) {
                            // Only the first iteration after a reset or a report sets the start time;
                            // later iterations leave it alone.
                            startTimestamp = System.currentTimeMillis();
                        }
                        // increment collected count
                        collectedCount++;
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void getJsonResult(JSONObject result, boolean includeLocations, boolean includeTimestamps) {
        // Nothing is reported, and the timestamps are not cleared, until at least one iteration
        // has run and a location is known.
        if (!isValid()) {
            EDebug.l("TimerModule::getJsonResult: INVALID result");
            return;
        }

        // set finish timestamp
        finishTimestamp = System.currentTimeMillis();

        try {
            if (includeLocations) {
                result.put("Location", CountryResolver.locationToJson(location));
            }
            // set timestamps
            if (includeTimestamps) {
                result.put("StartTimestamp", startTimestamp);
                result.put("FinishTimestamp", finishTimestamp);
            }
            // The count is the number of iterations, not milliseconds; a zero count is neither
            // written nor saved.
            if (collectedCount != 0) {
                // write total collecting time
                result.put("TotalCollectingTime", collectedCount);
                // save new collecting time
                CollectingTimeStore.getInstance().saveCollectingTime(context, collectedCount);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Clears the timestamps so the next iteration starts a new interval; collectedCount is
        // kept until reset().
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public synchronized boolean isValid() {
        // Both an iteration and a location are required, so a module started only with null
        // locations never reports.
        return collectedCount > 0 && location != null;
    }

    @Override
    public String getName() {
        return "Timer";
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            // quit() drops pending iterations that have not yet run.
            handlerThread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        collectedCount = 0;
        startTimestamp = -1;
        finishTimestamp = -1;
    }
}
