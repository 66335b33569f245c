/*
 * Holds an initialization segment's byte range and its sourceURL, resolved against the base URL.
 * SegmentList uses it, and Mpd.getMediaList emits it before the media segments.
 */
package com.jalriro.download.mpd;

import com.jalriro.common.util.SpeedFormatter;

import java.io.Serializable;

import org.dom4j.Element;

public class Initialization implements Serializable {

    public String range; // 初始文件的字节区间
    public String sourceURL; // 初始文件的链接

    public static Initialization parse(String baseUrl, Element element) {
        Initialization init = new Initialization();
        init.range = element.attributeValue("range");
        init.sourceURL = SpeedFormatter.resolveUrl(baseUrl, element.attributeValue("sourceURL"));
        return init;
    }

}
