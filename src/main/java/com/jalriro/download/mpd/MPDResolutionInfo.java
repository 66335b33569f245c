/*
 * Pairs a video and an audio Representation id, as Mpd.getMediaList expects.
 */
package com.jalriro.download.mpd;

import java.io.Serializable;

public class MPDResolutionInfo implements Serializable {

    public String videoRepresentationId;

    public String audioRepresentationId;
}
