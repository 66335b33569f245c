/*
 * Lets the user choose a video and an audio stream for a URL, or audio alone, and returns the
 * stream URLs with a title and an audio-boost flag. launch passes the URL and an HTML file path as
 * intent extras. onCreate wires the lists and switches, then asks NewPipeExtractor for the streams
 * and fills both lists from its result in populateLists. ok reads the selections into the shared
 * resolutionInfo, which parseResult casts back for callback.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.util.function.Consumer;

import app.base.BaseActivity;
import app.base.ResultHandler;
import app.media.NewPipeExtractor;
import res.AppResIds;
import res.Layouts;
import res.ViewIds;

public class YtPickerActivity extends ProxyDelegate {
    private String htmlFile;
    private String url;

    private JListView videoListView;
    private JListView audioListView;

    private SwitchCompat videoToggle;
    private SwitchCompat boostAudioSwitch;

    /**
     * Filled in over two steps: populateLists sets the title, then ok adds the URLs and boost flag
     * before returning it.
     */
    private YtResolutionInfo resolutionInfo = new YtResolutionInfo();

    /**
     * callback runs only when the picker ends with RESULT_OK.
     */
    public static void launch(BaseActivity component, File htmlFile, String url, Consumer<YtResolutionInfo> callback) {
        ResultHandler<YtResolutionInfo> handler = new ResultHandler<YtResolutionInfo>() {
            @Override
            public YtResolutionInfo parseResult(int resultCode, Intent data) {
                return (YtResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyDelegate.createIntent(component, YtPickerActivity.class);
                intent.putExtra("htmlFile", htmlFile.getAbsolutePath());
                intent.putExtra("url", url);
                return intent;
            }

            @Override
            public void onActivityResult(boolean isOk, YtResolutionInfo data) {
                if (isOk) {
                    callback.accept(data);
                }
            }
        };
        component.startForResult(handler);
    }

    public void ok(View view) {
        Intent intent = new Intent();
        resolutionInfo.boostAudio = boostAudioSwitch.isChecked();
        // The video URL is taken only while the video section is shown. With the audio-only toggle
        // on, videoUrl is left unassigned and only audioUrl is chosen.
        if (getView(ViewIds.layout_video).getVisibility() == View.VISIBLE) {
            for (JListView.ListItem listItem : videoListView.getAdapter().getItems()) {
                if (listItem.data.getBooleanValue("selected")) {
                    resolutionInfo.videoUrl = listItem.data.getString("url");
                    break;
                }
            }
        }
        // Takes the first flagged audio item; with an empty list audioUrl stays unassigned.
        for (JListView.ListItem listItem : audioListView.getAdapter().getItems()) {
            if (listItem.data.getBooleanValue("selected")) {
                resolutionInfo.audioUrl = listItem.data.getString("url");
                break;
            }
        }
        intent.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Expects title, videoList and audioList keys, with each list entry carrying a url that ok
     * later reads. Both lists are cleared first, so a repeated result replaces the rows rather
     * than appending to them.
     */
    private void populateLists(JSONObject data) {
        resolutionInfo.title = data.getString("title");
        videoListView.getAdapter().clear(false);
        JSONArray videoList = data.getJSONArray("videoList");
        for (int i = 0; i < videoList.size(); i++) {
            JSONObject videoItem = videoList.getJSONObject(i);
            videoItem.put("icon", AppResIds.icon_video);
            videoItem.put("selected", videoListView.getAdapter().getItems().isEmpty());
            videoListView.addItem(videoItem, Layouts.item_picker_yt, false);
        }
        videoListView.getAdapter().notifyDataSetChanged();

        audioListView.getAdapter().clear(false);
        JSONArray audioList = data.getJSONArray("audioList");
        for (int i = 0; i < audioList.size(); i++) {
            JSONObject audioItem = audioList.getJSONObject(i);
            audioItem.put("icon", AppResIds.icon_audio);
            // Same default as video: the list was just cleared, so both the isEmpty test above and
            // i == 0 flag only index 0.
            audioItem.put("selected", i == 0);
            audioListView.addItem(audioItem, Layouts.item_picker_yt, false);
        }
        audioListView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.layout_picker_yt);
        htmlFile = getIntent().getStringExtra("htmlFile");
        url = getIntent().getStringExtra("url");

        videoListView = getView(ViewIds.video_list, JListView.class);
        audioListView = getView(ViewIds.audio_list, JListView.class);
        audioListView.setEmptyView(getView(ViewIds.empty_list));
        videoToggle = getView(ViewIds.video_toggle, SwitchCompat.class);
        videoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checked means audio only: the video section is hidden, and ok checks its
                // visibility to skip the video choice.
                getView(ViewIds.layout_video).setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
        boostAudioSwitch = getView(ViewIds.boost_audio, SwitchCompat.class);

        // Both lists are single-choice: a click clears all flags in its list and flags the clicked
        // item.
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

        try {
            // The catch covers exceptions thrown by loadStreams itself, showing them as a toast
            // and leaving both lists empty; stream data arrives through the callback into
            // populateLists.
            NewPipeExtractor.loadStreams(getActivity(), url, result -> populateLists(result));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "extract error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
