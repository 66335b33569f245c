package com.jalriro.download.mpd;

import com.jalriro.download.core.Plan;

import java.io.File;
import java.io.Serializable;

/**
 * mpd合并目标.
 */
public class MPDMergeData implements Serializable {

    /**
     * 需要合并的任务.
     */
    public Plan plan;

    /**
     * 任务mpd文件.
     */
    public File mpdFile;
}
