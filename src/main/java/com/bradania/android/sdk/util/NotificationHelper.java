package com.bradania.android.sdk.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification shown while an SDK worker runs in the foreground.
 */
public class NotificationHelper {

    public static Notification createNotification(Context context) {
        String channelId = "bradania_sdk";
        // From Android O a notification needs a channel. Creating one with an existing id again
        // does no harm, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, "Network measurements", NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, channelId)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle("Network measurements")
                    .build();
        }
        // Before Android O there are no channels. Only the icon is set, with no title.
        return new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon).build();
    }
}
