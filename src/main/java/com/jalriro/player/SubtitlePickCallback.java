/*
 * Handles a picked subtitle document: only .srt names pass, the file's charset is detected, its
 * text is read with that charset and rewritten as UTF-8 into the app's private file named
 * "subtitle", which is then added to the player. Any failure on the way shows a toast with the
 * exception message.
 */
package com.jalriro.player;

import android.net.Uri;
import android.widget.Toast;

import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.FileUtils2;

import java.io.File;

import org.apache.commons.io.FileUtils;

class SubtitlePickCallback implements DocumentPickerUtil.DocumentPickCallback {

    final VideoPlayerView videoPlayerView;

    SubtitlePickCallback(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    @Override
    public void onPicked(Uri documentUri, String filename, long size) {
        // 字幕
        if (!filename.toLowerCase().endsWith(".srt")) {
            // The name check ignores case, so "Movie.SRT" passes; any other name stops here with a
            // toast.
            Toast.makeText(VideoPlayerView.getActivity(videoPlayerView), "only support srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String charset = FileUtils2.detectCharset(VideoPlayerView.getActivity(videoPlayerView), documentUri);
            String content = FileUtils2.readUriWithCharset(VideoPlayerView.getActivity(videoPlayerView), documentUri, charset);
            final File subtitleFile = VideoPlayerView.getActivity(videoPlayerView).getFileStreamPath("subtitle");
            // Every pick reuses the same file name, so the old file is deleted and replaced before
            // the player is pointed at it.
            FileUtils2.deleteFile(subtitleFile);
            FileUtils.writeStringToFile(subtitleFile, content, "utf-8", false);
            videoPlayerView.addSubtitle(Uri.fromFile(subtitleFile), filename, null);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(VideoPlayerView.getActivity(videoPlayerView), "read subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
    }
}
