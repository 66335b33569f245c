/*
 * Expands a DASH SegmentTemplate element into a list of segment URLs and an optional
 * initialization URL. parse first replaces $RepresentationID$ and $Bandwidth$ with values from the
 * Representation. It then passes the result, together with mpdUrl, through
 * SpeedFormatter.resolveUrl. Segments are numbered either from a SegmentTimeline or from the
 * period length divided by the segment duration. fillNumber fills the number into each URL, and in
 * the timeline case $Time$ is filled as well.
 */
package com.jalriro.download.mpd;

import com.jalriro.common.util.SpeedFormatter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class SegmentTemplate implements Serializable {
    public String initialization;
    /**
     * Filled by parse in playback order, with numbers counting up from startNumber.
     */
    public List<String> segmentUrlList = new LinkedList<>();

    /**
     * Handles a plain $Number$ and a printf-style width such as $Number%05d$. Stripping % and d
     * from "%05d" leaves "05", so the pad character is '0' and the width is 5, and value 42
     * becomes "00042". The width form expects a pad character followed by digits.
     */
    private static String fillNumber(String url, int value) {
        if (url.contains("$Number$"))
            return url.replace("$Number$", value + "");
        // A template with neither form is returned unchanged.
        if (!url.contains("$Number%"))
            return url;
        Matcher matcher = Pattern.compile("\\$Number(.*?)\\$").matcher(url);
        matcher.find();
        String format = matcher.group(1);
        String padding = format.replace("%", "");
        padding = padding.replace("d", "");
        char paddingChar = padding.charAt(0);
        int length = Integer.parseInt(padding.substring(1));

        String numStr = value + "";
        while (numStr.length() < length)
            numStr = paddingChar + numStr;
        return url.replace("$Number" + format + "$", numStr);
    }

    public static SegmentTemplate parse(Representation representation, String mpdUrl, Element node) {
        SegmentTemplate tpl = new SegmentTemplate();
        String initializationUrl = node.attributeValue("initialization");
        if (StringUtils.isNotEmpty(initializationUrl)) {
            if (initializationUrl.contains("$RepresentationID$"))
                initializationUrl = initializationUrl.replace("$RepresentationID$", representation.id);
            if (initializationUrl.contains("$Bandwidth$"))
                initializationUrl = initializationUrl.replace("$Bandwidth$", representation.bandwidth);
            tpl.initialization = SpeedFormatter.resolveUrl(mpdUrl, initializationUrl);
        }

        // The media attribute is required here, unlike initialization, because it is read without
        // a null check.
        String mediaUrl = node.attributeValue("media");
        if (mediaUrl.contains("$RepresentationID$"))
            mediaUrl = mediaUrl.replace("$RepresentationID$", representation.id);
        if (mediaUrl.contains("$Bandwidth$"))
            mediaUrl = mediaUrl.replace("$Bandwidth$", representation.bandwidth);
        mediaUrl = SpeedFormatter.resolveUrl(mpdUrl, mediaUrl);
        Element timeline = node.element("SegmentTimeline");
        if (timeline != null) {
            // Numbering starts at 1 when startNumber is absent.
            int startNumber = Integer.parseInt(node.attributeValue("startNumber", "1"));
            long tTime = 0L;
            for (Element e : timeline.elements("S")) {
                long repeatable = Long.parseLong(e.attributeValue("r", "0")) + 1; // r counts the repeats after the first
                long startTime = Long.parseLong(e.attributeValue("t", "0"));
                long duration = Long.parseLong(e.attributeValue("d", "0"));
                // An explicit t resets the running time; otherwise the segments continue from
                // where the previous S entry ended.
                if (startTime > 0)
                    tTime = startTime;
                long i = 0L;
                long t = tTime;
                // Example: t=0, d=4000, r=2 gives three URLs with $Time$ 0, 4000 and 8000 and
                // numbers 1, 2 and 3, which leaves tTime at 12000 for the next S entry.
                while (i < repeatable) {
                    String url = fillNumber(mediaUrl + "", startNumber);
                    if (url.contains("$Time$"))
                        url = url.replace("$Time$", t + "");
                    tpl.segmentUrlList.add(url);
                    t += duration;
                    i++;
                    startNumber++;
                }
                tTime += duration * repeatable;
            }
        } else {
            // Converts to seconds: duration 4000 with timescale 1000 is 4.0, so a 30-second period
            // gives 7.5, which the cast truncates to 7 segments.
            double duration = Double.parseDouble(node.attributeValue("duration"))
                    / Double.parseDouble(node.attributeValue("timescale", "1"));
            int repeatable = (int) (representation.adaptationSet.period.getDurationSecond() / duration);
            int startNumber = Integer.parseInt(node.attributeValue("startNumber", "1"));
            int i = 0;
            while (i < repeatable) {
                String url = fillNumber(mediaUrl + "", startNumber);
                tpl.segmentUrlList.add(url);
                i++;
                startNumber++;
            }
        }
        return tpl;
    }

}
