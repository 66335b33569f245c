/*
 * Builds the app's download notifications and opens a finished file when its notification is
 * tapped. The service passes its running tasks to showTasksNotification, which posts one ongoing
 * list under the fixed id 12580 and also makes the service foreground; cancelContentNotification
 * removes that list. showCompleteNotification and showDoneNotification post per-plan alerts on a
 * high-importance channel that is created on first use. Tapping a complete alert sends a
 * DownloadComplete broadcast back to this receiver, and onReceive opens the file's uri with a mime
 * type taken from the file name. All static methods are synchronized on the class, so posts from
 * different threads do not interleave.
 */
package com.jalriro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import res.AppResIds;

import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.MetaDataUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.ProgressInfo;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DownloadNotificationReceiver extends BroadcastReceiver {

    /**
     * Removes only the ongoing task list posted under 12580 by showTasksContentNotification; the
     * per-plan alerts use other ids and stay.
     */
    public synchronized static void cancelContentNotification(Service service) {
        NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(12580);
    }

    /**
     * Converts a plan id to an int through its decimal text, so ids must fit in an int; a larger
     * value makes parseInt throw NumberFormatException.
     */
    private static int toIntId(long longId) {
        return Integer.parseInt(longId + "");
    }

    /**
     * Posts a per-plan alert titled Download Complete with the file name as its text; its tap
     * intent carries the plan's target uri and file name back to onReceive.
     */
    public synchronized static void showCompleteNotification(Context context, Plan plan) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int smallIconId = AppResIds.notificationIcon;
        String fileName = plan.fileName;
        String id = "DownloadComplete";
        // The channel is created only when it is missing, so these settings take effect only on
        // that first creation and later calls reuse it.
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, id,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(context, "DownloadComplete");
        builder.setSmallIcon(smallIconId);
        builder.setContentTitle("Download Complete");
        builder.setContentText(fileName);
        builder.setCategory("msg");
        builder.setAutoCancel(true);
        Intent intent = new Intent(context, DownloadNotificationReceiver.class);
        intent.setAction("DownloadComplete");
        intent.putExtra("uri", plan.targetUri);
        intent.putExtra("fileName", plan.fileName);
        // The plan id is the request code, so each complete notification keeps its own intent
        // and opens its own file.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                toIntId(plan.getId()), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Ids count down from Integer.MAX_VALUE, so plan 5 gets 2147483642, which keeps small plan
        // ids clear of 12580; the complete and done alerts of one plan share an id, so the later
        // one replaces the earlier.
        int notificationId = Integer.MAX_VALUE - toIntId(plan.getId());
        manager.notify(notificationId, builder.build());
    }

    /**
     * Entry point for the service, which hands over its live task collection; the private builder
     * does the work.
     */
    public synchronized static void showTasksNotification(Service service, Collection<DownloadTask> tasks) {
        showTasksContentNotification(service, tasks);
    }

    /**
     * Posts a per-plan alert whose title is the given text and whose body is the plan's url, on
     * the same channel as the completion alerts.
     */
    public synchronized static void showDoneNotification(Context context, Plan plan, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int smallIconId = AppResIds.notificationIcon;
        String content = plan.url;
        String id = "DownloadComplete";
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, id,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(context, "DownloadComplete");
        builder.setSmallIcon(smallIconId);
        builder.setContentTitle(text);
        builder.setContentText(content);
        builder.setCategory("msg");
        builder.setAutoCancel(true);
        // The activity to open comes from meta-data named DownloadContentActivity; if that is
        // absent or empty, or the class cannot be loaded, the alert is posted with no tap action.
        String activityClassName = MetaDataUtil.getString(context,
                "DownloadContentActivity", null);
        if (StringUtils.isNotEmpty(activityClassName)) {
            try {
                Intent intent = new Intent(context, Class.forName(activityClassName));
                intent.setAction("DownloadContent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Every done notification opens the same screen, so they share one intent that a
                // newer one updates and does not cancel.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        7777, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int notificationId = Integer.MAX_VALUE - toIntId(plan.getId());
        manager.notify(notificationId, builder.build());
    }

    /**
     * Builds one line per task, sorted by ascending task id, and posts all lines as a single
     * ongoing notification that also keeps the service in the foreground.
     */
    private synchronized static void showTasksContentNotification(Service service, Collection<DownloadTask> tasks) {
        // The tasks are copied first so that sorting never reorders the caller's collection and
        // works for any Collection type.
        List<DownloadTask> list = new LinkedList<>();
        list.addAll(tasks);
        list.sort((a, b) -> {
            if (a.getTaskId() > b.getTaskId()) {
                return 1;
            } else if (a.getTaskId() < b.getTaskId()) {
                return -1;
            }
            return 0;
        });
        StringBuilder info = new StringBuilder();
        for (int i = 0, len = list.size(); i < len; i++) {
            DownloadTask task = list.get(i);
            ProgressInfo progress = task.getProgressInfo();
            String hint = null;
            // Maps the plan type to a short label; a type outside 1 to 10 leaves hint null, and
            // append then writes the text null.
            switch (task.plan.type) {
                case 1:
                    hint = "file";
                    break;
                case 2:
                    hint = "m3u8";
                    break;
                case 3:
                    hint = "m3u8-live";
                    break;
                case 4:
                    hint = "parallel";
                    break;
                case 5:
                    hint = "mpd";
                    break;
                case 6:
                    hint = "mpd-live";
                    break;
                case 7:
                    hint = "flv-live";
                    break;
                case 8:
                    hint = "ts-live";
                    break;
                case 9:
                    hint = "yt-video";
                    break;
                case 10:
                    hint = "torrent";
                    break;
            }
            // A line reads like 1. m3u8   45% followed by the formatted speed with /s and the file
            // name; spaces are removed from the progress text, so 45 % becomes 45%, and a task
            // with no progress text shows 0%.
            info.append((i + 1)).append(". ");
            info.append(hint).append("   ");
            if (StringUtils.isNotEmpty(progress.getProgressText())) {
                info.append(progress.getProgressText().replace(" ", ""));
            } else {
                info.append("0%");
            }
            info.append("   ").append(SpeedFormatter.formatFileSize(progress.getSpeed())).append("/s");
            info.append("   ").append(task.plan.fileName);
            info.append("\n");
        }
        // With no tasks the text stays empty and nothing is deleted.
        if (info.length() > 0) {// last \n
            info.deleteCharAt(info.length() - 1);
        }
        NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        String content = info.toString();
        int smallIconId = AppResIds.downloadingIcon;
        String id = "DownloadContent";
        // The list channel is low importance, silent, without lights or badge and hidden on the
        // lock screen, so frequent refreshes do not disturb the user.
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, id,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(service, "DownloadContent");
        builder.setSmallIcon(smallIconId);
        builder.setContentTitle("");
        builder.setSubText("Downloading Tasks");
        builder.setContentText(content);
        builder.setShowWhen(false);
        builder.setAutoCancel(true);
        String activityClassName = MetaDataUtil.getString(service,
                "DownloadContentActivity", null);
        if (StringUtils.isNotEmpty(activityClassName)) {
            try {
                Intent intent = new Intent(service, Class.forName(activityClassName));
                intent.setAction("DownloadContent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 9999 differs from the 7777 used by done alerts, so the two pending
                // intents stay separate although they target the same activity and action.
                PendingIntent pendingIntent = PendingIntent.getActivity(service,
                        9999, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(); //创建大样式通知
        bigTextStyle.setBigContentTitle("");
        bigTextStyle.setSummaryText("Downloading Tasks");
        bigTextStyle.bigText(content);
        builder.setStyle(bigTextStyle);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR on the posted copy stops the user from swiping the list away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        manager.notify(12580, notification);
        // startForeground uses the same id 12580, so the list and the foreground notification are
        // one entry and each refresh replaces it.
        service.startForeground(12580, builder.build());
    }

    /**
     * Handles only DownloadComplete from completion alerts; other or empty actions are ignored,
     * and a failure to open the file is printed and swallowed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringUtils.isEmpty(action)) return;
        switch (action) {
            case "DownloadComplete":
                try {
                    String uri = intent.getStringExtra("uri");
                    String fileName = intent.getStringExtra("fileName");
                    String mimeType = FileUtils2.getMimeType(fileName);
                    AndroidVersion.openFile(context, Uri.parse(uri), mimeType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
