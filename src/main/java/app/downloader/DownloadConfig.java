package app.downloader;

/**
 * Download settings, filled by the DownloadStrategy in force.
 */
public class DownloadConfig {
    public boolean proVersion;
    public int threadNumber;
    public boolean liveAutoEnd;
    /** How long a live stream may keep failing before it counts as ended. */
    public long liveTimeoutMillis;
    public int torrentDownloadKbLimit;
    public int torrentUploadKbLimit;
}
