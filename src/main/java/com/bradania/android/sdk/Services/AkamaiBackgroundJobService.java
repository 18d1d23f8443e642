/*
 * Runs an AkamaiTest as a Firebase JobDispatcher job. onStartJob keeps the job parameters, starts
 * a worker thread, then gives the job's extras to an AkamaiTest whose listener is bound to this
 * service. The stored parameters stop a second start from launching another run. When the service
 * is destroyed, it cancels the job under its tag.
 */
package com.bradania.android.sdk.Services;

import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.bradania.android.sdk.akamai.AkamaiTest;
import com.bradania.android.sdk.utils.SdkContext;

public class AkamaiBackgroundJobService extends JobService {

    Thread workerThread;
    JobParameters jobParams;

    private AkamaiTest akamaiRunner;

    private AkamaiTest.Listener listener = new AkamaiTestListener(this);

    public AkamaiBackgroundJobService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
        dispatcher.cancel("AKAMAI_BACKGROUND_JOB_SERVICE");

        super.onDestroy();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A non-null jobParams means a run is already under way; returning true tells the
        // dispatcher that work is still going on.
        if (this.jobParams != null)
            return true;

        SdkContext.init(getApplicationContext());

        jobParams = params;
        workerThread = new Thread(new AkamaiWorkerRunnable(this));
        workerThread.start();
        // Wait until the worker thread is running.
        while (!workerThread.isAlive()) {}

        Bundle bundle = jobParams.getExtras();
        // With no extras, the AkamaiTest is never created and returning false marks the job as
        // done.
        if (bundle == null)
            return false;

        akamaiRunner = new AkamaiTest(listener);
        akamaiRunner.start(getApplicationContext(), bundle);
        return true;
    }
}
