package com.jalriro.download.m3u8;

import android.util.Log;

import com.alibaba.fastjson2.annotation.JSONField;

import parser.AttributeParser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * M3U8的实体类.
 */
public final class M3U8 implements Serializable {

    private static final String tag = "M3U8";

    /**
     * m3u8的地址.
     */
    public String m3u8Url;

    /**
     * 单个TS片段的最大时长(s).
     */
    public long EXT_X_TARGETDURATION = 0;

    /**
     * m3u8文件序列号.
     */
    public String EXT_X_MEDIA_SEQUENCE;

    /**
     * 是否有结束标记.
     */
    public boolean EXT_X_ENDLIST = false;

    /**
     * 片段链接地址列表.
     */
    public List<ExtInf> EXT_INF_LIST = new LinkedList<>();

    /**
     * 分辨率信息列表.
     */
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new LinkedList<>();

    /**
     * 媒体信息列表.
     */
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new LinkedList<>();

    /**
     * 加密方式.
     */
    @JSONField(serialize = false)
    public String getEncryptMethod() {
        // The loop keeps scanning while keys say AES-128 and stops at the first other method, so
        // any non-AES-128 key wins; e.g. keys AES-128 then SAMPLE-AES give SAMPLE-AES. If no
        // segment has a key, the result is null.
        String encryptMethod = null;
        for (ExtInf ext : EXT_INF_LIST) {
            if (ext.extXKey != null) {
                if (ext.extXKey.METHOD.equals("AES-128")) {
                    encryptMethod = "AES-128";
                } else {
                    encryptMethod = ext.extXKey.METHOD;
                    break;
                }
            }
        }
        return encryptMethod;
    }

    /**
     * StringUtils.equals is null-safe, so a null type or groupId matches only entries whose field
     * is also null. A new list is returned even when nothing matches.
     */
    @JSONField(serialize = false)
    public List<ExtXMedia> getGroupExtXMedia(String type, String groupId) {
        List<ExtXMedia> list = new LinkedList<>();
        for (ExtXMedia ext : EXT_X_MEDIA_LIST) {
            if (StringUtils.equals(type, ext.TYPE) && StringUtils.equals(groupId, ext.GROUP_ID)) {
                list.add(ext);
            }
        }
        return list;
    }

    /**
     * 是否需要解密.
     */
    @JSONField(serialize = false)
    public boolean isEncrypted() {
        // A single keyed segment is enough to report the whole playlist as encrypted.
        boolean isEncrypted = false;
        for (ExtInf ext : EXT_INF_LIST) {
            if (ext.extXKey != null) {
                isEncrypted = true;
                break;
            }
        }
        return isEncrypted;
    }

    /**
     * 是否直播.
     */
    @JSONField(serialize = false)
    public boolean isLive() {
        // A playlist counts as live only when it has no end tag and its sequence is neither empty
        // nor "0". For example, sequence "5" with no #EXT-X-ENDLIST gives true, while the same
        // list ending in #EXT-X-ENDLIST gives false.
        boolean isLive = !EXT_X_ENDLIST && StringUtils.isNotEmpty(EXT_X_MEDIA_SEQUENCE) && !EXT_X_MEDIA_SEQUENCE.equals("0");
        Log.d(tag, "判断是否是直播:EXT_X_ENDLIST=" + EXT_X_ENDLIST + ", EXT_X_MEDIA_SEQUENCE=" + EXT_X_MEDIA_SEQUENCE + ", isLive=" + isLive);
        return isLive;
    }

    /**
     * 是否有分辨率信息.
     */
    @JSONField(serialize = false)
    public boolean isMaster() {
        // True when at least one #EXT-X-STREAM-INF entry was parsed.
        return !EXT_X_STREAM_INF_LIST.isEmpty();
    }

    /**
     * 解析M3U8.
     *
     * @param m3u8Url m3u8地址
     * @param content m3u8文本数据
     * @return M3U8实例
     */
    public static M3U8 parse(String m3u8Url, String content) {
        Log.d(tag, "加载m3u8内容:" + content);
        M3U8 m3u8 = new M3U8();
        m3u8.m3u8Url = m3u8Url;
        // Tag lines that are not handled directly pile up here until the next URI line, which
        // consumes them and clears the buffer.
        List<String> extInfLines = new LinkedList<>();

        // The limit keeps trailing empty strings; they are skipped below like any other blank
        // line.
        String[] lines = content.split("\n", Integer.MAX_VALUE);
        // The latest #EXT-X-KEY and #EXT-X-MAP stay in force for every following segment until
        // another such tag replaces them.
        ExtXKey currentKey = null;
        ExtXMap currentMap = null;
        for (String line : lines) {
            // Trimming also strips the carriage return left by CRLF line endings, so tags and URIs
            // compare cleanly.
            line = line.trim();
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            // A line that is not a tag is a URI and closes the current entry. The first
            // #EXT-X-STREAM-INF or #EXTINF line in the buffer decides whether it becomes a variant
            // stream or a segment. If the buffer holds neither, its lines are dropped.
            if (!line.startsWith("#")) {
                extInfLines.add(line);
                for (String l : extInfLines) {
                    if (l.startsWith("#EXT-X-STREAM-INF")) { // 优先级最高
                        m3u8.EXT_X_STREAM_INF_LIST.add(ExtXStreamInf.parse(m3u8Url, extInfLines));
                        break;
                    } else if (l.startsWith("#EXTINF")) {
                        ExtInf extInf = ExtInf.parse(m3u8Url, extInfLines, currentKey, currentMap);
                        // A key without IV takes the segment's media sequence number as its IV.
                        if (extInf.extXKey != null && StringUtils.isEmpty(extInf.extXKey.IV)) {
                            ExtXKey key = new ExtXKey();
                            key.METHOD = extInf.extXKey.METHOD;
                            key.URI = extInf.extXKey.URI;
                            // For example, EXT_X_MEDIA_SEQUENCE "10" with three segments already
                            // parsed gives 13, written as 0x followed by 32 hex digits ending in
                            // d. NumberUtils.toLong yields 0 for a missing or non-numeric
                            // sequence. A new key object is built so that the shared currentKey
                            // keeps its empty IV for later segments.
                            key.IV = String.format("0x%032x", NumberUtils.toLong(m3u8.EXT_X_MEDIA_SEQUENCE) + m3u8.EXT_INF_LIST.size());
                            extInf.extXKey = key;
                        }
                        m3u8.EXT_INF_LIST.add(extInf);
                        break;
                    }
                }
                extInfLines.clear();
                continue;
            }
            String upperLine = line.toUpperCase();
            // Any line after the end tag is ignored.
            if (upperLine.startsWith("#EXT-X-ENDLIST")) {
                m3u8.EXT_X_ENDLIST = true;
                break;
            } else if (upperLine.startsWith("#EXT-X-DISCONTINUITY")) {
                // Discontinuity tags are dropped without being buffered.
                continue;
            }
            else if (upperLine.startsWith("#EXT-X-TARGETDURATION")) {
                // #EXT-X-TARGETDURATION:3
                String[] durations = line.split(":");
                // Matching uses the upper-cased copy, but the value comes from the original line
                // after the first colon. A non-numeric value throws NumberFormatException out of
                // parse.
                m3u8.EXT_X_TARGETDURATION = Long.parseLong(durations[1]);
            } else if (upperLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                // #EXT-X-MEDIA-SEQUENCE:0
                String[] sequence = line.split(":");
                // This test must come before the #EXT-X-MEDIA test, whose prefix it shares;
                // otherwise sequence lines would be parsed as media entries.
                m3u8.EXT_X_MEDIA_SEQUENCE = sequence[1].trim();
            } else if (upperLine.startsWith("#EXT-X-MEDIA")) {
                ExtXMedia extXMedia = ExtXMedia.parse(m3u8Url, line);
                // Renditions without a URI are skipped, and subtitle renditions are also skipped
                // unless they name a language.
                if (!StringUtils.isEmpty(extXMedia.URI) && (!"SUBTITLES".equals(extXMedia.TYPE) || !StringUtils.isEmpty(extXMedia.LANGUAGE))) {
                    m3u8.EXT_X_MEDIA_LIST.add(extXMedia);
                }
            } else if (upperLine.startsWith("#EXT-X-KEY")) {
                currentKey = ExtXKey.parse(m3u8Url, line);
            } else if (upperLine.startsWith("#EXT-X-MAP")) {
                currentMap = ExtXMap.parse(m3u8Url, line);
            } else {
                // This also buffers #EXTINF and #EXT-X-STREAM-INF themselves, which the next URI
                // line looks for.
                extInfLines.add(line);
            }
        }
        Log.d(tag, "加载完成");

        if (!m3u8.EXT_X_STREAM_INF_LIST.isEmpty()) {
            // 视频按画质从高到低排序
            m3u8.EXT_X_STREAM_INF_LIST.sort((o1, o2) -> {
                String resolution = o1.RESOLUTION;
                String resolution2 = o2.RESOLUTION;
                resolution = resolution == null ? "" : resolution;
                resolution2 = resolution2 == null ? "" : resolution2;

                if (!resolution.equals(resolution2)) {
                    try {
                        // The height is the part after "x". For example, "1920x1080" against
                        // "1280x720" compares 1080 with 720 and returns -1, so the 1080 stream
                        // sorts first. Equal strings, including two missing resolutions, compare
                        // as 0.
                        int h1 = Integer.parseInt(resolution.split("x")[1]);
                        int h2;
                        try {
                            h2 = Integer.parseInt(resolution2.split("x")[1]);
                        } catch (Exception e) {
                            // A right-hand resolution without a parsable height sorts after a
                            // parsable left one.
                            return -1;
                        }
                        if (h1 > h2) {
                            return -1;
                        } else if (h1 < h2) {
                            return 1;
                        }
                    } catch (Exception e) {
                        // Also reached when the left resolution is empty or malformed, which
                        // places it behind the right one.
                        return 1; // 未指定分辨率的视频流放在最后
                    }
                }
                return 0;
            });
        }

        if (!m3u8.EXT_X_MEDIA_LIST.isEmpty()) {
            // 按摘要信息升序
            m3u8.EXT_X_MEDIA_LIST.sort((o1, o2) -> o1.getSummaryInfo().compareTo(o2.getSummaryInfo()));
        }

        return m3u8;
    }

    /**
     * 将加载到的片段链接转换成以本地路径为基础路径的文件，保存到指定的目录.
     *
     * @param m3u8File   待生成的m3u8文件
     * @param segmentDir   TS切片保存的目录
     */
    @JSONField(serialize = false)
    public void toLocalM3U8File(File m3u8File, String segmentDir) throws IOException {

        // 删除文件
        if (m3u8File.exists()) {
            // The old playlist is removed first, so if no segment file is found below, no playlist
            // remains at all.
            m3u8File.delete();
        }

        // Segment paths are built by plain concatenation, so a trailing slash is ensured.
        if (!segmentDir.endsWith("/")) {
            segmentDir = segmentDir + "/";
        }

        List<ExtInf> localExtInfList = new LinkedList<>();

        for (ExtInf ext : EXT_INF_LIST) {
            File localFile = new File(segmentDir + ext.getFileName()); // 检查视频文件
            // Only segments already downloaded to a non-empty file are listed; missing or
            // zero-length ones are left out of the local playlist.
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                ExtInf localExt = new ExtInf();
                localExt.duration = ext.duration;
                // Only the bare file name is stored, not the full path.
                localExt.url = localFile.getName();
                localExtInfList.add(localExt);
            }
        }

        if (!localExtInfList.isEmpty()) {
            String localM3U8Content = AttributeParser.toM3U8Content(localExtInfList); // 保存的m3u8
            FileUtils.writeStringToFile(m3u8File, localM3U8Content, StandardCharsets.UTF_8);
        }
    }
}
