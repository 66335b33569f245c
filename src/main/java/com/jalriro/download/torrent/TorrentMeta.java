/*
 * Serializable record of a torrent's URI, its hash string in hashDex and its per-file priority
 * strings.
 */
package com.jalriro.download.torrent;

import java.io.Serializable;

public class TorrentMeta implements Serializable {
    // 种子Uri
    public String torrentUri;
    // hash标识
    public String hashDex;
    // 文件优先级
    public String[] priorities;

}
