/*
 * Parses one #EXT-X-KEY line into the method, the IV and the key URI resolved against the playlist
 * URL. A method of "none" or "NONE" clears all three fields, and ExtInf.parse then drops the key,
 * so segments under it count as unencrypted.
 */
package com.jalriro.download.m3u8;

import com.jalriro.common.util.SpeedFormatter;

import parser.AttributeParser;

import java.io.Serializable;
import java.util.Map;

public class ExtXKey implements Serializable {
//    #EXT-X-KEY：
//    属于媒体段，多个媒体段地址中间会共享同一个EXT-X-KEY
//    当pleyList中的秘钥发生变化，才需要新增EXT-X-KEY
//    #EXT-X-KEY:METHOD=AES-128,URI="...",IV=...（可选）
//    #EXT-X-KEY:METHOD=NONE

    public String METHOD;//	AES-128、SAMPLE-AES、NONE
    public String URI;
    public String IV;//可选

    public static ExtXKey parse(String baseUrl, String line) {
        ExtXKey extXKey = new ExtXKey();
        Map<String, String> attributes = AttributeParser.parseAttributes(line);
        extXKey.METHOD = attributes.get("METHOD");
        extXKey.IV = attributes.get("IV");
        extXKey.URI = SpeedFormatter.resolveUrl(baseUrl, attributes.get("URI"));

        if ("none".equals(extXKey.METHOD) || "NONE".equals(extXKey.METHOD)) {
            extXKey.METHOD = null;
            extXKey.URI = null;
            extXKey.IV = null;
        }
        return extXKey;
    }

}
