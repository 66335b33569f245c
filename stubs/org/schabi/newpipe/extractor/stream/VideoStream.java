// Stand-in for the NewPipe extractor: one video stream, filled by StreamInfo from the JSON answer.
package org.schabi.newpipe.extractor.stream;

public class VideoStream {
    private String url;
    private String quality;
    private int height;
    private int fps;
    private int bitrate;

    public String getContent() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }
}
