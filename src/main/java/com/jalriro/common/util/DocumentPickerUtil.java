/*
 * Opens the system document UI through BaseActivity.startForResult. Each ResultHandler builds the
 * request in createIntent, turns the returned Intent into its data Uri in parseResult, and then
 * receives that Uri with a success flag in onActivityResult. Three flows are offered: creating a
 * new document, choosing a folder tree and opening one existing document. The create and folder
 * flows call their consumer only on success and do nothing otherwise. pickDocuments also reports
 * cancellation and adds the picked file's display name and size.
 */
package com.jalriro.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.base.ResultHandler;

public final class DocumentPickerUtil {



    /**
     * fileName is only the suggested title; the user may change it, so the Uri passed to consumer
     * is what identifies the document.
     */
    public static void pickCreateDocument(BaseActivity activity, String mimeType, String fileName, Consumer<Uri> consumer) {
        activity.startForResult(new ResultHandler<Uri>() {


            @Override
            public void onActivityResult(boolean success, Uri uri) {
                if (success) {
                    consumer.accept(uri);
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // A null or empty mimeType leaves the type unset.
                if (StringUtils.isNotEmpty(mimeType)) {
                    intent.setType(mimeType);
                }
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                return intent;
            }
        });
    }

    public static void pickFolderTree(BaseActivity activity, Consumer<Uri> consumer) {
        activity.startForResult(new ResultHandler<Uri>() {


            @Override
            public void onActivityResult(boolean success, Uri uri) {
                if (success) {
                    consumer.accept(uri);
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Asks for read and write grants on the chosen tree.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return intent;
            }
        });
    }

    /**
     * For one pick, at most one of these two methods is called.
     */
    public interface DocumentPickCallback {
        void onPicked(Uri uri, String name, long size);

        void onCancel();
    }

    public static void pickDocuments(BaseActivity activity, String[] extensions, DocumentPickCallback callback) {
        activity.startForResult(new ResultHandler<Uri>() {


            @Override
            public void onActivityResult(boolean success, Uri resultData) {
                if (success) {
                    String[] values = UriUtils.queryColumns(activity, resultData, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                    // If the metadata query fails, neither callback runs, so the caller hears
                    // nothing for this pick.
                    if (values == null || values.length != 2) {
                        return;
                    }
                    String name = values[0];
                    if (name == null) {
                        name = "";
                    }
                    // Size arrives as text; a missing or non-numeric value leaves fileSize at 0,
                    // so 0 can also mean unknown.
                    String size = values[1];
                    long fileSize = 0;
                    if (size != null) {
                        try {
                            fileSize = Long.valueOf(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onPicked(resultData, name, fileSize);
                } else {
                    callback.onCancel();
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // 不允许多选
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                // 允许任意类型
                intent.setType("*/*");
                if (extensions != null && extensions.length > 0) {
                    String[] mimetypes = new String[extensions.length];
                    for (int i = 0; i < extensions.length; i++) {
                        mimetypes[i] = FileUtils2.getMimeType("*." + extensions[i]);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                }
                return intent;
            }
        });
    }

}
