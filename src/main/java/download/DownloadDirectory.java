package download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import app.base.BaseActivity;

/**
 * The folder that downloads are saved to: a document tree the user picked, kept as a setting.
 */
public final class DownloadDirectory {
    private static final String KEY = "DownloadDirectory";

    /** The picked folder, or null while none is picked. */
    public static DocumentFile getDirectory(Context context) {
        String uri = KeyValueUtil.getString(KEY, null);
        return uri == null ? null : DocumentFile.fromTreeUri(context, Uri.parse(uri));
    }

    public static String displayName(DocumentFile directory) {
        return directory == null ? "" : directory.getName();
    }

    /** Lets the user pick a folder; with remember it becomes the download folder (access kept across restarts). */
    public static void pickDirectory(BaseActivity activity, boolean remember, Consumer<DocumentFile> onPicked) {
        DocumentPickerUtil.pickFolderTree(activity, uri -> {
            if (remember) {
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                KeyValueUtil.put(KEY, uri.toString());
            }
            onPicked.accept(DocumentFile.fromTreeUri(activity, uri));
        });
    }
}
