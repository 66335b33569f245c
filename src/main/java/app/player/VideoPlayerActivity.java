/*
 * Plays video full-screen. onCreate inflates the layout, finds the player view, takes a
 * VideoPlayerSetting from the intent's "setting" extra or the default, and then calls
 * loadPlayList. onNewIntent sends later intents through the same loadPlayList. onDestroy releases
 * the view and nulls it, which turns later onNewIntent calls into no-ops. onPause pauses playback
 * unless the window is in picture-in-picture or background play is on, and onStop finishes the
 * activity if it stops while in picture-in-picture.
 */
package app.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.player.VideoPlayerSetting;
import com.jalriro.player.VideoPlayerView;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.base.AppApplication;
import app.base.BaseActivity;

public class VideoPlayerActivity extends BaseActivity {

    private VideoPlayerView videoView;
    private VideoPlayerSetting setting;

    /**
     * Picks the source in this order: the intent's data URI, then EXTRA_TEXT parsed as a URI, then
     * a JSON "playList" extra with a "playListIndex" start. A single URI plays from index 0 and
     * also resets the setting field to the default.
     */
    private void loadPlayList(Intent intent) {
        List<VideoPlayListItem> list = new LinkedList<>();
        Uri intentData = intent.getData();
        if (intentData == null) {
            try {
                String intentText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (StringUtils.isNotEmpty(intentText)) {
                    intentData = Uri.parse(intentText);
                }
            } catch (Exception e) {
                Toast.makeText(this, "error video url", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        int playListIndex = 0;
        if (intentData != null) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = intentData.toString();
            list.add(item);
            setting = VideoPlayerSetting.getDefault();
        } else {
            String playList = intent.getStringExtra("playList");
            if (StringUtils.isNotEmpty(playList)) {
                playListIndex = intent.getIntExtra("playListIndex", 0);
                list = JSON.parseArray(playList, VideoPlayListItem.class);
            }
        }
        // With an empty list the current playback is left as it is and setPlaylist is not called.
        if (list.isEmpty()) {
            return;
        }
        videoView.setPlaylist(list, playListIndex, 0L, setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppApplication.from(this).markLaunched();
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityVideoPlayer);
        WindowUtils.setLightStatusBars(this, false);

        videoView = findViewById(ViewIds.videoPlayerView);
        setting = (VideoPlayerSetting) getIntent().getSerializableExtra("setting");
        if (setting == null) {
            setting = VideoPlayerSetting.getDefault();
        }

        loadPlayList(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // onDestroy nulls videoView, so an intent that arrives afterwards never reaches a released
        // view.
        if (videoView == null) {
            return;
        }

        loadPlayList(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isInPictureInPictureMode()) {
            return;
        }

        // With background play on, the player keeps running after the activity leaves the
        // foreground.
        if (setting.backgroundPlay) {
            return;
        }

        if (videoView != null && videoView.getPlayer() != null) {
            videoView.getPlayer().pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isInPictureInPictureMode()) {
            finish();
        }
    }

    @Override
    public void closeActivity() {
        // The activity closes only when a live view reports that it did not handle the back action
        // itself.
        if (videoView != null && !videoView.onBackPressed()) {
            super.closeActivity();
        }
    }
}
