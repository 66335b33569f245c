package app.downloader;

import com.jalriro.download.m3u8.ExtXKey;

import java.io.File;

/**
 * What premium decides for downloads: how an encrypted HLS segment is decrypted (or refused) and
 * the download settings. AppBootstrap.setupDownloader hands one to AppConfig.
 */
public interface DownloadStrategy {

    void decrypt(File input, File output, ExtXKey ext) throws Exception;

    DownloadConfig downloadConfig();
}
