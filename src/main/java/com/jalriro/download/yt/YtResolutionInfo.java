/*
 * Serializable holder for a title, separate video and audio URLs, and a flag for boosting audio
 * volume.
 */
package com.jalriro.download.yt;

import java.io.Serializable;

public class YtResolutionInfo implements Serializable {
    /**
     * 是否增强语音音量
     */
    public boolean boostAudio;
    public String videoUrl;
    public String audioUrl;
    public String title;
}
