/*
 * Parses one #EXT-X-MEDIA line describing an alternate rendition, such as an audio or subtitle
 * track, that a variant refers to through GROUP-ID. A URI is resolved against the playlist URL
 * only when present; otherwise it stays null. An empty NAME becomes "unknown", so getSummaryInfo
 * always starts with a name.
 */
package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import parser.AttributeParser;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExtXMedia implements Serializable {
    /**
     * Values that a parsed TYPE attribute is compared with.
     */
    public static final String Type_AUDIO = "AUDIO";
    public static final String Type_SUBTITLES = "SUBTITLES";

    public String TYPE;
    public String URI;
    public String GROUP_ID;//EXT-X-MEDIA与EXT-X-STREAM-INF对应：EXT-X-STREAM-INF中的AUDIO、VIDEO、SUBTITLE对应EXT-X-MEDIA中的GROUP-ID
    public String LANGUAGE;//可选
    public String NAME;
    //  #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud1",LANGUAGE="hi-IN",NAME="Hindi",AUTOSELECT=YES,CHANNELS="2"(可选 音频声道数),URI="audio/hi-IN.m3u8"
    //  #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud1",LANGUAGE="ur-IN",NAME="Urdu",AUTOSELECT=YES,CHANNELS="2",URI="audio/ur-IN.m3u8"

    public static ExtXMedia parse(String baseUrl, String line) {
        ExtXMedia extXMedia = new ExtXMedia();
        Map<String, String> attributes = AttributeParser.parseAttributes(line);
        extXMedia.TYPE = attributes.get("TYPE");
        extXMedia.GROUP_ID = attributes.get("GROUP-ID");
        extXMedia.NAME = attributes.get("NAME");
        extXMedia.LANGUAGE = attributes.get("LANGUAGE");
        // Without this check, a rendition with no URI would be passed to resolveUrl with null.
        if (attributes.get("URI") != null) {
            extXMedia.URI = SpeedFormatter.resolveUrl(baseUrl, attributes.get("URI"));
        }
        if (StringUtils.isEmpty(extXMedia.NAME)) {
            extXMedia.NAME = "unknown";
        }
        return extXMedia;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // NAME "Hindi" with LANGUAGE "hi-IN" gives "Hindi hi-IN"; with no language it gives just
        // "Hindi".
        String summaryInfo = NAME;
        if (StringUtils.isNotEmpty(LANGUAGE)) {
            summaryInfo += " " + LANGUAGE;
        }
        return summaryInfo;
    }

}
