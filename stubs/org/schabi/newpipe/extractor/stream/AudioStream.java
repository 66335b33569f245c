// Stand-in for the NewPipe extractor: one audio stream, filled by StreamInfo from the JSON answer.
package org.schabi.newpipe.extractor.stream;

public class AudioStream {
    private String url;
    private String codec;
    private int bitrate;

    public String getContent() {
        return url;
    }

    public String getCodec() {
        return codec;
    }

    public int getBitrate() {
        return bitrate;
    }
}
