package com.jalriro.download.api;

import java.io.File;
import java.io.Serializable;

/**
 * 合成结果
 */
public class MergeResult implements Serializable {
    // 目标文件
    public File targetFile;
    // 结果
    public boolean success;
    // 错误
    public Throwable error;
}
