/*
 * Posts and removes one ongoing status notification for background playback.
 * showBackgroundNotification creates a quiet, low-importance channel on first use and then posts
 * under a fixed id. cancelNotification removes the notification by that same id, so the two
 * methods must keep the id in step. The receiver callback does nothing.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.res.ids.DrawableIds;

public class BackgroundNotifier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void showBackgroundNotification(Context context, String title) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "BackgroundPlaying";
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        // An existing channel is reused as it is, so edits to the settings below reach only
        // devices where the channel does not exist yet.
        if (channel == null) {
            channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), channelId);
        builder.setSmallIcon(DrawableIds.notification_icon)
                .setContentTitle("Background Playing")
                .setContentText(title)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setShowWhen(false)
                .setAutoCancel(false);

        // keep the notification from being cleared by the user
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Posting again with the same id replaces the notification already shown, so repeated
        // calls update its text instead of stacking copies.
        notificationManager.notify(2048, notification);
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must match the id used by notify in showBackgroundNotification, or the notification
        // stays on screen.
        notificationManager.cancel(2048);
    }
}
