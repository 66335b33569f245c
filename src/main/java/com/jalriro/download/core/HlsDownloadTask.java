/*
 * Downloads an HLS stream as parallel segment jobs, then writes local playlists that are handed
 * off for merging. prepareTasks loads the cached playlist for the plan url. It expands either that
 * playlist or the chosen video variant, plus any audio and subtitle playlists, into SegmentTask
 * jobs through parseSegments, which first fetches keys and init maps. Segments whose final file
 * already exists count as finished at once, and the rest run on a fixed thread pool. Each job
 * reports through notifySegmentDone into the synchronized onSegmentFinished, which calls
 * startSaving once the finished count reaches totalCount. produceParts then builds playlists with
 * buildMergeData and passes them to AttributeParser.merge.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.ExecutorUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.UriUtils;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;

import config.AppConfig;
import parser.AttributeParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class HlsDownloadTask extends DownloadTask {

    private static final String TAG = "h";

    /**
     * Holds only finished jobs, never pending ones, so its size compared with totalCount drives
     * both progress and the start of saving; it is synchronized because pool threads add to it
     * while updateProgress reads its size.
     */
    private List<SegmentTask> segmentTasks = Collections.synchronizedList(new LinkedList<>());
    /**
     * Job count across the video, audio and subtitle playlists, set once per prepareTasks and zero
     * until then.
     */
    private volatile int totalCount = 0;
    private ExecutorService executor;
    /**
     * Byte total seen by the previous updateProgress call; zero means no snapshot has been taken
     * yet.
     */
    private volatile long lastDownloaded = 0;

    public HlsDownloadTask(DownloadService downloadService, long planId) {
        super(downloadService, planId);
    }

    /**
     * Static bridge that lets the nested job reach the owner's private synchronized handler.
     */
    static void notifySegmentDone(HlsDownloadTask task, SegmentTask segmentTask, boolean success) {
        task.onSegmentFinished(segmentTask, success);
    }

    /**
     * Returns one SegmentTask per EXT_INF entry; an empty url yields an empty list, so an absent
     * playlist adds no jobs.
     */
    private List<SegmentTask> parseSegments(String url, Map<String, String> header) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return new LinkedList<>();
        }

        // The JSON cache keyed by url lets a restarted task skip fetching and parsing again;
        // without it the playlist is fetched over http or read as text from the content uri, then
        // cached.
        M3U8 m3u8 = loadM3U8(getTaskDir(), url);
        if (m3u8 == null) {
            Log.d(TAG, "本地m3u8.json不存在，开始下载");
            if(url.startsWith("http")){
                File tmpFile = new File(getTaskDir()+"tmp.m3u8");
                // The url returned by downloadFile, not the requested one, is what parse receives
                // as the playlist address.
                String responseUrl = HttpUtils.downloadFile(url, header, tmpFile.getAbsolutePath(), null);
                String m3u8Content = FileUtils.readFileToString(tmpFile, "utf-8");
                m3u8 = M3U8.parse(responseUrl, m3u8Content);
                tmpFile.delete();
            }else{
                String m3u8Content = FileUtils2.readUriAsText(getContext(), UriUtils.toUri(url));
                // Content read through a uri is parsed with an empty base address.
                m3u8 = M3U8.parse("", m3u8Content);
            }
            //保存解析结果到本地
            saveM3U8(getTaskDir(), url, m3u8);
        }

        Log.d(TAG, "m3u8加载完成");
        // The method is stored on the plan before any rejection, so unsupported methods are
        // recorded too; only AES-128 passes, and only when proVersion is set.
        if (m3u8.isEncrypted()) {
            String encryptMethod = m3u8.getEncryptMethod();
            Plan.updateM3U8EncryptMethod(getTaskId(), encryptMethod);

            if(!encryptMethod.equals("AES-128")){
                throw new UnsupportedOperationException("unsupport "+encryptMethod+" encrypted m3u8");
            }
            if (!AppConfig.getInstance().getConfig().proVersion) {
                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
            }
        }


        //先下载key
        for (ExtInf extInf : m3u8.EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                // Key files are named by the md5 of the key URI, so segments sharing a key fetch
                // it once, and a file already on disk skips the request.
                File keyFile = new File(getTaskDir() + SpeedFormatter.md5(extInf.extXKey.URI) + ".key");
                if (!keyFile.exists()) {
                    try {
                        HttpUtils.downloadFile(extInf.extXKey.URI, header, keyFile.getAbsolutePath(), null);
                    } catch (Exception e) {
                        throw new IOException("download encrypt key error: "+e.getMessage(), e);
                    }
                }
            }
            //下载ext-x-map的流
            if (extInf.extXMap != null) {
                try {
                    // The init map is fetched once per file name; SegmentTask.run later prepends
                    // it to each segment that refers to it.
                    File mapFile = new File(getTaskDir() + extInf.extXMap.getFileName());
                    if(!mapFile.exists()){
                        Map<String, String> ranges = new HashMap<>();
                        ranges.putAll(header);
                        if (extInf.extXMap.getByteRangeLength() > 0) {
                            // The Range end is inclusive: offset 100 with length 50 gives
                            // "bytes=100-149".
                            ranges.put("Range", "bytes=" + extInf.extXMap.getByteRangeOffset() + "-" + (extInf.extXMap.getByteRangeOffset() + extInf.extXMap.getByteRangeLength() - 1));
                        }
                        HttpUtils.downloadFile(extInf.extXMap.URI, ranges, mapFile.getAbsolutePath(), null);
                    }
                } catch (Exception e) {
                    throw new IOException("download ext-x-map error: "+e.getMessage());
                }
            }
        }

        List<SegmentTask> segmentTasks = new LinkedList<>();
        for (ExtInf extInf : m3u8.EXT_INF_LIST) {
            // Each segment gets its own copy of the headers, so an added Range never reaches the
            // shared plan headers or other segments.
            Map<String, String> ranges = new HashMap<>();
            ranges.putAll(header);
            if (extInf.getByteRangeLength() > 0) {
                ranges.put("Range", "bytes=" + extInf.getByteRangeOffset() + "-" + (extInf.getByteRangeOffset() + extInf.getByteRangeLength() - 1));
            }
            // Paths are built by plain concatenation, so getTaskDir must end with a separator.
            String filePath = getTaskDir() + extInf.getFileName();
            Log.d(TAG, "目标文件:"+filePath);
            segmentTasks.add(new SegmentTask(this, extInf, ranges, filePath));
        }
        return segmentTasks;
    }


    /**
     * 构建分离的视频、音频、字幕m3u8文件
     */
    public static M3U8MergeData buildMergeData(long planId, String dir) throws IOException {
        Plan plan = Plan.getPlan(planId);

        M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();


        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.plan = plan;

        //视频流文件
        M3U8 m3u8 = loadM3U8(dir, plan.url);
        // For a master playlist, the variant chosen in resolutionInfo is loaded from its own cache
        // entry, which parseSegments wrote under videoUrl.
        if(m3u8.isMaster()){
            m3u8 = loadM3U8(dir, resolutionInfo.videoUrl);
        }

        File videoFile = new File(dir + "video.m3u8");
        m3u8.toLocalM3U8File(videoFile, dir);

        boolean hasAudio = false;
        boolean hasSubtitle = false;
        if (resolutionInfo != null) {
            if (resolutionInfo.audio != null) {
                hasAudio = true;
            }
            hasSubtitle = !resolutionInfo.subtitleList.isEmpty();
        }
        // With video only, video.m3u8 itself is the merge input and no stream.m3u8 is written.
        if (!hasAudio && !hasSubtitle) {
            mergeData.m3u8File = videoFile;
            return mergeData;
        }

        //音频文件
        M3U8 audioM3u8 = null;
        File audioFile = new File(dir + "audio.m3u8");
        if (hasAudio) {
            audioM3u8 = loadM3U8(dir, resolutionInfo.audio.URI);
            //保存音频m3u8到本地
            audioM3u8.toLocalM3U8File(audioFile, dir);
        }

        //字幕文件
        List<File> subtitleFiles = new LinkedList<>();
        for (ExtXMedia xMedia : resolutionInfo.subtitleList) {
            String lang;
            // A NAME such as "English" gives "eng.m3u8"; shorter or empty names fall back to the
            // lowercased LANGUAGE, and two tracks with the same prefix map to the same file.
            if(StringUtils.isNotEmpty(xMedia.NAME) && xMedia.NAME.length()>=3){
                lang = xMedia.NAME.substring(0, 3).toLowerCase();
            }else{
                lang = xMedia.LANGUAGE.toLowerCase();
            }
            File subtitleFile = new File(dir + lang + ".m3u8");
            M3U8 subtitle = loadM3U8(dir, xMedia.URI);
            //保存字幕m3u8到本地
            subtitle.toLocalM3U8File(subtitleFile, dir);
            // Only subtitle playlists that actually ended up on disk are passed to the merge.
            if(subtitleFile.exists()){
                subtitleFiles.add(subtitleFile);
            }
        }

        //合成视频流文件
        File streamFile = new File(dir + "stream.m3u8");
        FileUtils2.deleteFile(streamFile);
        StringBuilder sb = new StringBuilder();
        // Writes a minimal master playlist with one variant pointing at video.m3u8; when
        // audio.m3u8 exists, it adds the audio group "AudioGroup", which the variant references
        // through AUDIO.
        sb.append("#EXTM3U");
        sb.append("\n");
        sb.append("#EXT-X-VERSION:5");
        sb.append("\n");
        sb.append("#EXT-X-STREAM-INF:CODECS=\"");
        sb.append(resolutionInfo.videoCODECS);
        sb.append("\",BANDWIDTH=");
        sb.append(resolutionInfo.videoBANDWIDTH);
        if (audioFile.exists()) {
            sb.append(",AUDIO=\"").append("AudioGroup").append("\"");
        }
        sb.append("\n");
        sb.append(videoFile.getName());
        if (audioFile.exists()) {
            sb.append("\n");
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"AudioGroup\",NAME=\"Audio\",URI=\"").append(audioFile.getName()).append("\"");
        }
        FileUtils.writeStringToFile(streamFile, sb.toString(), StandardCharsets.UTF_8);

        Log.d(TAG, "生成stream.m3u8: " + sb.toString());
        Log.d(TAG, "下载完成开始合并");

        mergeData.m3u8File = streamFile;
        mergeData.subtitleFileList = subtitleFiles;
        return mergeData;
    }

    /**
     * Synchronized so the size check and startSaving() see a consistent count. A failed segment is
     * resubmitted up to five times; after that the task fails.
     */
    private synchronized void onSegmentFinished(SegmentTask segmentTask, boolean success) {
        if (success) {
            segmentTasks.add(segmentTask);
            if (segmentTasks.size() >= totalCount) {
                startSaving();
            }
        } else if (segmentTask.retryCount < 5) {
            segmentTask.retryCount++;
            if (executor != null)
                executor.submit(segmentTask);
        } else if (isRunning()) {
            handleError(new IOException("download segment failed: " + segmentTask.segment.url));
        }
    }

    /**
     * Returns null when no cache file exists; prepareTasks and buildMergeData call methods on the
     * result directly, so they rely on the plan url's playlist already being cached.
     */
    public static M3U8 loadM3U8(String dir, String url) throws IOException {
        File file = new File(dir + SpeedFormatter.md5(url) + ".json");
        if (!file.exists()) {
            return null;
        }
        String content = FileUtils.readFileToString(file, "utf-8");
        return JSON.parseObject(content, M3U8.class);
    }

    public static void saveM3U8(String dir, String url, M3U8 m3u8) throws IOException {
        // An empty url falls back to the playlist's own m3u8Url as the cache key.
        if (StringUtils.isEmpty(url)) url = m3u8.m3u8Url;
        File file = new File(dir + SpeedFormatter.md5(url) + ".json");
        String content = JSON.toJSONString(m3u8);
        FileUtils.writeStringToFile(file, content, "utf-8");
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException {
        M3U8MergeData mergeData = buildMergeData(getTaskId(), getTaskDir());
        Log.d(TAG, "下载完成开始合并");
        AttributeParser.merge(getContext(), getTaskId(), mergeData, consumer);
    }

    @Override
    protected void resetState(Plan plan) {
        // Clearing both lets prepareTasks recount finished segments from the files on disk.
        totalCount = 0;
        segmentTasks.clear();
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // The first call only takes a snapshot; after that, speed is the byte delta between calls,
        // e.g. 5,000,000 then 5,400,000 reports 400,000. Progress 30 of 120 gives 30*100/120 = 25
        // and "30 / 120", updated only when bytes grew.
        if(lastDownloaded==0){
            lastDownloaded = getDownloadedBytes();
            return;
        }
        long current = getDownloadedBytes();
        long downloadSize = current - lastDownloaded;
        lastDownloaded = current;
        if (downloadSize > 0) {
            int total = totalCount;
            int count = segmentTasks.size();
            int progress = count * 100 / total;
            String text = count + " / " + total;
            progressInfo.setProgress(progress, text);
            progressInfo.setSpeed(downloadSize);
        }
    }

    @Override
    protected void prepareTasks(Plan plan) throws IOException {
        List<SegmentTask> tasks = new LinkedList<>();

        M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();

        // Whether the plan url is a master playlist decides if the selected variant or the plan
        // url itself supplies the video segments.
        M3U8 masterM3U8 = loadM3U8(getTaskDir(), plan.url);
        if(masterM3U8.isMaster()){
            tasks.addAll(parseSegments(resolutionInfo.videoUrl, plan.getHeader()));
        }else{
            tasks.addAll(parseSegments(plan.url, plan.getHeader()));
        }
        if (resolutionInfo != null) {
            if (resolutionInfo.audio != null) {
                tasks.addAll(parseSegments(resolutionInfo.audio.URI, plan.getHeader()));
            }
            for (ExtXMedia xMedia : resolutionInfo.subtitleList) {
                tasks.addAll(parseSegments(xMedia.URI, plan.getHeader()));
            }
        }

        // The count is set before any submit, so an early completion compares against the full
        // total.
        totalCount = tasks.size();
        executor = Executors.newFixedThreadPool(AppConfig.getInstance().getConfig().threadNumber);
        for (SegmentTask task : tasks) {
            //本地文件存在，直接完成
            if (new File(SegmentTask.getFilePath(task)).exists()) {
                segmentTasks.add(task);
                Log.d(TAG, "下载任务已完成:" + SegmentTask.getSegment(task).url);
            } else {
                executor.submit(task);
                Log.d(TAG, "提交下载任务:" + SegmentTask.getSegment(task).url);
            }
        }
        // Covers the case where every segment was already on disk and no callback would fire,
        // including zero jobs, since 0 >= 0.
        if (segmentTasks.size() >= totalCount) {
            startSaving();
        }
    }

    @Override
    protected void shutdownExecutor() {
        ExecutorUtils.shutdownAsync(executor);
    }


    private static class SegmentTask implements Runnable {
        private ExtInf segment;
        private Map<String, String> headers;
        private String filePath;
        private HlsDownloadTask owner;
        /**
         * Changed only inside the owner's synchronized handler.
         */
        private int retryCount = 0;

        public SegmentTask(HlsDownloadTask owner, ExtInf segment, Map<String, String> headers, String filePath) {
            this.owner = owner;
            this.segment = segment;
            this.headers = headers;
            this.filePath = filePath;
        }

        static ExtInf getSegment(SegmentTask task) {
            return task.segment;
        }

        static String getFilePath(SegmentTask task) {
            return task.filePath;
        }

        //更新文件下载进度
        private void reportProgress(Long downloadSize) {
            //长度加给总长度
            owner.addDownloadedBytes(downloadSize);
        }

        public void run() {
            // Downloading into a temp name keeps the final path absent until the segment is
            // complete, which the existence check in prepareTasks relies on.
            File tempFile = new File(filePath + "_downloading");
            FileUtils2.deleteFile(tempFile);
            try {
                HttpUtils.downloadFile(segment.url, headers, tempFile.getAbsolutePath(), (receivedSize) -> reportProgress(receivedSize));
                //合并ext-x-map文件
                if (segment.extXMap != null) {
                    // The map file parseSegments stored in the same directory is written first and
                    // the segment bytes are appended, and the result replaces the temp file.
                    File tempMapFile = new File(tempFile.getParent() + "/" + segment.extXMap.getFileName());
                    if (tempMapFile.exists()) {
                        File tempMapMergeFile = new File(filePath + "_map_merge");
                        FileUtils2.deleteFile(tempMapMergeFile);
                        FileUtils.writeByteArrayToFile(tempMapMergeFile, FileUtils.readFileToByteArray(tempMapFile), false);
                        FileUtils.writeByteArrayToFile(tempMapMergeFile, FileUtils.readFileToByteArray(tempFile), true);
                        tempFile.delete();
                        tempMapMergeFile.renameTo(tempFile);
                    }
                }
                //ext-x-key解密
                if (segment.extXKey != null) {
                    // Encrypted segments are decrypted from the temp file into the final path;
                    // plain ones are simply renamed.
                    AppConfig.getInstance().decrypt(tempFile, new File(filePath), segment.extXKey);
                    tempFile.delete();
                } else {
                    tempFile.renameTo(new File(filePath));
                }
                notifySegmentDone(owner, this, true);
            } catch (Exception e) {
                e.printStackTrace();
                // Every failure, a ProtocolException too, is retried, since the segment file is
                // missing.
                notifySegmentDone(owner, this, false);
            }
        }
    }
}
