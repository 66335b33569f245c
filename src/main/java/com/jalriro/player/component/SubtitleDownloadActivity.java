/*
 * Shows a list of subtitle search results passed in as JSON, lets the user choose one and
 * downloads it. The download is then either returned to the caller as a file URI or copied to a
 * document the user picks. pickSubtitle is the entry point: it serializes the list into the launch
 * intent, reads a SubtitleUri from the result and calls the callback only on success. Each row
 * keeps its Subtitle object so a click can recover it for the download dialog.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.juicer.view.JListView;

import app.base.BaseActivity;
import app.base.ResultHandler;
import app.player.LayoutIds;
import app.player.ViewIds;
import app.subtitle.SubtitleHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public final class SubtitleDownloadActivity extends ProxyDelegate {

    /**
     * Filled by fastjson from the serialized SubtitleInfo list by matching property names.
     * Properties without a matching key keep their Java defaults.
     */
    private static class Subtitle implements Serializable {
        public String fileName;
        public String language;
        public String zipDownloadLink;
        public String format;
        public int subtitleSize;
        public double subtitleRating;
        public int downloadsNo;
    }

    /**
     * Result payload passed back through the intent as a Serializable. uri holds a file URI string
     * of the downloaded file.
     */
    public static class SubtitleUri implements Serializable {
        public String uri;
        public String name;
    }


    private JListView subtitleList;

    private void showDownloadOptions(Subtitle subtitle) {
        // The chosen index, 0 for "Download" and 1 for "Save As", is carried through the download
        // to handleDownloadedFile.
        DialogUtils.showSingleChoiceDialog(getActivity(), null, new String[]{"Download", "Save As"}, option -> downloadSubtitle(subtitle, option));
    }

    private void downloadSubtitle(Subtitle subtitle, Integer option) {
        SubtitleHelper.downloadSubtitle(getActivity(), true, subtitle.zipDownloadLink, file -> handleDownloadedFile(option, subtitle, file));
    }

    /**
     * Option 0 returns the file as the result and closes the screen. Any other option keeps the
     * screen open and asks for a destination document.
     */
    private void handleDownloadedFile(Integer option, Subtitle subtitle, File file) {
        if (option == 0) {
            SubtitleUri subtitleUri = new SubtitleUri();
            subtitleUri.uri = Uri.fromFile(file).toString();
            subtitleUri.name = subtitle.fileName;

            Intent intent = new Intent();
            intent.putExtra("subtitleUri", subtitleUri);

            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // The MIME type is derived from the subtitle's file name and used for the
            // create-document picker.
            String mimeType = FileUtils2.getMimeType(subtitle.fileName);
            DocumentPickerUtil.pickCreateDocument(getActivity(), mimeType, subtitle.fileName, uri -> saveFileToUri(file, uri));
        }
    }

    /**
     * Copy failures are reported in a toast with the exception message instead of being thrown.
     */
    private void saveFileToUri(File srcFile, Uri uri) {
        try {
            FileUtils2.copyFileToUri(getActivity(), srcFile, uri, null);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void addSubtitleItem(Subtitle subtitle) {
        JSONObject item = new JSONObject();
        item.put("title", subtitle.fileName);
        item.put("rating", "rating " + subtitle.subtitleRating);
        item.put("downloadNum", "download " + subtitle.downloadsNo);
        item.put("format", subtitle.format + "/" + SpeedFormatter.formatFileSize(subtitle.subtitleSize));
        // The whole Subtitle is stored so the click listener can read it back with getObject.
        item.put("obj", subtitle);

        // Rows are added without a refresh here. onCreate notifies the adapter once after all rows
        // are added.
        subtitleList.addItem(item, LayoutIds.subtitleItem, false);
    }

    public static void pickSubtitle(BaseActivity activity, List<SubtitleInfo> subtitleInfos, Consumer<SubtitleUri> callback) {
        activity.startForResult(new ResultHandler<SubtitleUri>() {
            @Override
            public SubtitleUri parseResult(int resultCode, Intent data) {
                // The key must match the one used in handleDownloadedFile.
                return (SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyDelegate.createIntent(context, SubtitleDownloadActivity.class);
                // Read back in onCreate under the same key and parsed into Subtitle objects.
                intent.putExtra("subtitleInfoList", JSON.toJSONString(subtitleInfos));
                return intent;
            }

            @Override
            public void onActivityResult(boolean succeeded, SubtitleUri subtitleUri) {
                // Cancelled or failed picks never reach the callback.
                if (succeeded) {
                    callback.accept(subtitleUri);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.subtitleDownload);
        subtitleList = getView(ViewIds.listView, JListView.class);
        subtitleList.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject obj, int position) {
                Subtitle subtitle = obj.getObject("obj", Subtitle.class);
                showDownloadOptions(subtitle);
            }
        });
        List<Subtitle> subtitles = JSON.parseArray(getIntent().getStringExtra("subtitleInfoList"), Subtitle.class);
        subtitles.forEach(subtitle -> addSubtitleItem(subtitle));
        // A single refresh after all rows are added shows the whole list at once.
        subtitleList.getAdapter().notifyDataSetChanged();
    }
}
