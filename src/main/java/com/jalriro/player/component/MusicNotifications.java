/*
 * Builds, posts and cancels the single media-style notification used by the music service. A
 * low-importance channel with no sound, lights, vibration, badge or lock-screen display is created
 * on first use. Every button is a PendingIntent that starts MusicService with an action string,
 * which its onStartCommand dispatches. The built notification is posted here and also returned, so
 * MusicService can pass the same object to startForeground under the same ID.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import app.player.DrawableIds;

import com.jalriro.common.util.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;

public class MusicNotifications {
    /**
     * Shared by notify, cancel and MusicService.startForeground, so each rebuild replaces the one
     * shown notification instead of adding another.
     */
    public static final int NotificationId = 2000;

    /**
     * Called from MusicService.onDestroy so the notification, which cannot be swiped away, is
     * removed when the service ends.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationId);
    }

    /**
     * Must be called again whenever the track or play state changes, because the play/pause button
     * and its PendingIntent are fixed when the notification is built.
     */
    public static Notification buildNotification(Context context, Bitmap icon, String title, String artist, MediaSessionCompat mediaSession, boolean isPlaying) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "MusicController";
        // The channel is created only when absent. Android does not let an app change most
        // settings of an existing channel, so edits to these settings only reach devices where the
        // channel does not exist yet.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
        builder.setSmallIcon(DrawableIds.notificationIcon);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        builder.setContentTitle(title);
        builder.setContentText(artist);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);
        // Indices 0, 1 and 2 refer to the order of the addAction calls below: Previous, Play or
        // Pause, Next. Close is index 3 and appears only in the expanded view, so adding or
        // reordering actions changes which buttons the compact view shows.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken()));

        // The activity opened by tapping the notification is looked up by class name under the key
        // "MusicPlayerActivity". If the name is empty or the class cannot be loaded, the stack
        // trace is printed and the notification has no content intent.
        String musicPlayerActivity = MetaDataUtil.getString(context, "MusicPlayerActivity", null);
        if (StringUtils.isNotEmpty(musicPlayerActivity)) {
            try {
                Intent backIntent = new Intent(context, Class.forName(musicPlayerActivity));
                backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same identity.
                // Each action uses its own request code, from 10000 to 10006.
                PendingIntent backPending = PendingIntent.getActivity(context, 10000, backIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(backPending);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("Previous");
        PendingIntent prevPending = PendingIntent.getService(context, 10002, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(DrawableIds.previousIcon, "Previous", prevPending);

        // Exactly one of Pause or Play is added, so action index 1 is always the toggle for the
        // current state.
        if (isPlaying) {
            intent = new Intent(context, MusicService.class);
            intent.setAction("Pause");
            PendingIntent pausePending = PendingIntent.getService(context, 10003, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(DrawableIds.pauseIcon, "Pause", pausePending);
        } else {
            intent = new Intent(context, MusicService.class);
            intent.setAction("Play");
            PendingIntent playPending = PendingIntent.getService(context, 10004, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(DrawableIds.playIcon, "Play", playPending);
        }
        intent = new Intent(context, MusicService.class);
        intent.setAction("Next");
        PendingIntent nextPending = PendingIntent.getService(context, 10005, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(DrawableIds.nextIcon, "Next", nextPending);

        intent = new Intent(context, MusicService.class);
        intent.setAction("Close");
        PendingIntent stopPending = PendingIntent.getService(context, 10006, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(DrawableIds.closeIcon, "Close", stopPending);

        Notification notification = builder.build();
        // Posted and returned with the flag, so it cannot be swiped away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NotificationId, notification);
        return notification;
    }
}
