/*
 * Serves a directory on disk through the documents-provider interface, with ids that are relative
 * paths such as "root/a.mp4" resolved against the static base. Queries build rows from the files
 * as they are now, and create, delete and open act on the files directly, so tests can check
 * results through plain File objects.
 */
package com.jalriro.download;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** The folder the user picked (a document tree) for the tests: a temp directory; document id = path below it. */
public class TreeProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.jalriro.tube.test.tree";
    /**
     * Static because Robolectric builds the provider itself, and it must be set before any call.
     */
    static File base;
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // No roots are listed, so the tree can be reached only through its tree URI.
        return new MatrixCursor(new String[0]);
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        // A null projection returns all five columns.
        return add(new MatrixCursor(projection != null ? projection : COLUMNS), id);
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (String name : new File(base, parent).list()) {
            add(cursor, parent + "/" + name);
        }
        return cursor;
    }

    /**
     * MatrixCursor's row builder skips any named column that is not in the cursor's projection, so
     * one builder call fits every projection.
     */
    private static MatrixCursor add(MatrixCursor cursor, String id) {
        File f = new File(base, id);
        // only the asked columns, as DocumentFile reads column 0
        cursor.newRow().add(COLUMNS[0], id).add(COLUMNS[1], f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream").add(COLUMNS[2], f.getName())
                .add(COLUMNS[3], f.length()).add(COLUMNS[4], Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
        return cursor;
    }

    @Override
    public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        File f = new File(base, parent + "/" + name);
        try {
            // A false return means the name is already taken; that case and any IOException both
            // surface as FileNotFoundException, the only checked exception the method may throw.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) {
                throw new FileNotFoundException("exists: " + f);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return parent + "/" + name;
    }

    @Override
    public void deleteDocument(String id) {
        FileUtils.deleteQuietly(new File(base, id));
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        // The added "/" keeps "root2/x" from counting as a child of "root".
        return id.startsWith(parent + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(base, id), ParcelFileDescriptor.parseMode(mode));
    }
}
