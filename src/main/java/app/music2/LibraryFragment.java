/*
 * Shows the saved track library as two tabs, Favorites and Cache, each a GroupListFragment listing
 * the tracks of its group from PlaylistStore. Each list registers a store listener keyed by its
 * group when its view is created, reloads on the UI thread when notified, and unregisters when its
 * view is destroyed. A touch on a row's menu view opens a popup to move the track to Favorites,
 * delete it, or export it as MP3. For an export, the user picks an output document and ffmpeg
 * converts the track's file to a temporary MP3 in app storage. That file is then copied to the
 * chosen URI and deleted.
 */
package app.music2;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.NameUtils;
import com.jalriro.download.core.FfmpegRunner;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tube.music.engine.YtMusicDto;

import app.base.BaseActivity;
import app.music.PlaylistStore;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import java.io.File;
import java.io.IOException;

import ui.binding.ConfigListener;

public class LibraryFragment extends Fragment {

    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private TabLayout tabLayout;
    private JViewPager viewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ConfigListener configListener = new ConfigListener(inflater.getContext(), LayoutIds.layoutSeven);

        tabLayout = configListener.findView(ViewIds.viewTwentyFour, TabLayout.class);
        viewPager = configListener.findView(ViewIds.viewNineteen, JViewPager.class);

        final String[] groups = new String[] {
                "Favorites", "Cache"
        };

        // The limit is not below the page count, so both tab pages stay alive when switching and
        // neither list is rebuilt.
        viewPager.setOffscreenPageLimit(2);
        for (int i = 0; i < 2; i++) {
            final String group = groups[i];
            viewPager.addPage(new JViewPager.PageEntry(group) {
                @Override
                public Fragment createFragment(int position, String title) {
                    // The page is built from groups[position] rather than the captured group, so
                    // page positions must follow the order of the groups array.
                    return GroupListFragment.newInstance(groups[position]);
                }
            }, false);
        }
        // Notified once, after all pages are added and before the tabs are wired to the pager.
        viewPager.getAdapter().notifyDataSetChanged();
        // TabLayout builds its tabs from the pager's adapter at this call, so the pages must
        // already be added.
        tabLayout.setupWithViewPager(viewPager);

        return configListener.getRootView();
    }

    public static class GroupListFragment extends Fragment {

        /**
         * The group name travels in the arguments under "group" so that it survives fragment
         * re-creation; onCreateView reads it back.
         */
        public static Fragment newInstance(String group) {
            Fragment fragment = new GroupListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("group", group);
            fragment.setArguments(bundle);
            return fragment;
        }

        private String group;
        private JListView listView;
        /**
         * Held in a field so the same Runnable instance is passed to both addListener and
         * removeListener.
         */
        private final Runnable storeListener = () -> scheduleReload();

        private void scheduleReload() {
            // Store notifications are posted to the UI thread because a reload rewrites the list
            // adapter.
            UiThreadUtil.runOnUiThread(getActivity(), () -> reload());
        }

        private void reload() {
            loadItems();
        }

        /**
         * The store returns the whole group, so the list is cleared and replaced with it.
         */
        public void loadItems() {
            listView.getAdapter().clear(false);
            listView.addItemsFromList(PlaylistStore.getTracksByGroup(getContext(), group), LayoutIds.layoutNine, true);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            group = getArguments().getString("group");
            final ConfigListener configListener = new ConfigListener(inflater.getContext(), LayoutIds.layoutEight);

            listView = configListener.findView(ViewIds.viewTen, JListView.class);
            listView.setOnListClickListener(new JListView.ItemListener() {
                @Override
                public void onItemClick(View view, JSONObject jsonObject, int position) {
                    PlaylistStore.playFromView(listView, position);
                }

                @Override
                public void onItemTouch(View view, JSONObject jsonObject, int adapterPos) {
                    final YtMusicDto item = jsonObject.toJavaObject(YtMusicDto.class);

                    // Only touches on the row's menu view open the popup. Other touches are
                    // ignored, after the row has already been converted.
                    if (view.getId() != ViewIds.viewTwelve) {
                        return;
                    }

                    final DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
                    // The move option is left out when this list already shows Favorites.
                    if (!"Favorites".equals(group)) {
                        menu.addItem("Move to Favorites", () -> moveToFavorites(item));
                    }
                    menu.addItem("Save As MP3", () -> saveAsMp3(item));
                    menu.addItem("Delete", () -> deleteTrack(item));
                    menu.show();
                }

                private void moveToFavorites(YtMusicDto item) {
                    // Tracks are addressed in the store by originalId, not by list position.
                    PlaylistStore.markFavorite(getContext(), item.originalId);
                    Toast.makeText(getContext(), "move success", Toast.LENGTH_SHORT).show();
                }

                private void saveAsMp3(YtMusicDto item) {
                    // The title is used unchanged as the suggested file name, e.g. "Song" gives
                    // "Song.mp3". The MIME type passed to the picker is derived from that name.
                    final String fileName = item.title + ".mp3";
                    DocumentPickerUtil.pickCreateDocument((BaseActivity) getActivity(), FileUtils2.getMimeType(fileName), fileName, uri -> exportTrack(item, uri));
                }

                private void exportTrack(YtMusicDto item, Uri output) {
                    final Dialog convertDialog = DialogUtils.createLoadingDialog(getActivity(), "exporting", false, null);
                    DialogUtils.showDialogSafely(convertDialog);

                    // A random name in app-private storage keeps separate exports from writing to
                    // the same temporary file. In the command, -ab 320k asks ffmpeg for a 320
                    // kbit/s audio bitrate. The session callback fires when the conversion ends,
                    // whether it succeeded or not.
                    final File tmpMp3 = getContext().getFileStreamPath(NameUtils.randomName() + ".mp3");
                    // The command is a single string, so the paths are quoted to stay one argument
                    // each even with spaces.
                    FfmpegRunner.executeAsync("-i \"" + item.filePath + "\" -ab 320k \"" + tmpMp3.getAbsolutePath() + "\"", session -> onConversionDone(tmpMp3, output, convertDialog, session));
                }

                private void onConversionDone(File tmpMp3, Uri output, Dialog convertDialog, FFmpegSession session) {
                    // The conversion callback is moved to the UI thread because finishing shows
                    // toasts and dismisses the dialog.
                    UiThreadUtil.runOnUiThread(getActivity(), () -> finishExport(session, tmpMp3, output, convertDialog));
                }

                private void finishExport(FFmpegSession session, File tmpMp3, Uri output, Dialog convertDialog) {
                    // The copy to the chosen URI happens only on a successful ffmpeg return code.
                    // Otherwise the return code is shown in a toast.
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        try {
                            FileUtils2.copyFileToUri(getContext(), tmpMp3, output, null);
                            Toast.makeText(getContext(), "save success", Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "export error: " + session.getReturnCode().toString(), Toast.LENGTH_SHORT).show();
                    }
                    // Cleanup follows both branches, so the temporary MP3 is removed and the
                    // dialog closed whether the export worked or not.
                    FileUtils2.deleteFile(tmpMp3);
                    DialogUtils.dismissSafely(convertDialog);
                }

                private void deleteTrack(YtMusicDto item) {
                    PlaylistStore.removeTrack(getContext(), item.originalId);
                    Toast.makeText(getContext(), "delete success", Toast.LENGTH_SHORT).show();
                }
            });

            // The key is the class name plus the group, giving one key per group. It is registered
            // before the first load.
            PlaylistStore.addListener(GroupListFragment.class.getName() + "_" + group, storeListener);
            loadItems();
            return configListener.getRootView();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Removed only if no newer view of this group has taken the key.
            PlaylistStore.removeListener(GroupListFragment.class.getName() + "_" + group, storeListener);
        }

    }
}
