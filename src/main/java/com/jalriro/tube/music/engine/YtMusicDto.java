/*
 * Carries one downloaded track's source, file and tag fields, and turns them into a playlist entry
 * for the player.
 */
package com.jalriro.tube.music.engine;

import com.jalriro.player.dto.MusicPlayListItem;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class YtMusicDto implements Serializable {
    public String originalId;
    public String originalUrl;
    public String filePath;
    public long fileSize;
    public String title;
    public String artist;
    public String group;

    /**
     * Title feeds both title and displayName, a null or empty artist becomes an empty string, and
     * the file path is used as the music URI.
     */
    public MusicPlayListItem toPlayListItem() {
        MusicPlayListItem music = new MusicPlayListItem();
        music.title = music.displayName = this.title;
        music.artist = "";
        if (StringUtils.isNotEmpty(this.artist)) {
            music.artist = this.artist;
        }
        music.musicUri = this.filePath;
        return music;
    }
}
