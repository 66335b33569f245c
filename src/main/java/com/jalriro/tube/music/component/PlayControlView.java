/*
 * Provides the music player's control panel: title, status, previous, play/pause and next buttons,
 * a seek bar with times, and a list of the current group's tracks. The controls send actions to
 * the music service. The service reports back through Music.Action broadcasts, whose song, status
 * and progress types update the views. A playlist store change triggers an Info request so the
 * panel refreshes. The receiver and the store listener are registered in the constructor and
 * removed when the view leaves its window. playFromUrl turns a watch URL into a stored audio track
 * in the background, then plays that track's group from its position.
 */
package com.jalriro.tube.music.component;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.res.ids.DrawableIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.UriUtils;
import com.jalriro.download.core.DownloadTask;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.component.MusicService;
import com.jalriro.player.dto.MusicPlayListItem;
import com.jalriro.tube.music.engine.YtMusicDto;

import app.media.NewPipeExtractor;
import app.media.SegmentDownloader;

import java.io.File;
import java.util.List;

import app.music.PlaylistStore;

import org.apache.commons.lang3.StringUtils;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;

public class PlayControlView extends FrameLayout {
    /**
     * The music main screen holds this view as a bottom sheet that peeks its 64dp header.
     * CoordinatorLayout's own layout attributes are not read in this build (README), so the
     * behavior comes with the params.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // A behavior already on the params is kept; only a missing one is supplied. The peek
        // height is 64dp in pixels, so a density of 2.75 gives 176 px.
        if (params instanceof CoordinatorLayout.LayoutParams && ((CoordinatorLayout.LayoutParams) params).getBehavior() == null) {
            BottomSheetBehavior<View> sheet = new BottomSheetBehavior<>();
            sheet.setPeekHeight((int) (64 * getResources().getDisplayMetrics().density));
            ((CoordinatorLayout.LayoutParams) params).setBehavior(sheet);
        }
        super.setLayoutParams(params);
    }

    public PlayControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview gets an empty frame: nothing is inflated, and no receiver or
        // listener is registered.
        if (isInEditMode()) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.layout_play_control, null);
        addView(view);

        titleView = view.findViewById(ViewIds.txtTitle);
        statusView = view.findViewById(ViewIds.txtStatus);
        playPauseButton = view.findViewById(ViewIds.btnPlayPause);
        playList = view.findViewById(ViewIds.ytListView);
        currentTimeView = view.findViewById(ViewIds.txtCurrTime);
        durationView = view.findViewById(ViewIds.txtDuration);
        seekBar = view.findViewById(ViewIds.seekBar);

        view.findViewById(ViewIds.btnPrevious).setOnClickListener(view1 -> onPreviousClick(view1));
        view.findViewById(ViewIds.btnPlayPause).setOnClickListener(view1 -> onPlayPauseClick(view1));
        view.findViewById(ViewIds.btnNext).setOnClickListener(view1 -> onNextClick(view1));

        // Tapping a row passes the list and the tapped position to PlaylistStore.playFromView.
        playList.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                PlaylistStore.playFromView(playList, position);
            }
        });
        playList.setNestedScrollingEnabled(true);

        // Progress is treated as seconds and multiplied by 1000 before formatting, so 95 is shown
        // as the time for 95000 ms. While the thumb is held, seeking keeps progress broadcasts
        // from moving it, and the seek is sent only on release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentTimeView.setText(SpeedFormatter.formatTimeOfDay(1000L * progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                MusicService.sendSeek(getContext(), seekBar.getProgress());
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("Music.Action");
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Song change and status change both carry the current item as JSON in data.
                // Status change also updates the play/pause icon and the playing flag that decides
                // what the button sends next.
                String type = intent.getStringExtra("type");
                if ("Music.Type.SongChange".equals(type)) {
                    MusicPlayListItem item = JSON.parseObject(intent.getStringExtra("data"), MusicPlayListItem.class);
                    setCurrItem(item);
                } else if ("Music.Type.StatusChange".equals(type)) {
                    playing = intent.getBooleanExtra("isPlaying", false);
                    playPauseButton.setImageResource(playing ? DrawableIds.ic_pause : DrawableIds.ic_play);

                    MusicPlayListItem item = JSON.parseObject(intent.getStringExtra("data"), MusicPlayListItem.class);
                    setCurrItem(item);
                } else if ("Music.Type.Progress".equals(type)) {
                    // Progress is dropped while the user drags, so the thumb is not pulled back.
                    // The max and the duration text are reset only when the duration differs from
                    // the last one: 240 followed by 240 again leaves them alone.
                    if (!seeking) {
                        int duration = intent.getIntExtra("duration", 0);
                        if (duration != PlayControlView.this.duration) {
                            PlayControlView.this.duration = duration;

                            seekBar.setMax(duration);
                            durationView.setText(SpeedFormatter.formatTimeOfDay(1000L * PlayControlView.this.duration));
                        }

                        position = intent.getIntExtra("position", 0);
                        seekBar.setProgress(position);
                    }
                }
            }
        };

        // Not exported, so broadcasts from other apps do not reach this receiver.
        getContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // The listener is kept in a field so that the same instance can be removed on detach; the
        // class name is its key.
        storeListener = () -> requestInfo();
        PlaylistStore.addListener(getClass().getName(), storeListener);

        // Ask the music service for the current state if its process is already running
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        // A process whose name contains :music counts as the service side being up. At most one
        // Info action is sent, however many processes match.
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.contains(":music")) {
                MusicService.sendAction(getContext(), "Info");
                break;
            }
        }
    }

    /**
     * The view leaves its window when its screen is destroyed; the receiver and store listener,
     * which hold it, go with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(statusReceiver);
        PlaylistStore.removeListener(getClass().getName(), storeListener);
    }

    private void onPreviousClick(View view) {
        MusicService.sendAction(getContext(), "Previous");
    }

    private void onPlayPauseClick(View view) {
        // The action follows the last reported playing state, not a local toggle; playing changes
        // only when a status broadcast arrives.
        MusicService.sendAction(getContext(), playing ? "Pause" : "Play");
    }

    private void onNextClick(View view) {
        MusicService.sendAction(getContext(), "Next");
    }

    private void requestInfo() {
        MusicService.sendAction(getContext(), "Info");
    }

    /**
     * A null item leaves the panel unchanged. The status text becomes playing for any item. The
     * list is rebuilt only when the item's path matches a stored track, and it is filled with all
     * tracks of that track's group.
     */
    private void setCurrItem(MusicPlayListItem item) {
        if (item == null) {
            return;
        }
        titleView.setText(item.displayName);
        statusView.setText("playing");

        YtMusicDto track = PlaylistStore.findByFilePath(getContext(), item.musicUri);
        if (track != null) {
            List<YtMusicDto> tracks = PlaylistStore.getTracksByGroup(getContext(), track.group);
            playList.getAdapter().clear(false);
            playList.addItemsFromList(tracks, LayoutIds.component_playlist_item, true);
        }
    }

    TextView titleView;
    TextView statusView;
    ImageView playPauseButton;
    JListView playList;
    TextView currentTimeView;
    TextView durationView;
    SeekBar seekBar;

    BroadcastReceiver statusReceiver;
    Runnable storeListener;

    boolean playing;

    /**
     * The normalized music URL of the latest request; it blocks repeat requests and is cleared
     * when that request fails.
     */
    String currentUrl;

    int position;
    int duration;

    boolean seeking;

    public synchronized void playFromUrl(Activity activity, String videoUrl) {
        Uri uri = UriUtils.toUri(videoUrl);
        // Only the v query parameter is used; a URL without it, or with it empty, returns at once.
        String videoId = uri.getQueryParameter("v");
        if (StringUtils.isEmpty(videoId)) {
            return;
        }
        videoUrl = "https://music.youtube.com/watch?v=" + videoId;
        // A repeat of the current URL is ignored, unless its download failed.
        if (StringUtils.equals(videoUrl, currentUrl)) {
            return;
        }
        currentUrl = videoUrl;
        titleView.setText("Downloading");

        String finalVideoUrl = videoUrl;
        ActivityUtils.executeWithProgress(activity, "loading", new ActivityUtils.Task() {

            @Override
            public Object doInBackground(ActivityUtils.TaskExecutor progress) {
                try {
                    // A track already stored under this id is returned as it is, with no
                    // extraction or download.
                    YtMusicDto exist = PlaylistStore.getTrackById(getContext(), videoId);
                    if (exist != null) {
                        return exist;
                    }
                    File musicDir = activity.getFileStreamPath(".music");
                    if (!musicDir.exists()) {
                        musicDir.mkdirs();
                    }
                    // The file name is the MD5 of the id with an .m4a suffix, inside the .music
                    // directory from getFileStreamPath.
                    File file = new File(musicDir.getAbsolutePath() + "/" + SpeedFormatter.md5(videoId) + ".m4a");
                    StreamInfo info = NewPipeExtractor.fetchStreamInfo(finalVideoUrl);
                    List<AudioStream> audioStreams = info.getAudioStreams();
                    // Highest bitrate first
                    audioStreams.sort((o1, o2) -> Integer.compare(o1.getBitrate(), o2.getBitrate()) * -1);
                    // The negated compare gives descending order: bitrates 128 and 160 sort as
                    // 160, 128, and the first stream's URL is taken. An empty stream list throws
                    // here, and the catch turns that into an error result.
                    String audioUrl = audioStreams.get(0).getContent();

                    if (StringUtils.isNotEmpty(audioUrl)) {
                        Log.i("a", "播放音乐，下载音乐:" + audioUrl + " -> " + file.getAbsolutePath());

                        // Parts are named after the video, so parts that a failed song left are never taken for another's.
                        String downloadDir = DownloadTask.resolveTaskDir(activity, 0L) + SpeedFormatter.md5(videoId) + "_";
                        SegmentDownloader downloader = new SegmentDownloader(audioUrl, null, downloadDir, file.getAbsolutePath(), 512L * 1024);
                        downloader.start();

                        // The record keeps both the normalized URL and the bare id; onPostExecute
                        // uses the id to find the track's place in its group.
                        YtMusicDto track = new YtMusicDto();
                        track.title = info.getName();
                        track.artist = info.getUploaderName();
                        track.filePath = file.getAbsolutePath();
                        track.fileSize = file.length();
                        track.originalUrl = finalVideoUrl;
                        track.originalId = videoId;

                        PlaylistStore.addTrack(getContext(), track, null);

                        return track;
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception is returned rather than thrown, so onPostExecute treats it as
                    // an error result.
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object data) {
                // A null or exception result shows a toast and lets the same URL be tried again.
                if (data != null && !(data instanceof Exception)) {
                    YtMusicDto track = (YtMusicDto) data;
                    List<YtMusicDto> tracks = PlaylistStore.getTracksByGroup(getContext(), track.group);
                    // The index counts the rows before the first track with the same id. For a
                    // group [A, B, C] where the new track is B, it is 1; with no match it ends at
                    // the group size.
                    int index = 0;
                    for (YtMusicDto t : tracks) {
                        if (StringUtils.equals(track.originalId, t.originalId)) {
                            break;
                        }
                        index++;
                    }
                    PlaylistStore.playList(getContext(), tracks, index);
                    return;
                }
                // currentUrl is cleared only if no newer request has replaced it in the meantime,
                // so the failure of an older URL does not unblock a newer one.
                if (StringUtils.equals(currentUrl, finalVideoUrl)) {
                    currentUrl = null;
                }
                Toast.makeText(activity, "download error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
