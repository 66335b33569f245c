package com.jalriro.download.m3u8;

import com.jalriro.download.core.Plan;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * m3u8合并目标.
 */
public class M3U8MergeData implements Serializable {

    /**
     * 需要合并的任务.
     */
    public Plan plan;

    /**
     * 任务m3u8文件.
     */
    public File m3u8File;

    /**
     * 字幕文件.
     */
    public List<File> subtitleFileList;
}
