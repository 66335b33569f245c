/*
 * Parses a DASH manifest into a tree of Mpd, Period, AdaptationSet and Representation objects,
 * keeps a JSON copy of that tree on disk, and answers queries over it. parse reads the XML with
 * dom4j; each level then resolves its BaseURL and passes the result down, and only the first
 * Period is kept. The child-to-parent links are left out of JSON, so readMpdFromFile restores them
 * after loading. getMediaList turns a chosen Representation into the ordered list of
 * initialization and media URLs to download.
 */
package com.jalriro.download.mpd;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.SpeedFormatter;

import app.merge.FfmpegMerger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class Mpd implements Serializable {

    /**
     * 请求地址.
     */
    public String mpdUrl;

    public static final String Type_Static = "static";
    public static final String Type_Dynamic = "dynamic";
    public String type; // 类型(static|dynamic) 静态和动态

    public String minimumUpdatePeriod; // 仅动态类型有效，用户获取新的MPD文件时需要遵循的最小间隔
    public String mediaPresentationDuration;
    public String profiles;

    public Period period; // 当Mpd下相邻的Period有相同的Representation标识与属性时(例如都是右视频1080p,且码率，高寬等没有发生变化)，就可以认为这个Representation的数据是连续的

    public static Mpd parse(String mpdUrl, String xml) throws UnsupportedEncodingException, DocumentException {
        SAXReader reader = new SAXReader();
        // 不加载外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = reader.read(new ByteArrayInputStream(xml.getBytes("utf-8")));
        Element mpdElm = document.getRootElement();

        Mpd mpd = new Mpd();
        FfmpegMerger.readAttributes(mpd, mpdElm);
        // Set after readAttributes so that the request URL is what gets stored. The local mpdUrl
        // below may change to a BaseURL-resolved value that only feeds parsing.
        mpd.mpdUrl = mpdUrl;

        Element baseUrlElm = mpdElm.element("BaseURL"); // 暂不处理BaseURL多元素
        if (baseUrlElm != null) {
            mpdUrl = SpeedFormatter.resolveUrl(mpdUrl, baseUrlElm.getText());
        }

        // 只取第一个Period
        for (Element elm : mpdElm.elements("Period")) {
            mpd.period = Period.parse(mpd, mpdUrl, elm);
            break;
        }

        return mpd;
    }

    /**
     * 从文件获取MPD对象.
     */
    public static Mpd readMpdFromFile(String taskDirectory, String mpdUrl) throws IOException {
        // The file name is the md5 of the request URL plus ".json", joined to taskDirectory by
        // plain concatenation, so the directory string needs its trailing separator. writeMpd2File
        // builds the same name. If no file exists, the result is null.
        File mpdFile = new File(taskDirectory + SpeedFormatter.md5(mpdUrl) + ".json");
        if (!mpdFile.exists()) {
            return null;
        }

        Mpd mpd = JSON.parseObject(FileUtils.readFileToString(mpdFile, "utf-8"), Mpd.class);
        // The back-references are not serialized, so they are rebuilt here after loading.
        mpd.period.mpd = mpd;
        mpd.period.adaptationSetList.forEach(adaptationSet -> {
            adaptationSet.period = mpd.period;
            if (adaptationSet.representationList != null) {
                adaptationSet.representationList.forEach(representation -> representation.adaptationSet = adaptationSet);
            }
        });
        return mpd;
    }

    /**
     * 写MPD数据到文件.
     */
    public static void writeMpd2File(String taskDirectory, Mpd mpd) throws IOException {
        File mpdFile = new File(taskDirectory + SpeedFormatter.md5(mpd.mpdUrl) + ".json");
        FileUtils.writeStringToFile(mpdFile, JSON.toJSONString(mpd), "utf-8");
    }

    /**
     * 获取某个Representation的所有片段.
     */
    @JSONField(serialize = false)
    public List<MediaInfo> getMediaList(String representationId, String contentType) {
        // An empty id, or an id not found for that content type, gives an empty list rather than
        // null.
        if (StringUtils.isEmpty(representationId)) {
            return new LinkedList<>();
        }

        Representation representation = getRepresentation(representationId, contentType);
        if (representation == null) {
            return new LinkedList<>();
        }

        List<MediaInfo> mediaList = new LinkedList<>();

        // Within each form the initialization entry comes before the media entries.
        // Representation.parse fills only one of segmentBase, segmentList and segmentTemplate, so
        // for a parsed manifest only one branch contributes. For a SegmentBase, the single entry
        // is the whole resolved URL.
        if (representation.segmentBase != null) {
            mediaList.add(MediaInfo.parseMedia(representation.segmentBase.media, contentType));
        }

        if (representation.segmentList != null) {
            if (representation.segmentList.initialization != null) {
                mediaList.add(MediaInfo.parseInitialization(representation.segmentList.initialization.sourceURL, contentType));
            }
            for (SegmentURL segment : representation.segmentList.segmentURLList) {
                mediaList.add(MediaInfo.parseMedia(segment.media, contentType));
            }
        }

        if (representation.segmentTemplate != null) {
            if (StringUtils.isNotEmpty(representation.segmentTemplate.initialization)) {
                mediaList.add(MediaInfo.parseInitialization(representation.segmentTemplate.initialization, contentType));
            }
            for (String mediaUrl : representation.segmentTemplate.segmentUrlList) {
                mediaList.add(MediaInfo.parseMedia(mediaUrl, contentType));
            }
        }

        return mediaList;
    }

    /**
     * 最小更新间隔.
     */
    @JSONField(serialize = false)
    public int getMinimumUpdatePeriodSecond() {
        // Without minimumUpdatePeriod a 3-second interval is assumed; otherwise the duration
        // string is passed to FfmpegMerger.parseDuration.
        if (StringUtils.isEmpty(minimumUpdatePeriod)) {
            return 3;
        }

        return FfmpegMerger.parseDuration(minimumUpdatePeriod);
    }

    @JSONField(serialize = false)
    public Representation getRepresentation(String representationId, String contentType) {
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            for (Representation representation : adaptationSet.representationList) {
                // Matching on contentType as well keeps apart a video and an audio representation
                // that share an id. The back-reference is set again before returning.
                if (representation.id.equals(representationId) && adaptationSet.contentType.equals(contentType)) {
                    representation.adaptationSet = adaptationSet;
                    return representation;
                }
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public boolean isEncrypted() {
        // The manifest counts as encrypted as soon as any kept adaptation set lists a
        // ContentProtection, whatever its scheme.
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            if (!adaptationSet.contentProtectionList.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @JSONField(serialize = false)
    public boolean isLive() {
        // Only type "dynamic" counts as live, so a missing type is treated as not live.
        return Type_Dynamic.equals(type);
    }
}
