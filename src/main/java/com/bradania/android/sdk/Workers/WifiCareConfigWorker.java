package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.NetworkHelper;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.probe.ProbeConfig;
import com.bradania.android.sdk.device.DeviceUtils;
import com.bradania.android.sdk.device.ProbeStorage;

import okhttp3.Response;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Fetches the device config from the server, caches it with its fetch time and reschedules the
 * alarm to match the new frequency.
 */
public class WifiCareConfigWorker extends Worker {

    public WifiCareConfigWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        try {
            // Setup exception handler
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            if(!ProbeConfig.getInstance(context).isPermissionGranted()) {
                Log.d("VENDOR_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
                return Result.success();
            }
            // No connectivity returns Result.retry(), so WorkManager handles it as a non-terminal
            // outcome rather than the normal Result.success().
            if (!DeviceUtils.isConnected(context)) return Result.retry();

            Gson gson = new Gson();
            HashMap<String, String> params = new HashMap<>();
            params.put("customerDeviceID", DeviceUtils.getCustomerDeviceId(context));

            Response configResponse;
            configResponse = NetworkHelper.get("https://api.vendor.example/Customer/GetWifiScanCustomerDeviceConfig", params);

            // A null response or any status other than 200 also returns Result.retry(), leaving the
            // old cached config in place.
            if (configResponse == null || configResponse.code() != HttpURLConnection.HTTP_OK) {
                if (configResponse != null) configResponse.close();
                return Result.retry();
            }

            String deviceConfigStr = configResponse.body().string();
            DeviceConfig deviceConfig = gson.fromJson(deviceConfigStr, DeviceConfig.class);
            // The re-serialized object is saved, so the cache carries the fresh timestamp.
            deviceConfig.setTimestamp(System.currentTimeMillis());
            ProbeStorage.getInstance(context).setDeviceConfig(gson.toJson(deviceConfig));

            // Rescheduling after the save makes scheduleAlarm read the new frequency and scan
            // flag.
            AlarmWifiCareReceiver.scheduleAlarm(context);
        }catch (Exception ignore){}

        // Any exception above, including a null body or bad JSON, still ends in Result.success().
        return Result.success();
    }
}
