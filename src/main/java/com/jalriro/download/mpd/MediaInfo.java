/*
 * Describes one downloadable piece of a Representation, tagged as video or audio. Each factory
 * sets only one of initialization and media. getMediaUrl returns media when it is non-empty and
 * initialization otherwise, so both kinds share one URL accessor. filePath is not set here.
 */
package com.jalriro.download.mpd;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MediaInfo implements Serializable {

    public String initialization;

    public String contentType; // video|audio

    public String media;

    public String filePath;

    public static MediaInfo parseInitialization(String initialization, String contentType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.initialization = initialization;
        mediaInfo.contentType = contentType;
        return mediaInfo;
    }

    public static MediaInfo parseMedia(String media, String contentType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.media = media;
        mediaInfo.contentType = contentType;
        return mediaInfo;
    }

    @JSONField(serialize = false)
    public String getMediaUrl() {
        return StringUtils.isNotEmpty(media) ? media : initialization;
    }
}
