/*
 * Serializable play-list entry for a video: its URI, title, duration text and request headers.
 */
package com.jalriro.player.dto;

import java.io.Serializable;
import java.util.Map;

public class VideoPlayListItem implements Serializable {
    public String videoUri;
    public String title;
    public String duration;
    public Map<String, String> headers;
}
