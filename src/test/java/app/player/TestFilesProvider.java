/*
 * A content provider for tests that serves files of the app's cache dir under the test.files
 * authority, in the way a document provider would. uri both builds the content URI for a name and
 * registers a supplier of input streams for it with the shadow content resolver, so opening the
 * URI reads the cache file. query answers every requested column with the file name, except the
 * size column, which gets the file's length. The write methods change nothing and return null or
 * 0.
 */
package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;

/**
 * Files of the cache dir as content://test.files/NAME, with display name and size, as a document
 * provider gives them; their streams are registered with the resolver (a descriptor cannot be
 * closed under Robolectric on this JDK).
 */
public class TestFilesProvider extends ContentProvider {

    /**
     * Call it once for each URI a test hands out; every read opens a new FileInputStream, and a
     * file that is missing only fails when the stream is opened, wrapped in a RuntimeException.
     */
    public static Uri uri(String name) {
        Uri uri = Uri.parse("content://test.files/" + name);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    private File file(Uri uri) {
        // Only the last path segment is used, so files in subfolders of the cache dir cannot be
        // reached.
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The projection must not be null; the cursor always gets exactly one row.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // For a projection of display name and size on a.srt, the row is {"a.srt", its
            // length}; File.length gives 0 for a file that does not exist.
            row[i] = OpenableColumns.SIZE.equals(projection[i]) ? (Object) file(uri).length() : uri.getLastPathSegment();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
