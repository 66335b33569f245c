/*
 * Lets the user pick one video and one audio representation from a parsed manifest, then hands the
 * choice back to the caller. launch serialises the Mpd to JSON in a cache file and starts this
 * screen through the caller's result handler. onCreate reads and deletes that file, rebuilds the
 * model and fills two single-choice lists. ok copies the selected representation ids into an
 * MPDResolutionInfo, and parseResult reads it back from the result intent.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import app.base.BaseActivity;
import app.base.ResultHandler;
import res.AppResIds;
import res.Layouts;
import res.ViewIds;

public class MpdPickerActivity extends ProxyDelegate {
    /**
     * Manifest rebuilt from the cache file in onCreate and used only there as the source for the
     * two lists.
     */
    private Mpd mpd;

    private JListView videoListView;
    private JListView audioListView;

    /**
     * Starts the picker from component and calls callback with the chosen ids only when the picker
     * ends with RESULT_OK, so a cancelled picker calls nothing. The mpd travels through the cache
     * file written in createIntent, so createIntent must run before the picker's onCreate reads
     * it.
     */
    public static void launch(BaseActivity component, Mpd mpd, Consumer<MPDResolutionInfo> callback) {
        ResultHandler<MPDResolutionInfo> handler = new ResultHandler<MPDResolutionInfo>() {
            @Override
            public MPDResolutionInfo parseResult(int resultCode, Intent data) {
                return (MPDResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                try {
                    // onCreate reads and deletes this same fixed path. An older file is removed
                    // first so data from an earlier launch cannot remain. A write failure is
                    // rethrown unchecked, which aborts the launch.
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (file.exists()) {
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(mpd), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return ProxyDelegate.createIntent(component, MpdPickerActivity.class);
            }

            @Override
            public void onActivityResult(boolean isOk, MPDResolutionInfo data) {
                if (isOk) {
                    callback.accept(data);
                }
            }
        };
        component.startForResult(handler);
    }

    public void ok(View view) {
        Intent intent = new Intent();
        MPDResolutionInfo resolutionInfo = new MPDResolutionInfo();
        // Takes the id of the first item flagged selected. The click listeners and the initial
        // fill keep at most one flag set, so this is the user's choice. With an empty list nothing
        // is assigned and the field keeps its default.
        for (JListView.ListItem listItem : videoListView.getAdapter().getItems()) {
            if (listItem.data.getBooleanValue("selected")) {
                resolutionInfo.videoRepresentationId = listItem.data.getString("id");
                break;
            }
        }
        // Same scan for audio; a manifest with no audio set leaves the audio id unassigned.
        for (JListView.ListItem listItem : audioListView.getAdapter().getItems()) {
            if (listItem.data.getBooleanValue("selected")) {
                resolutionInfo.audioRepresentationId = listItem.data.getString("id");
                break;
            }
        }
        intent.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.layout_picker_mpd);
        {
            String data;
            try {
                // A missing file means there is no launch data, for example on a second onCreate
                // after the first one has deleted it, so the picker closes without a result.
                File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
                if (!file.exists()) {
                    finish();
                    return;
                }
                data = FileUtils.readFileToString(file, "utf-8");
                file.delete();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mpd = JSON.parseObject(data, Mpd.class);
        }

        // Sets each representation's back-reference to the adaptation set that lists it, so code
        // working from a representation can reach its set after parsing.
        mpd.period.adaptationSetList.forEach(adaptationSet -> adaptationSet.representationList.forEach(representation -> representation.adaptationSet = adaptationSet));

        videoListView = getView(ViewIds.video_list, JListView.class);
        audioListView = getView(ViewIds.audio_list, JListView.class);
        audioListView.setEmptyView(getView(ViewIds.empty_list));

        // Single-choice behaviour: a click clears every flag in the list, flags the clicked item,
        // then redraws.
        videoListView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject, int position) {
                for (JListView.ListItem listItem : videoListView.getAdapter().getItems()) {
                    listItem.data.put("selected", false);
                }
                jsonObject.put("selected", true);
                videoListView.getAdapter().notifyDataSetChanged();
            }
        });

        audioListView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject, int position) {
                for (JListView.ListItem listItem : audioListView.getAdapter().getItems()) {
                    listItem.data.put("selected", false);
                }
                jsonObject.put("selected", true);
                audioListView.getAdapter().notifyDataSetChanged();
            }
        });

        // Representations from all video sets go into one list and those from all audio sets into
        // the other. Sets with any other contentType are skipped.
        for (AdaptationSet adaptationSet : mpd.period.adaptationSetList) {
            if ("video".equals(adaptationSet.contentType)) {
                for (Representation representation : adaptationSet.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", representation.id);
                    item.put("icon", AppResIds.icon_video);
                    item.put("text", representation.getSummaryInfo());
                    // 列表为空时默认选中首项
                    item.put("selected", videoListView.getAdapter().getItems().isEmpty());
                    videoListView.addItem(item, Layouts.item_picker_media, false);
                }
                // One refresh per adaptation set, after all its rows are added.
                videoListView.getAdapter().notifyDataSetChanged();
            } else if ("audio".equals(adaptationSet.contentType)) {
                for (Representation representation : adaptationSet.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", representation.id);
                    item.put("icon", AppResIds.icon_audio);
                    item.put("text", representation.getSummaryInfo());
                    // As with video, isEmpty checks the whole list and not the current set, so
                    // only the very first item added starts selected. With two audio sets of 2 and
                    // 3 representations, item 0 of five is the only one flagged.
                    item.put("selected", audioListView.getAdapter().getItems().isEmpty());
                    audioListView.addItem(item, Layouts.item_picker_media, false);
                }
                audioListView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
