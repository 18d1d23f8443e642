/*
 * Runs the probe's background tests as a Firebase JobDispatcher job. onStartJob sets a crash
 * handler and SdkContext, keeps the parameters, and starts worker and monitor threads before
 * startTests decides whether tests run. startTests checks ProbeConfig permission, then device
 * conditions when the config requires them, then RunGuard; the first failed check returns false.
 * When all checks pass, it starts a test worker thread and runs a TestSession on its own thread,
 * with a listener bound to this service.
 */
package com.bradania.android.sdk.Services;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.bradania.android.sdk.config.ProbeConfig;
import com.bradania.android.sdk.core.CrashHandler;
import com.bradania.android.sdk.core.TestSession;
import com.bradania.android.sdk.utils.DeviceConditions;
import com.bradania.android.sdk.utils.RunGuard;
import com.bradania.android.sdk.utils.SdkContext;

public class BackgroundJobService extends JobService {

    Thread workerThread;
    JobParameters jobParams;

    private void startWorker() {
        new Thread(new WorkerRunnable(this)).start();
    }

    public BackgroundJobService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean startTests() {
        if (!ProbeConfig.getInstance(getApplicationContext()).isPermitted()) {
            Log.d("PROBE_SDK_LOG", "ProbeConfig - permission denied! Please, contact us to get more information -> https://www.probe-sdk.example");
            return false;
        }

        if (ProbeConfig.getInstance(getApplicationContext()).requiresDeviceConditions()) {
            if (!DeviceConditions.areMet(getApplicationContext()))
                return false;
        }

        if (!RunGuard.getInstance(getApplicationContext()).canRun())
            return false;

        workerThread = new Thread(new TestWorkerRunnable(this));
        workerThread.start();
        TestSession session = new TestSession();
        session.setListener(new TestSessionListener(this));

        new Thread(new TestSessionRunnable(this, session)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void startMonitor() {
        new Thread(new MonitorRunnable(this)).start();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // This is set first so that threads started below without their own handler report
            // uncaught exceptions to CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
            SdkContext.init(getApplicationContext());

            jobParams = params;
            startWorker();
            startMonitor();
            // The job stays active only if startTests launched the tests.
            return startTests();
        } catch (Exception ex) {}
        return false;
    }
}
