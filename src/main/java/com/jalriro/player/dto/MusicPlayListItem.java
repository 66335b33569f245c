/*
 * Serializable record of one music play-list entry, holding its media and artwork URIs and display
 * text as strings.
 */
package com.jalriro.player.dto;

import java.io.Serializable;

public class MusicPlayListItem implements Serializable {
    public String imageUri;
    public String musicUri;
    public String artist;
    public String album;
    public String title;
    public String displayName;
}
