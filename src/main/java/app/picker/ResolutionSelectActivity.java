/*
 * Lets the user pick one video variant, one audio rendition and any number of subtitle renditions
 * from a master playlist, then returns the choice to the caller. The playlist travels through a
 * JSON file in the cache directory rather than through the intent: launchForResult writes the
 * file, and onCreate reads and deletes it. Each list item carries a "selected" flag in its data.
 * Choosing a video reloads the audio and subtitle options from that variant's groups and clears
 * any chosen subtitles. ok copies the chosen values into selection and sets it as the activity
 * result.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.button.MaterialButton;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.ExtXStreamInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import com.jalriro.tube.R;
import app.base.BaseActivity;
import app.base.ResultHandler;

public class ResolutionSelectActivity extends ProxyDelegate {
    private M3U8 playlist;
    /**
     * Collects the result: the subtitle dialog refills subtitleList and loadTracks clears it,
     * while the video fields and audio are set only in ok.
     */
    private M3U8ResolutionInfo selection = new M3U8ResolutionInfo();
    private JListView videoList;
    private JListView audioList;
    private MaterialButton subtitleButton;
    private TextView summaryText;

    /**
     * Returns the position of the first item whose data has selected true, or -1 if none. Callers
     * index the playlist with the result, so they rely on the video list holding a selected item.
     */
    private int getSelectedIndex(JListView listView) {
        for(int i=0;i<listView.getAdapter().getItems().size();i++) {
            JSONObject item = listView.getAdapter().getItems().get(i).data;
            if(item.getBooleanValue("selected")){
                return i;
            }
        }
        return -1;
    }

    /**
     * indexes are positions in the subtitles list shown by the dialog. The new choice replaces the
     * previous one rather than adding to it; for example, indexes {0,2} gives two entries and the
     * label "Select 2 Subtitles".
     */
    private void onSubtitlesSelected(List<ExtXMedia> subtitles, Integer[] indexes) {
        selection.subtitleList.clear();
        for(int index : indexes){
            selection.subtitleList.add(subtitles.get(index));
        }
        subtitleButton.setText("Select " + selection.subtitleList.size() + " Subtitles");
    }

    private void loadTracks() {
        // Tracks depend on the currently selected variant; its AUDIO and SUBTITLES attributes name
        // the rendition groups to look up.
        ExtXStreamInf extXStreamInf = playlist.EXT_X_STREAM_INF_LIST.get(getSelectedIndex(videoList));
        audioList.getAdapter().clear(false);
        for(ExtXMedia extXMedia : playlist.getGroupExtXMedia("AUDIO", extXStreamInf.AUDIO)){
            // The JSON round trip turns the media fields into map keys for the item layout. The
            // object itself is also stored under "media" so that ok can hand it back.
            JSONObject item = JSON.parseObject(JSON.toJSONString(extXMedia));
            item.put("icon", R.drawable.ic_audio_track);
            item.put("text", extXMedia.getSummaryInfo());
            // Only the first added item is selected, because the list is empty only for it; with
            // three renditions the flags are true, false, false.
            item.put("selected", audioList.getAdapter().getItems().isEmpty());
            item.put("media", extXMedia);
            audioList.addItem(item, R.layout.item_text, false);
        }
        // The list is redrawn once, after all renditions are added.
        audioList.getAdapter().notifyDataSetChanged();
        List<ExtXMedia> subtitles = playlist.getGroupExtXMedia("SUBTITLES", extXStreamInf.SUBTITLES);
        summaryText.setText("found " + subtitles.size() + " subtitles");
        subtitleButton.setText("Select 0 Subtitles");
        // Subtitles picked for the previous variant are dropped, and the button label above is
        // reset to match.
        selection.subtitleList.clear();
    }

    /**
     * 初始化
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_resolution_select);
        String text;
        try{
            // Must match the path written by createIntent in launchForResult.
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            if(file.exists()){
                text = FileUtils.readFileToString(file, "utf-8");
                // The file is deleted after reading, so a recreated activity finds no file and
                // finishes at once.
                file.delete();
            }else{
                finish();
                return;
            }
        }catch(IOException e){
            // A read failure throws and ends the screen with an exception instead of finishing it.
            throw new RuntimeException(e);
        }
        playlist = JSON.parseObject(text, M3U8.class);
        summaryText = getView(R.id.summary, TextView.class);
        subtitleButton = getView(R.id.select_subtitle, MaterialButton.class);
        videoList = getView(R.id.video_list, JListView.class);
        audioList  = getView(R.id.audio_list, JListView.class);
        audioList.setEmptyView(getView(R.id.empty));
        // Single choice: clear every flag, set the clicked one, then rebuild the audio and
        // subtitle options for the new variant.
        videoList.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int index) {
                for(JListView.ListItem listItem : videoList.getAdapter().getItems()){
                    listItem.data.put("selected", false);
                }
                item.put("selected", true);
                videoList.getAdapter().notifyDataSetChanged();
                loadTracks();
            }
        });
        audioList.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int index) {
                for(JListView.ListItem listItem : audioList.getAdapter().getItems()){
                    listItem.data.put("selected", false);
                }
                item.put("selected", true);
                audioList.getAdapter().notifyDataSetChanged();
            }
        });
        for(ExtXStreamInf extXStreamInf : playlist.EXT_X_STREAM_INF_LIST){
            JSONObject item = new JSONObject();
            item.put("icon", R.drawable.ic_resolution);
            item.put("text", extXStreamInf.getSummaryInfo());
            // As with audio, only the first variant starts selected, which gives the loadTracks
            // call below a variant to read.
            item.put("selected", videoList.getAdapter().getItems().isEmpty());
            videoList.addItem(item, R.layout.item_text, false);
        }
        videoList.getAdapter().notifyDataSetChanged();
        loadTracks();
    }

    /**
     * 确定
     * @param view 确定
     */
    public void ok(View view) {
        Intent data = new Intent();
        // If no audio item is flagged, for example when the variant has no audio group,
        // selection.audio is not assigned here.
        ExtXStreamInf extXStreamInf = playlist.EXT_X_STREAM_INF_LIST.get(getSelectedIndex(videoList));
        selection.videoUrl = extXStreamInf.url;
        selection.videoBANDWIDTH = extXStreamInf.BANDWIDTH;
        selection.videoCODECS = extXStreamInf.CODECS;
        for(JListView.ListItem listItem : audioList.getAdapter().getItems()){
            if(listItem.data.getBooleanValue("selected")){
                selection.audio = (ExtXMedia) listItem.data.get("media");
                break;
            }
        }
        // parseResult in launchForResult reads this extra back with getSerializableExtra.
        data.putExtra("resolutionInfo", selection);
        getActivity().setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * 选择字幕
     * @param view 选择字幕
     */
    public void selectSubtitle(View view) {
        ExtXStreamInf extXStreamInf = playlist.EXT_X_STREAM_INF_LIST.get(getSelectedIndex(videoList));
        final List<ExtXMedia> subtitles = playlist.getGroupExtXMedia("SUBTITLES", extXStreamInf.SUBTITLES);
        // When the variant's subtitle group is empty, the button does nothing.
        if(subtitles.isEmpty()){
            return;
        }
        String[] subtitleTracks = new String[subtitles.size()];
        for(int i=0;i<subtitleTracks.length;i++){
            subtitleTracks[i] = subtitles.get(i).getSummaryInfo();
        }
        // The callback receives positions in subtitleTracks, which line up with subtitles because
        // both were filled in the same order.
        DialogUtils.showMultiChoiceDialog(getActivity(), "Select Subtitles", subtitleTracks, indexes -> {
            onSubtitlesSelected(subtitles, indexes);
        });
    }

    /**
     * Starts the picker and passes the chosen resolution info to consumer; consumer is not called
     * when the result is not a success.
     */
    public static void launchForResult(BaseActivity activity, M3U8 m3u8, Consumer<M3U8ResolutionInfo> consumer) {
        activity.startForResult(new ResultHandler<M3U8ResolutionInfo>() {
            @Override
            public M3U8ResolutionInfo parseResult(int resultCode, Intent dataIntent) {
                return (M3U8ResolutionInfo) dataIntent.getSerializableExtra("resolutionInfo");
            }

            @Override
            public void onActivityResult(boolean success, M3U8ResolutionInfo data) {
                if(success){
                    consumer.accept(data);
                }
            }

            @Override
            public Intent createIntent(Context context) {
                try{
                    // Any older file is removed first, then the playlist is written for onCreate
                    // to read and delete.
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if(file.exists()){
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(m3u8), "utf-8");
                }catch(IOException e){
                    throw new RuntimeException(e);
                }
                return ProxyDelegate.createIntent(activity, ResolutionSelectActivity.class);
            }
        });
    }
}
