/*
 * List item listener that, on a click, jumps the player to the media item at the clicked list
 * position, starting at its beginning.
 */
package com.jalriro.player;

import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.exoplayer2.ExoPlayer;
import com.jalriro.juicer.view.JListView;

class SeekItemClickListener extends JListView.ItemListener {

    final VideoPlayerView videoPlayerView;

    SeekItemClickListener(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    @Override
    public void onItemClick(View v, JSONObject data, int position) {
        final ExoPlayer player = VideoPlayerView.getExoPlayer(videoPlayerView);
        // The second argument is the offset in milliseconds within that item.
        player.seekTo(position, 0L);
    }
}
