/*
 * serveFile turns a content URI into a web address. It reads the file's size and display name,
 * starts this service with them and the derived MIME type as extras, and returns a URL built from
 * the device IP, port 58080 and the encoded name. onStartCommand rebuilds the request info from
 * those extras and replaces any running VideoHttpServer with a new one for that file, so only the
 * latest file is served. onDestroy stops the server.
 */
package app.stream;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import app.webserver.VideoHttpServer;
import app.webserver.VideoRequestInfo;

import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.UriUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// Service实现Web服务器,可以将文件视频转成URL下载链接
public class MediaServerService extends Service {

    private static final String tag = "h";

    private VideoHttpServer server;

    public static String serveFile(Context context, Uri videoUri) {
        Intent intent = new Intent(context, MediaServerService.class);
        intent.putExtra("videoUri", videoUri.toString());

        final String fileInfo[] = UriUtils.queryColumns(context, videoUri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
        // A failed query returns null without starting the service, and callers such as getUrl
        // pass that null on.
        if (fileInfo == null || fileInfo.length != 2) {
            Toast.makeText(context, "fail to read file info", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Stored as a long so that getLongExtra reads it back; the default of 0 applies only if
        // the extra is absent.
        intent.putExtra("fileLength", Long.valueOf(fileInfo[0]));
        intent.putExtra("fileName", fileInfo[1]);
        intent.putExtra("mimeType", FileUtils2.getMimeType(fileInfo[1]));

        // The URL is returned as soon as the start is requested, before the server is listening.
        context.startService(intent);

        // 构造视频链接地址
        return buildServerUrl(context, fileInfo[1]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "Web服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "web服务死亡");
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VideoRequestInfo info = new VideoRequestInfo();
        info.uri = Uri.parse(intent.getStringExtra("videoUri"));
        info.fileName = intent.getStringExtra("fileName");
        info.fileLength = intent.getLongExtra("fileLength", 0);
        info.mimeType = intent.getStringExtra("mimeType");

        // The old server is stopped first because the new one binds the same port, 58080.
        if (server != null) {
            server.stop();
            server = null;
        }
        try {
            server = new VideoHttpServer(getApplicationContext(), 58080, info);
            server.start(5000, false);
        } catch (Exception e) {
            e.printStackTrace();
            // If the server cannot be created or started, the service stops itself.
            stopSelf();
        }

        Log.d(tag, "添加视频: " + buildServerUrl(this, info.fileName));
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY;
    }

    private static String buildServerUrl(Context context, String fileName) {
        try {
            // The name is form-encoded, so "my clip.mp4" becomes "my+clip.mp4". UTF-8 is always
            // supported, so the catch only satisfies the checked exception.
            return "http://" + AndroidVersion.getIpAddress(context) + ":58080/" + URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e ) {
            throw new RuntimeException(e);
        }
    }
}
