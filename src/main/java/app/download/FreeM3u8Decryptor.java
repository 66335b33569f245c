/*
 * Download strategy for the free tier: it cannot decrypt segments, and its config pins the thread
 * count to 2. Its live and torrent settings read the same KeyValueUtil keys and defaults as
 * AesM3u8Decryptor.
 */
package app.download;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.m3u8.ExtXKey;

import app.downloader.DownloadConfig;
import app.downloader.DownloadStrategy;

import java.io.File;
import java.util.function.Function;

public final class FreeM3u8Decryptor implements DownloadStrategy {

    private Function<String, Boolean> fileFilter;
    private Function<String, Boolean> urlFilter;

    public FreeM3u8Decryptor(Function<String, Boolean> fileFilter, Function<String, Boolean> urlFilter) {
        this.fileFilter = fileFilter;
        this.urlFilter = urlFilter;
    }

    @Override
    public void decrypt(File input, File output, ExtXKey ext) {
        // Every call throws UnsupportedOperationException, so an encrypted segment cannot be
        // decrypted with this strategy.
        throw new UnsupportedOperationException("only pro version available");
    }

    @Override
    public DownloadConfig downloadConfig() {
        DownloadConfig c = new DownloadConfig();
        c.proVersion = false;
        // Fixed rather than read from M3U8_Thread_Number, so a stored value has no effect here.
        c.threadNumber = 2;
        c.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        c.liveTimeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 60 * 1000L);
        c.torrentDownloadKbLimit = KeyValueUtil.getInt("Torrent_DownloadKb_Limit", 10 * 1024);
        c.torrentUploadKbLimit = KeyValueUtil.getInt("Torrent_UploadKb_Limit", 10);
        return c;
    }
}
