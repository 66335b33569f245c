package com.jalriro.download.enums;

/**
 * Kind of download task.
 */
public enum TaskType {
    /**
     * Default; the type is detected automatically.
     */
    Automatic,//未知任务类型（由系统识别）
    FLV_Live,//flv的直播任务
    TS_Live,//ts的直播任务
}
