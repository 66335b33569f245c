/*
 * Groups a video URL, its bandwidth and codecs with one audio ExtXMedia and a list of subtitle
 * ExtXMedia entries.
 */
package com.jalriro.download.m3u8;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class M3U8ResolutionInfo implements Serializable {

    public List<ExtXMedia> subtitleList = new LinkedList<>();

    public String videoUrl;

    public String videoBANDWIDTH;

    public String videoCODECS;

    public ExtXMedia audio;
}
