/*
 * Seek bar listener that turns progress into a playback speed, shows it on the picker label and
 * the player's speed view, and applies it to the ExoPlayer.
 */
package com.jalriro.player;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 播放速度选择器
 */
class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final TextView speedLabel;
    final VideoPlayerView videoPlayerView;

    SpeedSeekBarListener(VideoPlayerView videoPlayerView, TextView speedLabel) {
        this.speedLabel = speedLabel;
        this.videoPlayerView = videoPlayerView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress counts tenths of a speed: 15 becomes 1.5 and shows as "1.5x". This also runs
        // for programmatic changes, since fromUser is not checked.
        float multiple = progress / 10.0f;
        this.speedLabel.setText(multiple + "x");

        VideoPlayerView.getSpeedView(videoPlayerView).setText(multiple + "x");
        VideoPlayerView.getExoPlayer(videoPlayerView).setPlaybackSpeed(multiple);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
