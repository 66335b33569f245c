/*
 * Models the single kept Period. parse records its duration, resolves its BaseURL against the one
 * from the Mpd, and keeps only AdaptationSets that have representations and a video or audio
 * contentType. mpd is a back-reference left out of JSON.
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

public class Period implements Serializable {

    @JSONField(serialize = false)
    public Mpd mpd;

    public String duration;
    public List<AdaptationSet> adaptationSetList = new LinkedList<>();

    public static Period parse(Mpd mpd, String baseUrl, Element element) {
        Period period = new Period();
        period.mpd = mpd;
        period.duration = element.attributeValue("duration");

        Element baseUrlElm = element.element("BaseURL"); // 暂不处理BaseURL多元素
        if (baseUrlElm != null) {
            baseUrl = SpeedFormatter.resolveUrl(baseUrl, baseUrlElm.getText());
        }

        // 一个Preiod内一般有的AdaptationSet有：一个video_only, 一个audio_only, 若干个字幕
        for (Element elm : element.elements("AdaptationSet")) {
            AdaptationSet adaptationSet = AdaptationSet.parse(period, baseUrl, elm);
           // For example, a text set with representations is dropped, and so is a video set whose
           // representations all lacked segment information.
           if (!adaptationSet.representationList.isEmpty() && ("video".equals(adaptationSet.contentType) || "audio".equals(adaptationSet.contentType))) {
               period.adaptationSetList.add(adaptationSet);
           }
        }

        return period;
    }

    @JSONField(serialize = false)
    public double getDurationSecond() {
        // When the period has no duration of its own, it falls back to the
        // mediaPresentationDuration of the whole presentation.
        String duration = this.duration;
        if (StringUtils.isEmpty(duration)) {
            duration = mpd.mediaPresentationDuration;
        }
        // This relies on mpd being set, which parse and readMpdFromFile do.
        return FfmpegMerger.parseDuration(duration);
    }
}
