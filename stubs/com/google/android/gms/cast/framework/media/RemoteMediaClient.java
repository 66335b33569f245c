// Stand-in for play-services-cast-framework's RemoteMediaClient: no cast device is rebuilt; load records its request.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;
    private boolean autoplay;
    private long playPosition;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.playPosition = playPosition;
    }

    /** The media last passed to load, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }
}
