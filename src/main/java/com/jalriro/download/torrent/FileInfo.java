/*
 * Serializable holder for one torrent file's name, original path and size.
 */
package com.jalriro.download.torrent;

import java.io.Serializable;

public class FileInfo implements Serializable {
    // 文件名
    String fileName;
    // 原始路径
    String filePath;
    // 文件大小
    long fileSize;
}
