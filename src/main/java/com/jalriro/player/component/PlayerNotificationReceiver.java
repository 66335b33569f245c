/*
 * Builds and posts the low-importance media-style playback notification under id 1000, and turns
 * its button taps back into player commands. bindPlayer must run first. It stores the player and
 * the activity class in static fields. buildNotification reads them to choose Play or Pause and to
 * set the tap target, and onReceive needs the player to act at all. Each action button is a
 * broadcast aimed back at this receiver with one action string, which onReceive switches on; Close
 * cancels the notification and ends the process.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;

import app.player.DrawableIds;

import org.apache.commons.lang3.StringUtils;

public class PlayerNotificationReceiver extends BroadcastReceiver {
    /**
     * Shared by the static builder and every receiver instance; while it is null, onReceive
     * ignores all broadcasts.
     */
    private static ExoPlayer player;
    private static Class<?> activityClass;

    /**
     * Removes the notification under id 1000, the same id buildNotification posts with and the
     * Close action cancels.
     */
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1000);
    }

    /**
     * A later call replaces both values for all following builds and broadcasts; nothing else in
     * this class resets them.
     */
    public static void bindPlayer(Class<?> activity, ExoPlayer player) {
        PlayerNotificationReceiver.activityClass = activity;
        PlayerNotificationReceiver.player = player;
    }

    /**
     * Posts the notification under id 1000 and also returns it. The Play or Pause button reflects
     * player.isPlaying() at call time, so it must be called again after the play state changes for
     * that button to swap.
     */
    public static Notification buildNotification(Context context, String title, String text, MediaSessionCompat mediaSession) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel("PlayerController");
        // The channel is created only when the system has none with this id, and the system keeps
        // an existing channel's sound, vibration and importance, so edits here do not reach a
        // channel that already exists.
        if (channel == null) {
            channel = new NotificationChannel("PlayerController", "PlayerController", NotificationManager.IMPORTANCE_LOW);  //设置属性
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "PlayerController");
        builder.setSmallIcon(DrawableIds.notificationIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);

        // The compact view shows action indexes 0, 1 and 2, which by the add order below are
        // Previous, Play or Pause, and Next; Close appears only in the expanded view.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSession.getSessionToken()));

        // Without a bound activity class the notification has no tap target.
        if (activityClass != null) {
            Intent launchIntent = new Intent(context, activityClass);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent that matches this one, so a tap
            // uses the intent built in this call.
            builder.setContentIntent(PendingIntent.getActivity(context, 1000, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Every action shares request code 1000 but the intents differ by action string, so the
        // system keeps them as separate pending intents.
        Intent previousIntent = new Intent(context, PlayerNotificationReceiver.class);
        previousIntent.setAction("Previous");
        builder.addAction(DrawableIds.previousIcon, "Previous", PendingIntent.getBroadcast(context, 1000, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (player.isPlaying()) {
            Intent pauseIntent = new Intent(context, PlayerNotificationReceiver.class);
            pauseIntent.setAction("Pause");
            builder.addAction(DrawableIds.pauseIcon, "Pause", PendingIntent.getBroadcast(context, 1000, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            Intent playIntent = new Intent(context, PlayerNotificationReceiver.class);
            playIntent.setAction("Play");
            builder.addAction(DrawableIds.playIcon, "Play", PendingIntent.getBroadcast(context, 1000, playIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Intent nextIntent = new Intent(context, PlayerNotificationReceiver.class);
        nextIntent.setAction("Next");
        builder.addAction(DrawableIds.nextIcon, "Next", PendingIntent.getBroadcast(context, 1000, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent closeIntent = new Intent(context, PlayerNotificationReceiver.class);
        closeIntent.setAction("Close");
        builder.addAction(DrawableIds.closeIcon, "Close", PendingIntent.getBroadcast(context, 1000, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_NO_CLEAR; // not removed by "clear all".
        nm.notify(1000, builder.build());

        return notification;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with no action, or arriving before bindPlayer, are dropped.
        if (StringUtils.isEmpty(action) || player == null) {
            return;
        }
        // Action strings must match those set in buildNotification exactly; anything else reaches
        // default and does nothing.
        switch (action) {
            case "Pause":
                player.pause();
                break;
            case "Play":
                player.play();
                break;
            case "Next":
                player.seekToNext();
                break;
            case "Previous":
                player.seekToPrevious();
                break;
            case "Close":
                // The notification is cancelled before System.exit, because a posted notification
                // would otherwise outlive the process.
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1000);
                System.exit(0);
                break;
            default:
                break;
        }
    }
}
