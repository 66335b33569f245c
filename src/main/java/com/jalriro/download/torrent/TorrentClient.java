/*
 * Wraps a single static libtorrent4j SessionManager. init must succeed before download, pause or
 * resume, because those methods use session without a null check. If the native library fails to
 * load, init stores the LinkageError in unavailable, and parseTorrent then refuses to work. When a
 * torrent is added, the alert listener attaches trackers, reannounces and resumes it. findStatus,
 * pause and resume find torrents by the hex info-hash that download returns. destroy clears
 * session so that init can run again. The torrent.local property switches off DHT, LSD, UPnP,
 * NAT-PMP and trackers.
 */
package com.jalriro.download.torrent;

import android.content.Context;
import android.util.Log;

import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.UriUtils;

import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.AnnounceEntry;
import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionHandle;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.alerts.AddTorrentAlert;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.TorrentAlert;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.torrent_flags_t;

public class TorrentClient {

    /**
     * Shared by every log call here, and read by the alert listener through getLogTag.
     */
    private static final String logTag = "b";

    static String getLogTag() {
        return logTag;
    }

    /**
     * Builds a new set on each call, so tracker.txt is read again for every added torrent.
     */
    static Set getDefaultTrackers(Context context) {
        return buildTrackerSet(context);
    }

    /**
     * 下载器
     */
    private static SessionManager session;

    /**
     * With the system property torrent.local=true (set for the tests) all torrent traffic stays on
     * this machine: no DHT, LSD, UPnP, NAT-PMP or default trackers, listening on loopback only.
     */
    private static final boolean LOCAL = Boolean.getBoolean("torrent.local");

    /** Why the native library could not be loaded (libtorrent4j-linux is built for x86_64 only). */
    private static Throwable unavailable;

    /**
     * 释放资源
     */
    public static void destroy() {
        Log.d(logTag, "种子下载器开始销毁");
        if (session == null) {
            Log.d(logTag, "种子下载器未初始化，无需销毁");
            return;
        }

        // Clearing the field lets a later init build a new session, since init returns early while
        // session is set.
        session.stop();
        session = null;
        Log.d(logTag, "种子下载器销毁完成");
    }

    /**
     * 开始下载
     */
    public static String download(TorrentInfo info, File saveDir, Priority[] priorities) {
        // Creates the target directory before it is handed to the session.
        if (!saveDir.exists())
            saveDir.mkdirs();
        // The torrent is auto-managed and downloaded sequentially, so pieces are requested in
        // order.
        torrent_flags_t f = TorrentFlags.AUTO_MANAGED;
        f = f.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD);
        session.download(info, saveDir, null, priorities, null, f);
        // This hex string is the key that findStatus, pause and resume take later.
        return info.infoHash().toHex();
    }

    /**
     * 提取种子文件的信息
     *
     * @param torrentPath 种子Uri或者文件路径
     */
    public static TorrentInfo parseTorrent(Context context, String torrentPath) {
        // Reports the load failure that init recorded. If init never ran, this is null and parsing
        // goes ahead.
        if (unavailable != null) {
            throw new IllegalStateException("torrent engine not available on this machine: " + unavailable.getMessage());
        }
        try {
            if (torrentPath.startsWith("content://")) {
                return TorrentInfo.bdecode(FileUtils2.readUriBytes(context, UriUtils.toUri(torrentPath)));
            } else {
                return TorrentInfo.bdecode(FileUtils.readFileToByteArray(new File(torrentPath)));
            }
        } catch (IOException exc) {
            // Rethrows the IOException wrapped in an unchecked RuntimeException.
            throw new RuntimeException(exc);
        }
    }

    /**
     * 查询任务状态
     */
    public static TorrentStatus findStatus(String infoHash) {
        // no hash yet: the torrent is still being added
        if (session == null || session.swig() == null || StringUtils.isEmpty(infoHash))
            return null;
        // findTorrent is reached through a SessionHandle built on the session's native handle.
        SessionHandle sessionHandle = new SessionHandle(session.swig());
        TorrentHandle torrentHandle = sessionHandle.findTorrent(Sha1Hash.parseHex(infoHash));
        // A hash not present in the session gives null, the same as the no-session case above.
        if (torrentHandle == null)
            return null;
        return torrentHandle.status();
    }

    // 默认Tracker服务器，另从tracker.txt读取
    private static Set<String> buildTrackerSet(Context context) {
        // The built-in trackers are merged with the lines of the tracker.txt asset. trim also
        // strips the \r of CRLF lines, blank lines are skipped, and duplicates collapse in the
        // set.
        Set set = new HashSet<>();
        set.add("udp://tracker.opentrackr.org:1337/announce");
        set.add("udp://tracker.openbittorrent.com:80/announce");
        set.add("udp://exodus.desync.com:6969/announce");
        set.add("udp://www.torrent.eu.org:451/announce");
        set.add("udp://open.stealth.si:80/announce");
        set.add("udp://tracker.torrent.eu.org:451/announce");
        set.add("http://nyaa.tracker.wf:7777/announce");
        set.add("udp://tracker.uw0.xyz:6969/announce");
        set.add("udp://9.rarbg.com:2810/announce");
        set.add("udp://6ahoj2pt6v6v6v6v6v6v6v6v6v6v6v6v.xyz:6959/announce");
        set.add("http://tracker.gbitt.info:80/announce");
        set.add("http://tracker.files.fm:6969/announce");

        String trackers;
        try {
            trackers = FileUtils2.readAssetAsString(context, "tracker.txt");
            for (String line : trackers.split("\n")) {
                line = line.trim();
                if (StringUtils.isEmpty(line))
                    continue;
                set.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return set;
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        // Repeat calls do nothing while a session exists.
        if (session != null)
            return;

        SettingsPack pack;
        try {
            pack = new SettingsPack(); // the first call that needs the native library
        } catch (LinkageError e) {
            Log.e(logTag, "种子下载器不可用", e);
            // Stored so that parseTorrent can report it. session stays null, so findStatus returns
            // null and applySettings does nothing.
            unavailable = e;
            return;
        }
        if (LOCAL) {
            pack.setEnableDht(false);
            pack.setEnableLsd(false);
            pack.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
            pack.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
            // Port 0 lets the system pick any free port on loopback.
            pack.listenInterfaces("127.0.0.1:0");
        }
        session = new SessionManager();
        session.addListener(new AlertListener() {

            @Override
            public int[] types() {
                // In libtorrent4j, null means no type filter, so every alert reaches alert() and
                // is logged below.
                return null;
            }

            @Override
            public void alert(Alert<?> alert) {
                // Runs for each newly added torrent, including those added by download.
                if (alert instanceof AddTorrentAlert) {
                    AddTorrentAlert att = (AddTorrentAlert) alert;
                    TorrentHandle handle = att.handle();
                    // 设置Tracker服务器
                    (LOCAL ? new HashSet<>() : getDefaultTrackers(context)).forEach((tracker) -> {
                        handle.addTracker(new AnnounceEntry((String) tracker));
                    });
                    // Makes the session contact the newly attached trackers right away.
                    handle.forceReannounce();
                    // 自动管理
                    handle.setFlags(TorrentFlags.AUTO_MANAGED);
                    // 关注元数据更新
                    handle.setFlags(TorrentFlags.UPDATE_SUBSCRIBE);
                    // 开启任务
                    handle.resume();
                }

                // Stays empty for alerts that are not tied to a torrent.
                String hash = "";
                if (alert instanceof TorrentAlert)
                    hash = ((TorrentAlert) alert).handle().infoHash().toHex();
                Log.d(getLogTag(), "接收告警：" + alert.message() + ", hash=" + hash);
            }

        });
        session.start(new SessionParams(pack));
        // Must come after session is assigned, because applySettings returns early while session
        // is null.
        applySettings();
        Log.d(logTag, "种子下载器初始化完成");
    }

    /**
     * 暂定任务
     */
    public static void pause(String infoHash) {
        Log.d(logTag, "开始暂定任务：" + infoHash);
        // session is used without a null check, so init must have succeeded first.
        SessionHandle sessionHandle = new SessionHandle(session.swig());

        TorrentHandle torrentHandle = sessionHandle.findTorrent(Sha1Hash.parseHex(infoHash));
        // An unknown hash returns silently here, whereas resume throws.
        if (torrentHandle == null)
            return;

        torrentHandle.pause();
        Log.d(logTag, "暂定任务：" + infoHash);
    }

    /**
     * 恢复任务
     */
    public static void resume(String infoHash) {
        // resume fails loudly on an empty hash and on an unknown torrent.
        if (StringUtils.isEmpty(infoHash))
            throw new RuntimeException("hash is null");

        Log.d(logTag, "开始恢复任务：" + infoHash);
        SessionHandle sessionHandle = new SessionHandle(session.swig());
        TorrentHandle torrentHandle = sessionHandle.findTorrent(Sha1Hash.parseHex(infoHash));

        if (torrentHandle == null)
            throw new RuntimeException("task not found: " + torrentHandle);

        torrentHandle.resume();
        Log.d(logTag, "恢复任务：" + infoHash);
    }

    /**
     * 应用限速
     */
    public static void applySettings() {
        if (session == null)
            return;
        // Limits come from the config in KB. A value of 0 or less falls back to 10*1024*1024 KB
        // for download and 50*1024 KB for upload. The 1024L multiply runs in long arithmetic: the
        // download default becomes 10,737,418,240 bytes and is clamped to 2,147,483,647, while the
        // upload default becomes 52,428,800.
        int downloadLimit = AppConfig.getInstance().getConfig().torrentDownloadKbLimit > 0 ? AppConfig.getInstance().getConfig().torrentDownloadKbLimit : 10 * 1024 * 1024;
        int uploadLimit = AppConfig.getInstance().getConfig().torrentUploadKbLimit > 0 ? AppConfig.getInstance().getConfig().torrentUploadKbLimit : 50 * 1024;
        SettingsPack settings = new SettingsPack();
        // 下载速度
        settings.downloadRateLimit((int) Math.min(Integer.MAX_VALUE, downloadLimit * 1024L));
        // 上传速度
        settings.uploadRateLimit((int) Math.min(Integer.MAX_VALUE, uploadLimit * 1024L));
        // 关闭匿名模式
        settings.anonymousMode(false);
        // 开启分布式
        settings.setEnableDht(!LOCAL);
        // set out_enc_policy
        settings.setInteger(settings_pack.int_types.out_enc_policy.swigValue(),
                0);
        // set in_enc_policy
        settings.setInteger(settings_pack.int_types.in_enc_policy.swigValue(),
                0);
        // set allowed_enc_level
        settings.setInteger(settings_pack.int_types.allowed_enc_level.swigValue(),
                2);
        session.applySettings(settings);
    }

}
