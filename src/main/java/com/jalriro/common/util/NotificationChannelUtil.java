/*
 * Deletes every notification channel of the app whose id is not in the given array, so an empty
 * array deletes them all.
 */
package com.jalriro.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

public class NotificationChannelUtil {

    public static void deleteChannelsExcept(Context context, String[] retainChannelIds) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : notificationChannels) {
            String channelId = channel.getId();
            boolean isRetain = false;
            // Scans the whole array even after a match; a matching id only sets the flag.
            for (String retainId : retainChannelIds) {
                if (channelId.equals(retainId)) {
                    isRetain = true;
                }
            }
            if (!isRetain) {
                // A failed delete is printed, and the loop goes on to the next channel.
                try {
                    notificationManager.deleteNotificationChannel(channelId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
