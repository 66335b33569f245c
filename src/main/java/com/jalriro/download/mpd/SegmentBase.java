/*
 * Stores the resolved base URL as the single media URL; the SegmentBase element's own attributes
 * and children are not read.
 */
package com.jalriro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

public class SegmentBase implements Serializable {

    public String media;

    public static SegmentBase parse(String baseUrl, Element element) {
        SegmentBase segmentBase = new SegmentBase();
        segmentBase.media = baseUrl;
        return segmentBase;
    }
}
