/*
 * Serializable bag of video player preferences: repeat and shuffle mode, subtitle size and
 * background, auto-load choices, background play and picture-in-picture.
 */
package com.jalriro.player;

import com.google.android.exoplayer2.Player;

import java.io.Serializable;

public class VideoPlayerSetting implements Serializable {
    /**
     * 重复播放模式
     */
    public int repeatMode = Player.REPEAT_MODE_ALL;
    /**
     * 随机播放
     */
    public boolean shuffleMode = false;

    /**
     * 字体大小
     */
    public int subtitleFontSize;
    /**
     * 字体背景颜色
     */
    public String subtitleBackgroundTransparency;

    /**
     * 后台播放
     */
    public boolean backgroundPlay = false;

    /**
     * 启用画中画
     */
    public boolean enablePip = true;

    /**
     * 自动加载字幕
     */
    public String autoSubtitleLan;

    /**
     * 自动加载指定关键字字幕
     */
    public String autoSubtitleKeyword;

    /**
     * Unlike the bare constructor, which leaves the font size 0 and the strings null, this also
     * sets a font size of 20 and a background colour string.
     */
    public static VideoPlayerSetting getDefault() {
        final VideoPlayerSetting s = new VideoPlayerSetting();
        s.subtitleFontSize = 20;
        s.subtitleBackgroundTransparency = "#bb000000";
        s.autoSubtitleLan = null;
        return s;
    }
}
