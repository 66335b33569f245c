/*
 * Shows the files inside a torrent and lets the user choose which to download, returning one
 * priority name per file. launch passes the torrent URI in the intent. onCreate parses the
 * torrent, lists every file as checked, and lets clicks toggle each one independently. ok turns
 * the checks into TOP_PRIORITY or IGNORE names in file order, which parseResult reads back as a
 * String array for callback.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.torrent.TorrentClient;
import com.jalriro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.libtorrent4j.FileStorage;
import org.libtorrent4j.Priority;

import app.base.BaseActivity;
import app.base.ResultHandler;
import res.Layouts;
import res.ViewIds;

public class TorrentFilePickerActivity extends ProxyDelegate {
    private String torrentUri;

    private JListView fileListView;

    /**
     * callback runs only on RESULT_OK and receives the array built by ok.
     */
    public static void launch(BaseActivity component, String torrentUri, Consumer<String[]> callback) {
        ResultHandler<String[]> handler = new ResultHandler<String[]>() {
            @Override
            public String[] parseResult(int resultCode, Intent data) {
                return data.getStringArrayExtra("priorities");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyDelegate.createIntent(component, TorrentFilePickerActivity.class);
                intent.putExtra("torrentUri", torrentUri);
                return intent;
            }

            @Override
            public void onActivityResult(boolean isOk, String[] data) {
                if (isOk) {
                    callback.accept(data);
                }
            }
        };
        component.startForResult(handler);
    }

    public void ok(View view) {
        Intent intent = new Intent();
        // ok refuses to finish while every file is unchecked, so a returned array always holds at
        // least one TOP_PRIORITY entry.
        boolean noneSelected = true;
        List<String> priorities = new LinkedList<>();
        // Adapter order matches the file index order used in onCreate, so array index i is the
        // priority for file i. For three files with the second unchecked, the result is
        // TOP_PRIORITY, IGNORE, TOP_PRIORITY.
        for (JListView.ListItem listItem : fileListView.getAdapter().getItems()) {
            boolean selected = listItem.data.getBooleanValue("selected");
            if (selected) {
                noneSelected = false;
            }
            priorities.add(selected ? Priority.TOP_PRIORITY.name() : Priority.IGNORE.name());
        }
        // This also fires when the list is empty, as after a torrent that failed to parse, so the
        // screen stays open.
        if (noneSelected) {
            Toast.makeText(getContext(), "select file to download", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra("priorities", priorities.toArray(new String[priorities.size()]));
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.layout_picker_torrent_file);
        torrentUri = getIntent().getStringExtra("torrentUri");

        fileListView = getView(ViewIds.torrent_file_list, JListView.class);
        // Multi-choice: a click flips only the clicked item's flag.
        fileListView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject, int position) {
                jsonObject.put("selected", !jsonObject.getBooleanValue("selected"));
                fileListView.getAdapter().notifyDataSetChanged();
            }
        });

        try {
            // Any failure while parsing is shown as a toast and leaves the list empty or partly
            // filled.
            FileStorage fileStorage = TorrentClient.parseTorrent(getContext(), torrentUri).files();
            int nbFiles = fileStorage.numFiles();
            for (int i = 0; i < nbFiles; i++) {
                JSONObject item = new JSONObject();
                item.put("fileName", fileStorage.fileName(i));
                item.put("fileSize", SpeedFormatter.formatFileSize(fileStorage.fileSize(i)));
                // Every file starts selected, so confirming right away downloads the whole
                // torrent.
                item.put("selected", true);
                fileListView.addItem(item, Layouts.item_torrent_file, false);
            }
            fileListView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "read torrent error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
