/*
 * Builds a SegmentURL from one SegmentURL manifest element. mediaRange is kept exactly as given,
 * and media is passed through SpeedFormatter.resolveUrl with the manifest URL.
 */
package com.jalriro.download.mpd;

import com.jalriro.common.util.SpeedFormatter;

import java.io.Serializable;

import org.dom4j.Element;

public class SegmentURL implements Serializable {
    public String media;
    public String mediaRange;

    public static SegmentURL parse(String mpdUrl, Element segmentURLNode) {
        SegmentURL url = new SegmentURL();
        url.mediaRange = segmentURLNode.attributeValue("mediaRange");
        url.media = SpeedFormatter.resolveUrl(mpdUrl, segmentURLNode.attributeValue("media"));
        return url;
    }

}
