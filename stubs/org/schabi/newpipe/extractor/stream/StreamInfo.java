// Stand-in for the NewPipe extractor: GETs the page URL through the app's Downloader and reads a JSON answer.
package org.schabi.newpipe.extractor.stream;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * The page URL must answer (HTTP 2xx) a JSON object; keys left out read as null / 0 / empty list:
 * <pre>
 * {"title": "...", "uploader": "...",
 *  "videoOnlyStreams": [{"url": "...", "quality": "720p", "height": 720, "fps": 30, "bitrate": 2500000}],
 *  "audioStreams": [{"url": "...", "codec": "mp4a.40.2", "bitrate": 128000}]}
 * </pre>
 * Anything else (error status, not a JSON object, failed request) throws ExtractionException.
 */
public class StreamInfo {
    private String title;
    private String uploader;
    private List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private List<AudioStream> audioStreams = new ArrayList<>();

    public static StreamInfo getInfo(ServiceList service, String url) throws IOException, ExtractionException {
        Response response;
        try {
            response = NewPipe.getDownloader().execute(new Request("GET", url, Collections.emptyMap(), null));
        } catch (RuntimeException e) {
            throw new ExtractionException("request failed: " + url, e);
        }
        if (response.responseCode() / 100 != 2) {
            throw new ExtractionException("HTTP " + response.responseCode() + ": " + url);
        }
        StreamInfo info;
        try {
            info = JSON.parseObject(response.responseBody(), StreamInfo.class, JSONReader.Feature.FieldBased);
        } catch (JSONException e) {
            throw new ExtractionException("not a stream JSON object: " + url, e);
        }
        if (info == null) {
            throw new ExtractionException("empty answer: " + url);
        }
        return info;
    }

    public String getName() {
        return title;
    }

    public String getUploaderName() {
        return uploader;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
