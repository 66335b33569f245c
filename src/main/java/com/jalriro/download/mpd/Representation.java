/*
 * Models one DASH Representation. parse reads its attributes, fills a missing frameRate, width or
 * height from the enclosing AdaptationSet, resolves its BaseURL and attaches one segment
 * description. Mpd.getMediaList later expands that description into download URLs, and
 * getSummaryInfo gives a text label for the stream. adaptationSet is a back-reference left out of
 * JSON and restored after loading.
 */
package com.jalriro.download.mpd;

import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import app.merge.FfmpegMerger;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * 表示一种状态的整体分片数据(同一个视频不同视频质量/语言音频源流)
 */
public class Representation implements Serializable {

    @JSONField(serialize = false)
    public AdaptationSet adaptationSet;

    public String id; // 所在的Preiod下相同的AdaptationSet下的唯一Representation标识

    public String width; // 视频宽
    public String height; // 视频高

    public String bandwidth; // 带宽
    public String mimeType; // 媒体类型

    public String scanType; // 扫描方式, 如progressive
    public String audioSamplingRate;
    public String frameRate;
    public String codecs;

    public SegmentBase segmentBase;
    public SegmentList segmentList;
    public SegmentTemplate segmentTemplate;

    public static Representation parse(AdaptationSet adaptationSet, String baseUrl, Element element) {
        Representation representation = new Representation();
        representation.adaptationSet = adaptationSet;

        FfmpegMerger.readAttributes(representation, element);

        // Inheritance relies on AdaptationSet.parse having read its own attributes before calling
        // this method.
        if (StringUtils.isEmpty(representation.frameRate)) {
            representation.frameRate = adaptationSet.frameRate;
        }

        if (StringUtils.isEmpty(representation.width)) {
            representation.width = adaptationSet.width;
        }

        if (StringUtils.isEmpty(representation.height)) {
            representation.height = adaptationSet.height;
        }

        Element baseUrlElm = element.element("BaseURL"); // 暂不处理BaseURL多元素
        if (baseUrlElm != null) {
            baseUrl = SpeedFormatter.resolveUrl(baseUrl, baseUrlElm.getText());
        }

        // The first form found wins, in the order SegmentBase, SegmentList, SegmentTemplate, so at
        // most one of the three fields is set.
        Element segmentBaseElm = element.element("SegmentBase");
        if (segmentBaseElm != null) {
            representation.segmentBase = SegmentBase.parse(baseUrl, segmentBaseElm);
            return representation;
        }

        Element segmentListElm = element.element("SegmentList");
        if (segmentListElm != null) {
            representation.segmentList = SegmentList.parse(baseUrl, segmentListElm);
            return representation;
        }

        Element segmentTemplateElm = element.element("SegmentTemplate");
        if (segmentTemplateElm != null) {
            representation.segmentTemplate = SegmentTemplate.parse(representation, baseUrl, segmentTemplateElm);
            return representation;
        }

        // getParent is the AdaptationSet element, so a template declared there is parsed once for
        // each representation that lacks its own, with that representation passed in.
        Element parentSegmentTemplate = element.getParent().element("SegmentTemplate"); // (特殊场景) Representation下没有给该视频流单独设置分片模板，而是直接和该视频流共同使用AdaptationSet下的指定
        if (parentSegmentTemplate != null) {
            representation.segmentTemplate = SegmentTemplate.parse(representation, baseUrl, parentSegmentTemplate);
            return representation;
        }

        // With no segment form at all, null is returned and AdaptationSet.parse drops the
        // representation.
        return null;
    }

    public String getSummaryInfo() {
        // Each present part is followed by a space. For example, width 1920, height 1080,
        // bandwidth 5000000 and codecs avc1.640028 give "1920x1080 5000000 avc1.640028 " with a
        // trailing space. Language comes from the adaptation set only when the back-reference is
        // set. An empty result becomes "unknown".
        StringBuilder info = new StringBuilder();
        if (StringUtils.isNotEmpty(width)) {
            info.append(width + "x" + height + " ");
        }
        if (adaptationSet != null && StringUtils.isNotEmpty(adaptationSet.lang)) {
            info.append(adaptationSet.lang + " ");
        }
        if (StringUtils.isNotEmpty(bandwidth)) {
            info.append(bandwidth + " ");
        }
        if (StringUtils.isNotEmpty(codecs)) {
            info.append(codecs + " ");
        }
        if (StringUtils.isNotEmpty(audioSamplingRate)) {
            info.append(audioSamplingRate + " ");
        }

        if (info.length() == 0) {
            return "unknown";
        }
        return info.toString();
    }
}
