/*
 * Models one DASH AdaptationSet. parse fills it from a dom4j element, collects its
 * ContentProtection and Representation children, sorts the representations by height and works out
 * whether the set is video or audio. The base URL handed down from the Period is resolved against
 * this set's own BaseURL before any representation sees it. period is a back-reference left out of
 * JSON and re-linked by Mpd.readMpdFromFile. Period.parse keeps the result only if it ends up with
 * representations and a contentType of video or audio.
 */
package com.jalriro.download.mpd;

import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import app.merge.FfmpegMerger;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * 自适应流(同一个视频不同视频质量/语言音频源流).
 */
public class AdaptationSet implements Serializable {

    public static final String ContentType_Video = "video";

    public static final String ContentType_Audio = "audio";

    @JSONField(serialize = false)
    public Period period;

    public List<ContentProtection> contentProtectionList = new LinkedList<>(); // 不同的AdaptationSet对应的加密参数
    public List<Representation> representationList = new LinkedList<>(); // 一般是清晰度列表，包括不同清晰度的视频流

    public String par;

    public String sar;

    public String startWithSAP;

    public String contentType; // video|audio

    /**
     * 帧率.
     */
    public String frameRate;

    /**
     * 视频宽(同一source的audio为null).
     */
    public String width;

    /**
     * 视频高(同一source的audio为null).
     */
    public String height;

    /**
     * 视频最大宽(同一source的audio为null).
     */
    public String maxWidth;

    /**
     * 视频最大高(同一source的audio为null).
     */
    public String maxHeight;

    /**
     * 媒体类型.
     */
    public String mimeType;

    /**
     * 音频语言(不同的source音频不同语言).
     */
    public String lang;

    /**
     * 编码.
     */
    public String codecs;

    /**
     * 音频采样率.
     */
    public String audioSamplingRate;

    public static AdaptationSet parse(Period period, String baseUrl, Element adaptationSetElm) {
        AdaptationSet adaptationSet = new AdaptationSet();
        adaptationSet.period = period;

        // Attributes are read before representations are parsed, because Representation.parse
        // falls back to this set's width, height and frameRate.
        FfmpegMerger.readAttributes(adaptationSet, adaptationSetElm);

        for (Element elm : adaptationSetElm.elements("ContentProtection")) {
            adaptationSet.contentProtectionList.add(ContentProtection.parse(elm));
        }

        // Only the first BaseURL child is used. A relative value is resolved against the inherited
        // base, and the result applies to every representation in this set.
        Element baseUrlElm = adaptationSetElm.element("BaseURL");
        if (baseUrlElm != null) {
            baseUrl = SpeedFormatter.resolveUrl(baseUrl, baseUrlElm.getText());
        }

        for (Element elm : adaptationSetElm.elements("Representation")) {
            // A null result means the representation had no segment information, so it is dropped.
            Representation representation = Representation.parse(adaptationSet, baseUrl, elm);
            if (representation != null) {
                adaptationSet.representationList.add(representation);
            }
        }

        // 按视频高度从高到低排序
        adaptationSet.representationList.sort((o1, o2) -> {
            String h1 = o1.height, h2 = o2.height;
            if (h1 != null && h2 != null) {
                try {
                    int i1 = Integer.parseInt(h1);
                    int i2 = Integer.parseInt(h2);
                    if (i1 > i2) {
                        return -1;
                    } else if (i1 < i2) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        });

        // When contentType is absent it is inferred, first from the set's mimeType. A value
        // containing both "video/" and "audio/" ends up as audio, because that check runs second.
        if (StringUtils.isEmpty(adaptationSet.contentType)) {
            if (adaptationSet.mimeType != null) {
                if (adaptationSet.mimeType.contains("video/")) {
                    adaptationSet.contentType = "video";
                }

                if (adaptationSet.mimeType.contains("audio/")) {
                    adaptationSet.contentType = "audio";
                }
            }
        }

        if (StringUtils.isEmpty(adaptationSet.contentType)) {
            // Otherwise the first representation that gives a hint decides, checked in the order
            // mimeType, audioSamplingRate, then width together with height. For example, a
            // representation with only audioSamplingRate "48000" makes the set audio. If no
            // representation gives a hint, contentType stays empty and Period.parse discards the
            // set.
            for (Representation representation : adaptationSet.representationList) {
                if (representation.mimeType != null) {
                    if (representation.mimeType.contains("video/")) {
                        adaptationSet.contentType = "video";
                        break;
                    }

                    if (representation.mimeType.contains("audio/")) {
                        adaptationSet.contentType = "audio";
                        break;
                    }
                }

                if (StringUtils.isNotEmpty(representation.audioSamplingRate)) {
                    adaptationSet.contentType = "audio";
                    break;
                }

                if (StringUtils.isNotEmpty(representation.width) && StringUtils.isNotEmpty(representation.height)) {
                    adaptationSet.contentType = "video";
                    break;
                }
            }
        }

        return adaptationSet;
    }
}
