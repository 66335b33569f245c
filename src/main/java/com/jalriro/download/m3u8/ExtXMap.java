/*
 * Parses one #EXT-X-MAP line: the init-section URI resolved against the playlist URL and the
 * optional BYTERANGE in "n@o" form. The getters split that range the same way ExtInf does, and
 * getFileName names the init section by the same hashing scheme.
 */
package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import parser.AttributeParser;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExtXMap implements Serializable {
//    #EXT-X-MAP：
//    #EXT-X-MAP:URI="init.mp4"，URI标识的文件路径不属于切片文件路径！！
//    #EXT-X-MAP:URI="init.mp4",BYTERANGE="256@102"，当不指定BYTERANGE或未提供@<o>,表示从所引用的资源起始位置开始。

    public String URI;
    public String byteRange;// [<n>][@<o>]

    public static ExtXMap parse(String baseUrl, String line) {
        ExtXMap extXMap = new ExtXMap();
        Map<String, String> attributes = AttributeParser.parseAttributes(line);
        extXMap.URI = SpeedFormatter.resolveUrl(baseUrl, attributes.get("URI"));
        extXMap.byteRange = attributes.get("BYTERANGE");
        return extXMap;
    }

    @JSONField(serialize = false)
    public long getByteRangeLength() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        // "256@102" gives a length of 256; with no BYTERANGE the length is 0.
        return Long.parseLong(byteRange.split("@")[0]);
    }

    @JSONField(serialize = false)
    public long getByteRangeOffset() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        String[] ss = byteRange.split("@");
        if (ss.length < 2) {
            return 0;
        }
        // "256@102" gives an offset of 102. "256" alone gives 0, which means the start of the
        // resource.
        return Long.parseLong(ss[1]);
    }

    @JSONField(serialize = false)
    public String getFileName() {
        // "init.mp4" with "256@102" hashes "init.mp4@102-256". The name keeps a .ts suffix like
        // the segments.
        String fileName = SpeedFormatter.md5(URI + "@" + getByteRangeOffset() + "-" + getByteRangeLength()) + ".ts";
        return fileName;
    }

}
