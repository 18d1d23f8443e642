package com.bradania.android.sdk.Workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.speedtest.SpeedTestTask;

/**
 * Re-sends the speed test results that were backed up in Room when their upload failed ("logS"),
 * deleting each one the server takes.
 */
public class BackupWorker extends Worker {

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Entries of other types stay in the table. An entry is deleted only after
            // sendBackupToLogS returns true, so a refused one is sent again on the next run.
            for (BackupEntry entry : AppDatabase.getInstance(getApplicationContext()).backupDao().getAll()) {
                if ("logS".equals(entry.type) && SpeedTestTask.sendBackupToLogS(getApplicationContext(), entry.data)) {
                    AppDatabase.getInstance(getApplicationContext()).backupDao().delete(entry);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
            // Any exception, including one from the database, ends this pass. Entries already sent
            // are deleted by then, and retry asks WorkManager to run the rest later.
            return Result.retry();
        }
        return Result.success();
    }
}
