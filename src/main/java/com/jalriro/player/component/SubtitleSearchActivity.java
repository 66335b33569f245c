/*
 * Screen for choosing a subtitle language and search keyword, then returning the subtitle the user
 * downloads. pickSubtitle starts it for a result, passing the video title as the "title" extra
 * that onCreate puts in the keyword box. Each list row is a language name from LanguageUtil.
 * Tapping a row runs SubtitleHelper.searchSubtitles and passes the results to
 * SubtitleDownloadActivity.pickSubtitle. The chosen SubtitleUri comes back as the "subtitleUri"
 * extra with RESULT_OK, and then this screen finishes.
 */
package com.jalriro.player.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.juicer.view.JListView;

import app.base.BaseActivity;
import app.base.ResultHandler;
import app.player.LayoutIds;
import app.player.ViewIds;
import app.subtitle.SubtitleHelper;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class SubtitleSearchActivity extends ProxyDelegate {
    private JListView listView;
    private EditText keywordEdit;

    /**
     * Rows are JSON objects whose "text" key onItemClick reads back to derive the language.
     */
    private void addSubtitleItem(String name) {
        JSONObject item = new JSONObject();
        item.put("text", name);
        listView.addItem(item, LayoutIds.languageItem, false);
    }

    /**
     * parseResult reads the same "subtitleUri" key that returnResult writes, and onPick runs only
     * when the result reports success.
     */
    public static void pickSubtitle(BaseActivity activity, final String video, Consumer<SubtitleDownloadActivity.SubtitleUri> onPick) {
        activity.startForResult(new ResultHandler<SubtitleDownloadActivity.SubtitleUri>() {
                                    @Override
                                    public SubtitleDownloadActivity.SubtitleUri parseResult(int resultCode, Intent intent) {
                                        return (SubtitleDownloadActivity.SubtitleUri) intent.getSerializableExtra("subtitleUri");
                                    }

                                    @Override
                                    public Intent createIntent( Context context) {
                                        Intent intent = ProxyDelegate.createIntent(context, SubtitleSearchActivity.class);
                                        intent.putExtra("title", video);
                                        return intent;
                                    }

                                    @Override
                                    public void onActivityResult( boolean success,  SubtitleDownloadActivity.SubtitleUri uri) {
                                        if (success) {
                                            onPick.accept(uri);
                                        }
                                    }
                                });
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        setContentView(LayoutIds.subtitleSearch);
        keywordEdit = getView(ViewIds.keywordInput, EditText.class);
        listView = getView(ViewIds.languageList, JListView.class);

        String title = getIntent().getStringExtra("title");
        keywordEdit.setText(title);

        // Rows are added one by one, and the adapter is notified once after all of them are in.
        LanguageUtil.getNames().forEach(name -> addSubtitleItem(name));
        listView.getAdapter().notifyDataSetChanged();

        listView.setOnListClickListener(new JListView.ItemListener() {
            private void openSearchResults( final List list) {
                // The download screen's choice is forwarded straight into this screen's own
                // result.
                SubtitleDownloadActivity.pickSubtitle(SubtitleSearchActivity.this.getActivity(), list, subtitleUri -> returnResult(subtitleUri));
            }

            private void returnResult( SubtitleDownloadActivity.SubtitleUri subtitleUri
            ) {
                Intent intent = new Intent();
                intent.putExtra("subtitleUri", subtitleUri);
                // The result is set on the hosting activity from getActivity(), because this class
                // is a ProxyDelegate and not the activity itself.
                SubtitleSearchActivity.this.getActivity().setResult(BaseActivity.RESULT_OK, intent);
                SubtitleSearchActivity.this.finish();
            }

            @Override
            public void onItemClick( View view,  JSONObject body, int position) {
                // The keyword is trimmed, so input made only of spaces counts as empty and shows
                // the toast.
                String keyword = StringUtils.trim(keywordEdit.getText().toString());
                // The language code is the first three characters of the lowercased row name; for
                // example, a row "English" gives "eng".
                String language = body.getString("text").toLowerCase().substring(0, 3);

                if (StringUtils.isEmpty(keyword)) {
                    Toast.makeText(SubtitleSearchActivity.this.getActivity(), "keyword is null", Toast.LENGTH_SHORT).show();
                    return;
                }
                SubtitleHelper.searchSubtitles(SubtitleSearchActivity.this.getActivity(), true, keyword, language, list -> openSearchResults(list));
            }
        });
    }
}
