package com.bradania.android.sdk.Services;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import lib.probe.core.base.permission.PermissionManager;
import lib.probe.core.base.tasks.Collector;
import lib.probe.core.base.tasks.ExceptionHandler;
import lib.probe.core.base.util.NetUtils;
import lib.probe.core.base.util.Settings;

public class ConfigCommandJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        try {
            // Every early false return here tells the dispatcher the job is finished, with no
            // background work left.
            if (!PermissionManager.getInstance(getApplicationContext()).isConfigPermitted()) {
                Log.d("BRADANIA_SDK_LOG", "ProbeConfig - permission denied! " +
                        "Please, contact us to get more information -> https://www.bradania.com");
                return false;
            }

            // In limited mode, the job runs only while the device is online.
            if (PermissionManager.getInstance(getApplicationContext()).isLimitedMode()) {
                if (!NetUtils.isOnline(getApplicationContext())) {
                    return false;
                }
            }

            // This replaces the process-wide default handler, not only the handler for the threads
            // started below.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getApplicationContext()));

            Settings settings = Settings.getInstance(getApplicationContext());
            if (!settings.isEnabled()) {
                return false;
            }

            // Kept in fields so the worker threads can refer to this job later.
            jobParams = jobParameters;

            worker = new Thread(new ProbeRunnable(this));
            worker.start();

            Collector collector = new Collector();
            collector.setListener(new ProbeListener(ConfigCommandJobService.this));
            new Thread(new ProbeTask(ConfigCommandJobService.this, collector)).start();
        } catch (Exception e) {
            return false;
        }

        // True means work continues on the started threads, and the job stays open until
        // jobFinished is called.
        return true;
    }

    Thread worker = null;
    JobParameters jobParams = null;

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
