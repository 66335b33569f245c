package com.jalriro.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class UriUtils {

    /**
     * A uri string as a Uri; a plain absolute path becomes a file uri.
     */
    public static Uri toUri(String uri) {
        if (uri.startsWith("/")) {
            return Uri.fromFile(new File(uri));
        }
        return Uri.parse(uri);
    }

    /**
     * Values of these columns in the uri's first row, in the order asked; null when the uri
     * cannot be queried or has no row.
     */
    public static String[] queryColumns(Context context, Uri uri, String[] columns) {
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = cursor.getColumnIndex(columns[i]);
                values[i] = index >= 0 ? cursor.getString(index) : null;
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
