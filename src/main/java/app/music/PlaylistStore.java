/*
 * Keeps the music catalogue as one JSON object in playlist.json inside a ".music" directory, keyed
 * by each track's originalId, and starts playback from lists of tracks. Every mutating method
 * loads the whole file, edits the object, writes it back and then runs the registered listeners.
 * All methods are static and synchronized on the class, so these read-modify-write cycles do not
 * interleave within the process. A track whose group is empty counts as part of "Cache" for both
 * listing and clearing.
 */
package app.music;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.component.MusicService;
import com.jalriro.player.dto.MusicPlayListItem;
import com.jalriro.tube.music.engine.YtMusicDto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class PlaylistStore {
    /**
     * Resolved once by ensurePlaylistFile from the first Context passed in, then reused.
     */
    private static File playlistFile;

    /**
     * One listener per key; adding under an existing key replaces the earlier one.
     */
    private static Map<String, Runnable> listeners = new HashMap<>();

    public synchronized static void addTrack(Context c, YtMusicDto dto, String group) {
        // Sets the group on the caller's own object before storing it; an entry with the same
        // originalId is overwritten.
        dto.group = group;

        JSONObject json = loadPlaylist(c);
        json.put(dto.originalId, dto);

        savePlaylist(c, json);

        notifyListeners();
    }

    public synchronized static void addListener(String key, Runnable r) {
        listeners.put(key, r);
    }

    /**
     * Removes the listener only while it is still the one under the key.
     */
    public synchronized static void removeListener(String key, Runnable r) {
        listeners.remove(key, r);
    }

    public synchronized static void clearCache(Context c) {
        JSONObject json = loadPlaylist(c);

        // The keys are copied first, because removing entries while iterating json.keySet()
        // directly would change the set under the loop.
        Set<String> keys = new HashSet<>();
        keys.addAll(json.keySet());

        for (String key : keys) {
            YtMusicDto dto = json.getJSONObject(key)
                    .toJavaObject(YtMusicDto.class);
            // Example: for groups "", "Cache" and "Favorites", the first two entries are removed
            // along with their files and the third is kept.
            if (!StringUtils.isEmpty(dto.group) && !"Cache".equals(dto.group)) {
                continue;
            }
            json.remove(key);
            FileUtils2.deleteFile(new File(dto.filePath));
        }

        savePlaylist(c, json);

        notifyListeners();
    }

    /**
     * A missing id is a no-op. The file is deleted only after the JSON has been saved without the
     * entry; a failed save keeps both.
     */
    public synchronized static void removeTrack(Context c, String id) {
        JSONObject json = loadPlaylist(c);
        JSONObject jo = json.getJSONObject(id);
        if (null == jo) {
            return;
        }
        YtMusicDto dto = jo.toJavaObject(YtMusicDto.class);
        json.remove(id);

        if (!savePlaylist(c, json)) {
            return;
        }

        FileUtils2.deleteFile(new File(dto.filePath));

        notifyListeners();
    }

    public synchronized static void markFavorite(Context c, String id) {
        JSONObject json = loadPlaylist(c);
        JSONObject jo = json.getJSONObject(id);
        if (null == jo) {
            return;
        }
        YtMusicDto dto = jo.toJavaObject(YtMusicDto.class);
        // Any earlier group, including "Cache", is replaced, so the track survives clearCache.
        dto.group = "Favorites";
        json.put(id, dto);

        savePlaylist(c, json);

        notifyListeners();
    }

    /**
     * A missing, empty or unreadable file yields an empty object, so callers never see an IO
     * error.
     */
    private synchronized static JSONObject loadPlaylist(Context c) {
        ensurePlaylistFile(c);
        if (!playlistFile.exists()) {
            return new JSONObject();
        }
        JSONObject json;
        try {
            json = JSON.parseObject(FileUtils.readFileToString(playlistFile, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }

        // An empty file parses to null.
        return json == null ? new JSONObject() : json;
    }

    /**
     * Returns null when the id is not stored.
     */
    public synchronized static YtMusicDto getTrackById(Context c, String id) {
        JSONObject json = loadPlaylist(c);
        JSONObject jo = json.getJSONObject(id);
        if (null == jo) {
            return null;
        }
        return jo.toJavaObject(YtMusicDto.class);
    }

    public synchronized static YtMusicDto findByFilePath(Context c, String path) {
        JSONObject json = loadPlaylist(c);

        // A linear scan in which the first entry in key order whose filePath equals the path wins;
        // StringUtils.equals lets a null path match an entry with a null filePath.
        for (String key : json.keySet()) {
            YtMusicDto dto = json.getJSONObject(key)
                    .toJavaObject(YtMusicDto.class);
            if (StringUtils.equals(path, dto.filePath)) {
                return dto;
            }
        }

        return null;
    }

    public synchronized static List<YtMusicDto> getTracksByGroup(Context c, String group) {
        JSONObject json = loadPlaylist(c);

        List<YtMusicDto> list = new LinkedList<>();

        for (String key : json.keySet()) {
            YtMusicDto dto = json.getJSONObject(key)
                    .toJavaObject(YtMusicDto.class);
            // Asking for "Cache" also returns ungrouped tracks, while any other group must match
            // exactly. Example: tracks in null, "Cache" and "Favorites" give two results for
            // "Cache" and one for "Favorites".
            if ("Cache".equals(group)) {
                if (StringUtils.isEmpty(dto.group)
                        || StringUtils.equals(dto.group, group)) {
                    list.add(dto);
                }
            } else {
                if (StringUtils.equals(dto.group, group)) {
                    list.add(dto);
                }
            }
        }

        // Sorted by title in String natural order, which is case-sensitive, so "Zed" comes before
        // "abc".
        list.sort((dto1, dto2) -> dto1.title.compareTo(dto2.title));
        return list;
    }

    private synchronized static void ensurePlaylistFile(Context c) {
        // getFileStreamPath resolves the name inside the app's private files directory; the
        // directory is created on demand.
        File parent = c.getFileStreamPath(".music");
        if (!parent.exists()) {
            parent.mkdirs();
        }

        if (null == playlistFile) {
            playlistFile = new File(parent.getAbsolutePath() + "/playlist.json");
        }
    }

    /**
     * Runs listeners on the calling thread while the class lock is held. A listener may call back
     * into this class because the lock is reentrant, but a slow listener blocks every other store
     * call.
     */
    public synchronized static void notifyListeners() {
        for (Runnable r : listeners.values()) {
            r.run();
        }
    }

    public synchronized static void playList(Context c, List<YtMusicDto> list, int startPos) {
        List<MusicPlayListItem> items = new LinkedList<>();
        for (YtMusicDto dto : list) {
            items.add(dto.toPlayListItem());
        }

        // startPos indexes into the converted list, which keeps the order of the input.
        MusicService.startPlayList(c, items, startPos);
    }

    public synchronized static void playFromView(JListView view, int startPos) {
        List<JListView.ListItem> list = view.getAdapter().getItems();

        List<MusicPlayListItem> items = new LinkedList<>();
        for (JListView.ListItem dto : list) {
            // Each row's data JSON is converted to YtMusicDto, so every row must hold a track
            // object.
            items.add(dto.data.toJavaObject(YtMusicDto.class).toPlayListItem());
        }

        MusicService.startPlayList(view.getContext(), items, startPos);
    }

    /**
     * Write failures are logged and return false, and the in-memory change is lost.
     */
    private synchronized static boolean savePlaylist(Context c, JSONObject json) {
        ensurePlaylistFile(c);
        try {
            FileUtils.writeStringToFile(playlistFile, json.toJSONString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
