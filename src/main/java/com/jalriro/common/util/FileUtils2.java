package com.jalriro.common.util;

import android.content.Context;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File helpers for local files, app assets and content uris.
 */
public class FileUtils2 {

    /**
     * Deletes one file; a missing file is no error.
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Bytes in a file, or in all files under a directory.
     */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Bytes in a document, or in all documents under a document directory.
     */
    public static long sizeOfDocument(DocumentFile file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        for (DocumentFile child : file.listFiles()) {
            size += sizeOfDocument(child);
        }
        return size;
    }

    /**
     * Mime type from the extension of a file name, path or URL (query and fragment ignored);
     * application/octet-stream when unknown.
     */
    public static String getMimeType(String fileName) {
        String mimeType = null;
        if (fileName != null) {
            String name = fileName.replaceAll("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            }
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Display name of a content uri, else the last segment of its path.
     */
    public static String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String[] columns = UriUtils.queryColumns(context, uri, new String[]{OpenableColumns.DISPLAY_NAME});
            if (columns != null && StringUtils.isNotEmpty(columns[0])) {
                return columns[0];
            }
        }
        return StringUtils.defaultString(uri.getLastPathSegment());
    }

    public static String readAssetAsString(Context context, String name) {
        try (InputStream input = context.getAssets().open(name)) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] readUriBytes(Context context, Uri uri) throws IOException {
        try (InputStream input = openUri(context, uri)) {
            return IOUtils.toByteArray(input);
        }
    }

    /**
     * The uri's content as UTF-8 text.
     */
    public static String readUriAsText(Context context, Uri uri) throws IOException {
        return readUriWithCharset(context, uri, StandardCharsets.UTF_8.name());
    }

    public static String readUriWithCharset(Context context, Uri uri, String charset) throws IOException {
        return new String(readUriBytes(context, uri), Charset.forName(charset));
    }

    /**
     * Best guess of the text encoding of the uri's content; UTF-8 when nothing matches.
     */
    public static String detectCharset(Context context, Uri uri) throws IOException {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(readUriBytes(context, uri));
        CharsetMatch match = detector.detect();
        return match != null ? match.getName() : StandardCharsets.UTF_8.name();
    }

    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        try (InputStream input = openUri(context, uri);
             OutputStream output = new FileOutputStream(file)) {
            IOUtils.copyLarge(input, output);
        }
    }

    /**
     * Copies the file into the uri; progress, when given, gets the bytes of each write.
     */
    public static void copyFileToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        try (InputStream input = new FileInputStream(file);
             OutputStream output = context.getContentResolver().openOutputStream(uri)) {
            if (output == null) {
                throw new FileNotFoundException("cannot write " + uri);
            }
            copy(input, output, progress);
        }
    }

    /**
     * Copies input to output; progress, when given, gets the bytes of each write.
     */
    static void copy(InputStream input, OutputStream output, Consumer<Long> progress) throws IOException {
        byte[] buffer = new byte[65536];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
            if (progress != null) {
                progress.accept((long) len);
            }
        }
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            IOUtils.closeQuietly(closeable);
        }
    }

    private static InputStream openUri(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException("cannot read " + uri);
        }
        return input;
    }
}
