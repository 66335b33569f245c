package app.webserver;

import android.net.Uri;

/**
 * The one file a VideoHttpServer serves: its content Uri, and the name, length and type it is
 * served under.
 */
public class VideoRequestInfo {
    public Uri uri;
    public String fileName;
    public long fileLength;
    public String mimeType;
}
