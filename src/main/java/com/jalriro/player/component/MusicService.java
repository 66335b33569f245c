/*
 * Runs music playback as a foreground service that owns an ExoPlayer and a MediaSession. Commands
 * arrive only as start intents whose action string is dispatched in onStartCommand; they come from
 * the static helpers and from the notification buttons. Player listener callbacks rebuild the
 * foreground notification and send "Music.Action" broadcasts whose "type" extra tells receivers
 * about a song change, a status change, progress or close. A Timer reports progress twice a second
 * by posting to the main thread. Repeat and shuffle modes are saved when they change and restored
 * in onCreate. onDestroy releases everything and then ends the whole process.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.player.dto.MusicPlayListItem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class MusicService extends Service {
    /**
     * Created in onCreate and set to null in onDestroy. Every other use assumes it is non-null.
     */
    private ExoPlayer player;
    private MediaSessionCompat mediaSession;
    private Timer progressTimer;
    /**
     * Holds the hash of the last play list JSON, not the JSON itself. It is compared against the
     * next "PlayList" command to decide whether to rebuild the queue.
     */
    private String lastPlayListJson;
    /**
     * Created on the thread that constructs the service, so runnables posted to it run on the main
     * looper, where the player is accessed.
     */
    private Handler handler = new Handler();

    /**
     * Defaults to repeat-all until onRepeatModeChanged has stored a value.
     */
    public static int getSavedRepeatMode() {
        return KeyValueUtil.getInt("MusicRepeatMode", Player.REPEAT_MODE_ALL);
    }

    public static boolean getSavedShuffleMode() {
        return KeyValueUtil.getBoolean("MusicShuffleModeEnabled", false);
    }

    /**
     * Only source-type ExoPlaybackExceptions qualify. The whole cause chain is walked, so a
     * BehindLiveWindowException wrapped at any depth returns true. Any other error returns false.
     */
    private boolean isBehindLiveWindowError(PlaybackException error) {
        if (!(error instanceof ExoPlaybackException)) {
            return false;
        }
        ExoPlaybackException exoPlayerError = (ExoPlaybackException) error;
        if (exoPlayerError.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = exoPlayerError.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void broadcastClose() {
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.Close");
        sendBroadcast(intent);
    }

    /**
     * Milliseconds are truncated to whole seconds by integer division. For example, a duration of
     * 215,900 ms is sent as 215 and a position of 1,499 ms as 1.
     */
    private void broadcastProgress(long duration, long pos) {
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.Progress");
        intent.putExtra("duration", (int) (duration / 1000));
        intent.putExtra("position", (int) (pos / 1000));
        sendBroadcast(intent);
    }

    /**
     * Items without a tag are skipped silently. The tag is the MusicPlayListItem attached in
     * onStartCommand, and receivers get it back as JSON.
     */
    private void broadcastSongChange(MediaItem media) {
        if (media == null || media.localConfiguration == null || media.localConfiguration.tag == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.SongChange");
        intent.putExtra("data", JSON.toJSONString(media.localConfiguration.tag));
        sendBroadcast(intent);
    }

    /**
     * Shuffle and repeat state are sent with every status change so receivers can keep their
     * controls in sync. The item JSON is added only when the current item carries a tag.
     */
    private void broadcastStatusChange(boolean isPlaying) {
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.StatusChange");
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("shuffleEnabled", player.getShuffleModeEnabled());
        intent.putExtra("repeatMode", player.getRepeatMode());

        MediaItem currentItem = player.getCurrentMediaItem();
        if (currentItem != null && currentItem.localConfiguration != null && currentItem.localConfiguration.tag != null) {
            intent.putExtra("data", JSON.toJSONString(currentItem.localConfiguration.tag));
        }
        sendBroadcast(intent);
    }

    /**
     * The list crosses the intent as a JSON string. Starting in the foreground obliges the service
     * to call startForeground soon, which happens in startForegroundWithArtwork.
     */
    public static void startPlayList(Context context, List<MusicPlayListItem> playList, int playIndex) {
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction("PlayList");
        serviceIntent.putExtra("playList", JSON.toJSONString(playList));
        serviceIntent.putExtra("playListIndex", playIndex);
        context.startForegroundService(serviceIntent);
    }

    /**
     * The position is in whole seconds. onStartCommand converts it to milliseconds.
     */
    public static void sendSeek(Context context, int posInSecond) {
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction("Seek");
        serviceIntent.putExtra("position", posInSecond);
        context.startForegroundService(serviceIntent);
    }

    /**
     * Only actions matched in onStartCommand have any effect. "Shuffle" and "Repeat" sent through
     * here carry no extras, so they fall back to their defaults: shuffle disabled and repeat off.
     */
    public static void sendAction(Context context, String action) {
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction(action);
        context.startForegroundService(serviceIntent);
    }

    /**
     * Does nothing when there is no current item. Embedded cover art is read from the item's URI.
     * Any failure there leaves the artwork null, and the notification is then built without a
     * large icon but is still posted and used for startForeground.
     */
    private void startForegroundWithArtwork(boolean isPlaying) {
        MediaItem current = player.getCurrentMediaItem();
        if (current == null) {
            return;
        }
        Bitmap artwork = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this, current.localConfiguration.uri);
                byte[] data = retriever.getEmbeddedPicture();
                if (data != null) {
                    artwork = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } finally {
                // Releases the retriever even when reading or decoding the picture throws.
                retriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Notification notification = MusicNotifications.buildNotification(this, artwork, current.mediaMetadata.displayTitle.toString(), current.mediaMetadata.artist.toString(), mediaSession, isPlaying);
        startForeground(MusicNotifications.NotificationId, notification);
    }

    private static final String LOG_TAG = "MusicService";

    /**
     * Binding is not supported. Clients can control the service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = new ExoPlayer.Builder(this).build();
        // Seeks snap to the nearest sync point. This is faster but can land slightly off the
        // requested second.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        // Lets every later prepare start playback without a separate play call.
        player.setPlayWhenReady(true);
        player.setRepeatMode(getSavedRepeatMode());
        player.setShuffleModeEnabled(getSavedShuffleMode());
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // onIsPlayingChanged also fires during buffering and at the end of playback. The
                // READY check keeps those transitions from rebuilding the notification or
                // broadcasting a status change.
                if (player.getPlaybackState() == Player.STATE_READY && player.getCurrentMediaItem() != null) {
                    startForegroundWithArtwork(isPlaying);
                    broadcastStatusChange(isPlaying);
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Rebuilds the notification on every transition. The song-change broadcast is
                // skipped while the player is idle, for example while a new queue is being loaded
                // before prepare.
                startForegroundWithArtwork(player.isPlaying());
                if (player.getPlaybackState() != Player.STATE_IDLE) {
                    broadcastSongChange(mediaItem);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                error.printStackTrace();
                // A stream that fell behind its live window is prepared again instead of being
                // reported. For any other error the toast text falls back from the cause's
                // message, to the error's own message, to "play error".
                if (isBehindLiveWindowError(error)) {
                    player.prepare();
                } else {
                    String message = null;
                    if (error.getCause() != null) {
                        message = error.getCause().getMessage();
                    }
                    if (StringUtils.isEmpty(message)) {
                        message = error.getMessage();
                    }
                    if (StringUtils.isEmpty(message)) {
                        message = "play error";
                    }

                    Toast.makeText(MusicService.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // Saved so the next onCreate restores it through getSavedRepeatMode.
                KeyValueUtil.put("MusicRepeatMode", repeatMode);
                broadcastStatusChange(player.isPlaying());
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                KeyValueUtil.put("MusicShuffleModeEnabled", shuffleModeEnabled);
                broadcastStatusChange(player.isPlaying());
                if (shuffleModeEnabled) {
                    Toast.makeText(MusicService.this, "shuffle enabled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MusicService.this, "shuffle disabled", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mediaSession = new MediaSessionCompat(this, LOG_TAG);
        MediaSessionConnector sessionConnector = new MediaSessionConnector(mediaSession);
        sessionConnector.setEnabledPlaybackActions(MediaSessionConnector.ALL_PLAYBACK_ACTIONS);
        // Exposes the queue to media session controllers. Each entry uses the item's title rather
        // than the display title used in the notification, with the artist as subtitle and the
        // album as description.
        sessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                MediaItem mediaItem = player.getMediaItemAt(windowIndex);
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setTitle(mediaItem.mediaMetadata.title);
                builder.setSubtitle(mediaItem.mediaMetadata.artist);
                builder.setDescription(mediaItem.mediaMetadata.albumTitle);
                return builder.build();
            }
        });
        // Until the player is attached, the connector cannot map session commands such as play or
        // skip onto it.
        sessionConnector.setPlayer(player);
        mediaSession.setActive(true);

        Log.d(LOG_TAG, "音乐服务创建");

        // The timer thread fires immediately and then every 500 ms. It only posts to the handler,
        // and progress is broadcast only while playing.
        progressTimer = new Timer();
        TimerTask task = new TimerTask() {

            private void reportProgress() {
                if (player.isPlaying()) {
                    broadcastProgress(player.getDuration(), player.getCurrentPosition());
                }
            }

            @Override
            public void run() {
                // The player must be accessed from the main thread
                handler.post(() -> reportProgress());
            }
        };
        progressTimer.schedule(task, 0, 500);
    }

    @Override
    public void onDestroy() {
        // The player, session and timer are each released once and set to null. The close
        // broadcast and notification cancel follow, so receivers learn of the end before the
        // process exits.
        super.onDestroy();
        Log.d(LOG_TAG, "音乐服务被杀死");
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        broadcastClose();
        MusicNotifications.cancelNotification(this);

        // Terminates the entire app process, not just this service.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "音乐命令: " + action + ", isPlaying=" + player.isPlaying());

        if ("PlayList".equals(action)) {
            int playIndex = intent.getIntExtra("playListIndex", 0);
            String playListJson = intent.getStringExtra("playList");
            // Rebuild the queue only when the play list differs from the current one
            if (!SpeedFormatter.md5(playListJson).equals(lastPlayListJson)) {
                // When the hash matches, the existing queue is kept, so choosing another song from
                // the same list only runs the seek, prepare and play below. For example, index 3
                // of an unchanged list seeks straight to item 3.
                lastPlayListJson = SpeedFormatter.md5(playListJson);
                List<MusicPlayListItem> playList = JSON.parseArray(playListJson, MusicPlayListItem.class);

                player.clearMediaItems();
                for (MusicPlayListItem item : playList) {
                    MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
                    metaBuilder.setDisplayTitle(item.displayName);
                    metaBuilder.setTitle(item.title);
                    metaBuilder.setArtist(item.artist);
                    metaBuilder.setAlbumTitle(item.album);

                    MediaItem.Builder builder = new MediaItem.Builder();
                    // The tag carries the original MusicPlayListItem. The broadcasts serialize it
                    // as their "data" extra.
                    builder.setTag(item);
                    builder.setUri(item.musicUri);
                    builder.setMediaMetadata(metaBuilder.build());
                    player.addMediaItem(builder.build());
                }
            }
            // Starts the chosen index from its beginning.
            player.seekTo(playIndex, 0);
            player.prepare();
            player.play();

            Log.d(LOG_TAG, "播放音乐");
        } else if ("Play".equals(action)) {
            player.play();
        } else if ("Pause".equals(action)) {
            player.pause();
        } else if ("Previous".equals(action)) {
            player.seekToPrevious();
        } else if ("Next".equals(action)) {
            player.seekToNext();
        } else if ("Close".equals(action)) {
            stopSelf();
        } else if ("Seek".equals(action)) {
            int posInSecond = intent.getIntExtra("position", 0);
            // Seconds become milliseconds; for example, 90 becomes 90,000 ms.
            player.seekTo(posInSecond * 1000L);
        } else if ("Info".equals(action)) {
            broadcastSongChange(player.getCurrentMediaItem());
            broadcastStatusChange(player.isPlaying());
        } else if ("Shuffle".equals(action)) {
            boolean shouldEnabled = intent.getBooleanExtra("enable", false);
            player.setShuffleModeEnabled(shouldEnabled);
        } else if ("Repeat".equals(action)) {
            // Defaults to repeat off when the extra is missing. The listener then saves the mode
            // and broadcasts the new status.
            int repeatMode = intent.getIntExtra("repeatMode", Player.REPEAT_MODE_OFF);
            player.setRepeatMode(repeatMode);
        }

        // The system does not recreate the service after killing it, so playback stays stopped
        // until a new command arrives.
        return START_NOT_STICKY;
    }
}
