/*
 * Holds one HLS media segment, built from its playlist lines: the duration from #EXTINF, an
 * optional #EXT-X-BYTERANGE, the URL from the line not starting with '#', and the key and init map
 * in effect. The byte-range getters split "n@o" into a length and an offset. getFileName hashes
 * the URL, offset and length into a .ts name, so different ranges of one URL get different names.
 */
package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExtInf implements Serializable {
    public double duration;
    public String url;
    public String byteRange;//  #EXT-X-BYTERANGE:<n>[@<o>]
    public ExtXKey extXKey;
    public ExtXMap extXMap;

    /**
     * A key is kept only when it has a method, so keys cleared by ExtXKey.parse for NONE are
     * dropped. If several lines lack '#', the last one sets the URL.
     */
    public static ExtInf parse(String baseUrl, List<String> lines, ExtXKey extXKey, ExtXMap extXMap) {
        ExtInf extInf = new ExtInf();

        if (extXKey != null && StringUtils.isNotEmpty(extXKey.METHOD)) {
            extInf.extXKey = extXKey;
        }

        if (extXMap != null) {
            extInf.extXMap = extXMap;
        }

        for (String line : lines) {
            if (line.startsWith("#")) {
                if (line.startsWith("#EXTINF")) {
                    try {
                        // "#EXTINF:9.009,title" splits to "9.009,title", then to "9.009". A parse
                        // failure is printed and leaves duration at 0.0.
                        extInf.duration = Double.parseDouble(line.split(":")[1].split(",")[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                    // "#EXT-X-BYTERANGE:1000@2000" stores "1000@2000".
                    extInf.byteRange = line.split(":")[1].trim();
                }
            } else {
                extInf.url = SpeedFormatter.resolveUrl(baseUrl, line);
            }
        }
        return extInf;
    }

    @JSONField(serialize = false)
    public long getByteRangeLength() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        // "1000@2000" gives a length of 1000; with no range the length is 0.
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
        // "1000" alone has no "@", so the offset is 0.
        return Long.parseLong(ss[1]);
    }

    @JSONField(serialize = false)
    public String getFileName() {
        // A URL a.ts with range "1000@2000" hashes "a.ts@2000-1000"; with no range the suffix is
        // "@0-0".
        String fileName = SpeedFormatter.md5(url + "@" + getByteRangeOffset() + "-" + getByteRangeLength()) + ".ts";
        return fileName;
    }

}
