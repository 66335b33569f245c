/*
 * Holds an optional Initialization and the SegmentURL entries in document order, all resolved
 * against the same base URL. Mpd.getMediaList emits the initialization first, then each segment.
 */
package com.jalriro.download.mpd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class SegmentList implements Serializable {

    public Initialization initialization;

    public List<SegmentURL> segmentURLList = new LinkedList<>();

    public static SegmentList parse(String baseUrl, Element element) {
        SegmentList segmentList = new SegmentList();

        Element initializationElm = element.element("Initialization");
        if (initializationElm != null) {
            segmentList.initialization = Initialization.parse(baseUrl, initializationElm);
        }

        for (Element elm : element.elements("SegmentURL")) {
            segmentList.segmentURLList.add(SegmentURL.parse(baseUrl, elm));
        }

        return segmentList;
    }
}
