/*
 * Builds one variant stream entry from its #EXT-X-STREAM-INF line and the URL line after it.
 * Attributes are copied as plain strings, BANDWIDTH included, without parsing numbers. The URL is
 * resolved against the playlist URL.
 */
package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import parser.AttributeParser;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExtXStreamInf implements Serializable {

    public String BANDWIDTH;//必须
    public String CODECS;
    public String RESOLUTION; //视频分辨率宽 x 高
    public String AUDIO;
    public String VIDEO;
    public String SUBTITLES;
    public String url;

    public static ExtXStreamInf parse(String baseUrl, List<String> lines) {
        ExtXStreamInf extXStreamInf = new ExtXStreamInf();
        for (String line : lines) {
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // AUDIO, VIDEO and SUBTITLES hold group names that match ExtXMedia.GROUP_ID.
                    Map<String, String> attributes = AttributeParser.parseAttributes(line);
                    extXStreamInf.RESOLUTION = attributes.get("RESOLUTION");
                    extXStreamInf.CODECS = attributes.get("CODECS");
                    extXStreamInf.BANDWIDTH = attributes.get("BANDWIDTH");
                    extXStreamInf.AUDIO = attributes.get("AUDIO");
                    extXStreamInf.VIDEO = attributes.get("VIDEO");
                    extXStreamInf.SUBTITLES = attributes.get("SUBTITLES");
                    // A variant without RESOLUTION shows as "unknown", so getSummaryInfo always
                    // has a leading value.
                    if (StringUtils.isEmpty(extXStreamInf.RESOLUTION)) {
                        extXStreamInf.RESOLUTION = "unknown";
                    }
                }
            } else {
                // If more than one line lacks '#', the last one sets the URL.
                extXStreamInf.url = SpeedFormatter.resolveUrl(baseUrl, line);
            }
        }
        return extXStreamInf;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // RESOLUTION "1280x720" with CODECS "avc1.4d401f,mp4a.40.2" gives "1280x720
        // avc1.4d401f,mp4a.40.2"; with no codecs it gives just "1280x720".
        String summaryInfo = RESOLUTION;
        if (StringUtils.isNotEmpty(CODECS)) {
            summaryInfo += " " + CODECS;
        }
        return summaryInfo;
    }

}
