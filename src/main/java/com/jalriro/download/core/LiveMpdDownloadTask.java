/*
 * Records a live DASH stream by polling its manifest until stopped or timed out, then writes a
 * static MPD over the downloaded segments for merging. resetState counts bytes already on disk and
 * creates an eight-thread pool and a fresh url cache, which prepareTasks needs. prepareTasks
 * replays mpd.json into the cache, then loops: it fetches the manifest, and for each video or
 * audio media url not yet cached it submits a LiveSegmentTask, caches the url and appends the
 * entry as a JSON line to mpd.json. Jobs report through notifyLiveSegment to the synchronized
 * onLiveSegmentResult. produceParts builds video.mpd from mpd.json and passes it to
 * FfmpegMerger.mergeMpdAsync.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.ExecutorUtils;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.LogUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.MediaInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;

import app.merge.FfmpegMerger;
import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class LiveMpdDownloadTask extends DownloadTask {

    private static final String TAG = "i";

    private ExecutorService executor;
    /**
     * Urls already queued or downloaded; replaced on each resetState and filled from mpd.json
     * before polling.
     */
    private volatile RecentUrlCache cache;

    public LiveMpdDownloadTask(DownloadService downloadService, long planId) {
        super(downloadService, planId);
    }

    /**
     * Static bridge that lets the nested job reach the owner's private synchronized handler.
     */
    static void notifyLiveSegment(LiveMpdDownloadTask task, LiveSegmentTask segmentTask, boolean success, long fileSize) {
        task.onLiveSegmentResult(segmentTask, success, fileSize);
    }

    /**
     * Lets the static nested job log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * mpd合并
     */
    public static MPDMergeData buildMergeData(long planId, String dir) throws IOException {
        Plan plan = Plan.getPlan(planId);

        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();

        // The top-level attributes come from the manifest that Mpd.readMpdFromFile reads for the
        // plan url.
        Mpd mpd = Mpd.readMpdFromFile(dir, plan.url);

        //create a xml document
        Document document = DocumentHelper.createDocument();
        //add mpd node
        Element mpdElement = document.addElement("MPD");
        FfmpegMerger.writeAttributes(mpd, mpdElement);
        //set type is static instead of dynamic
        mpdElement.addAttribute("type", "static");
        //add period node
        Branch periodElement = mpdElement.addElement("Period");

        List<Representation> representationList = new LinkedList<>();
        // Video is always included; audio only when an audio representation id was chosen.
        representationList.add(mpd.getRepresentation(resolutionInfo.videoRepresentationId, "video"));
        if (StringUtils.isNotEmpty(resolutionInfo.audioRepresentationId)) {
            representationList.add(mpd.getRepresentation(resolutionInfo.audioRepresentationId, "audio"));
        }
        for (Representation representation : representationList) {
            AdaptationSet adaptationSet = representation.adaptationSet;
            //add adaptationSet node
            Element adaptationSetElement = periodElement.addElement("AdaptationSet");
            FfmpegMerger.writeAttributes(adaptationSet, adaptationSetElement);
            //add presentation node
            Element presentElement = adaptationSetElement.addElement("Representation");
            FfmpegMerger.writeAttributes(representation, presentElement);
            //add segmentList node
            Branch segmentListElement = presentElement.addElement("SegmentList");

            // mpd.json is reread for each representation, and its lines are matched by the
            // adaptation set's contentType; lines that fail to parse are skipped.
            List<String> lines = FileUtils.readLines(new File(dir + "mpd.json"), "utf-8");
            for (String line : lines) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                MediaInfo mediaInfo;
                try {
                    mediaInfo = JSON.parseObject(line, MediaInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (mediaInfo.contentType.equals(adaptationSet.contentType)) {
                    File segmentFile = new File(mediaInfo.filePath);
                    // Only non-empty files on disk are listed, so segments that failed or were
                    // abandoned drop out of the result.
                    if(segmentFile.exists() && segmentFile.isFile() && segmentFile.length()>0){
                        // Segments are referenced by file name only, which works because video.mpd
                        // is written into the same directory.
                        if(StringUtils.isNotEmpty(mediaInfo.initialization)){
                            //add initialization node
                            Element initElement = segmentListElement.addElement("Initialization");
                            initElement.addAttribute("sourceURL", segmentFile.getName());
                        }
                        if(StringUtils.isNotEmpty(mediaInfo.media)){
                            //add media node
                            Element mediaElement = segmentListElement.addElement("SegmentURL");
                            mediaElement.addAttribute("media", segmentFile.getName());
                        }
                    }
                }
            }
        }

        File file = new File(dir + "video.mpd");
        if (file.exists()) {
            file.delete();
        }
        String text = document.asXML();
        LogUtil.logChunkedDebug("aa", "生成合并MPD文件:" + text);
        FileUtils.writeStringToFile(file, text, "utf-8", false);

        MPDMergeData data = new MPDMergeData();
        data.plan = plan;
        data.mpdFile = file;
        return data;
    }

    private synchronized void onLiveSegmentResult(LiveSegmentTask segmentTask, boolean success, long size) {
        // Results arriving after the task stopped are ignored.
        if (!isRunning()) return;
        if (success) {
            if (size > 0) {
                addDownloadedBytes(size);
                //直播不知道总大小，这里不传
                getProgressInfo().setProgress(0, SpeedFormatter.formatFileSize(getDownloadedBytes()));
            }
            //如果local文件已经存在，则不下载，size返回0
        } else {
            // The same job is resubmitted, so failures at counts 0 to 4 retry, giving six
            // attempts; after that the segment is skipped and recording goes on, and
            // buildMergeData later leaves it out because its file is missing.
            if (segmentTask.getRetryCount() < 5) {
                segmentTask.incrementRetry();
                executor.submit(segmentTask);
                Log.d(TAG, "直播下载res失败，进入重试， 当前重试次数:" + segmentTask.getRetryCount() + ", url=" + segmentTask.getUrl());
            } else {
                Log.d(TAG, "直播下载res失败，超过重试次数，跳过");
            }
        }
    }

    @Override
    protected void produceParts(Consumer<TaskResult> consumer) throws IOException {
        MPDMergeData mergeData = buildMergeData(getTaskId(), getTaskDir());
        Log.d(TAG, "下载完成开始合并");
        FfmpegMerger.mergeMpdAsync(getContext(), getTaskId(), mergeData, consumer);
    }

    @Override
    protected void resetState(Plan plan) {
        //重新初始化下载大小
        for (File f : new File(getTaskDir()).listFiles()) {
            if (f.getName().endsWith("_downloading") || f.getName().endsWith(".json")) {

            } else {
                addDownloadedBytes(f.length());
            }
        }
        executor = Executors.newFixedThreadPool(8);

        // Starts empty; prepareTasks refills it from mpd.json.
        cache = new RecentUrlCache();
        Log.d(TAG, "直播开始下载");
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        //直播数据无法知道进度
    }

    @Override
    protected void prepareTasks(Plan plan) throws IOException, InterruptedException {
        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();
        File file = new File(getTaskDir() + "mpd.json");
        // Replaying earlier entries keeps a resumed recording from queueing the same urls again.
        if (file.exists()) {
            List<String> lines = FileUtils.readLines(file, "utf-8");
            for (String line : lines) {
                if(StringUtils.isEmpty(line)){
                    continue;
                }
                try {
                    MediaInfo mediaInfo = JSON.parseObject(line, MediaInfo.class);
                    cache.add(mediaInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        Log.d(TAG, "直播读取本地video.json完成");

        // Start time of the current run of failed manifest fetches; zero means the last fetch
        // succeeded.
        long time = 0;
        while (isRunning()) {
            long sleepMillis = 3000;
            Mpd mpd = null;
            try {
                Log.d(TAG, "直播开始读取mpd");
                File tmpFile = new File(getTaskDir() + "tmp.mpd");
                String mpdUrl = HttpUtils.downloadFile(plan.url, plan.getHeader(), tmpFile.getAbsolutePath(), null);
                String xml = FileUtils.readFileToString(tmpFile, "utf-8");
                mpd = Mpd.parse(mpdUrl, xml);
                tmpFile.delete();
            } catch (Exception e) {
                Log.d(TAG, "直播读取mpd错误:" + e.getMessage());
                e.printStackTrace();
                //连续超时无数据，停止并合并
                if (time <= 0) {
                    time = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    if (now - time > AppConfig.getInstance().getConfig().liveTimeoutMillis && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        startSaving();
                        break;
                    }
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException ex) {
                    // An interrupt during the retry wait ends the loop without saving.
                    break;
                }
                continue;
            }

            // Re-checked after the fetch, since stopping may happen while the manifest downloads.
            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }
            if (mpd != null) {
                // An encrypted manifest ends polling by throwing out of prepareTasks.
                if(mpd.isEncrypted()){
                    throw new UnsupportedOperationException("not support encrypted mpd now");
                }

                Map<String, List<MediaInfo>> mediaInfoList = new HashMap<>();
                mediaInfoList.put("video", mpd.getMediaList(resolutionInfo.videoRepresentationId, "video"));
                mediaInfoList.put("audio", mpd.getMediaList(resolutionInfo.audioRepresentationId, "audio"));

                //下载初始化节点和media节点
                for(String mediaType : mediaInfoList.keySet()){
                    for(MediaInfo mediaInfo : mediaInfoList.get(mediaType)){
                        String mediaUrl = mediaInfo.getMediaUrl();
                        // The cache skips urls queued on earlier polls or earlier runs.
                        if (cache.contains(mediaUrl)) {
                            Log.d(TAG, "直播" + mediaUrl + "已经下载过");
                            continue;
                        }
                        if (executor != null) {
                            // The contentType prefix keeps video and audio segments with the same
                            // url file name from sharing a path.
                            String filePath = getTaskDir() + mediaInfo.contentType + "_" + SpeedFormatter.getFileName(mediaUrl);
                            LiveSegmentTask task = new LiveSegmentTask(this, mediaUrl, plan.getHeader(), filePath);
                            executor.submit(task);
                            try {
                                // The url is cached and appended to mpd.json right after
                                // submitting, before the download finishes; buildMergeData later
                                // keeps only files that exist.
                                cache.add(mediaInfo);
                                mediaInfo.filePath = filePath;
                                FileUtils.writeStringToFile(file, JSON.toJSONString(mediaInfo) + "\n", "utf-8", true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "直播下载media:" + mediaUrl);
                    }
                }
            } else {
                Log.d(TAG, "直播mpd为空");
            }
            if(mpd != null){
                // The next poll waits the manifest's minimum update period, e.g. 2 seconds gives
                // 2000 ms; otherwise it waits 3000 ms.
                sleepMillis = mpd.getMinimumUpdatePeriodSecond() * 1000L;
            }
            Thread.sleep(sleepMillis);
            // A successful poll ends any run of failures, so the timeout clock starts over.
            time = 0;
        }
        Log.d(TAG, "直播下载结束");
    }

    @Override
    protected void shutdownExecutor() {
        ExecutorUtils.shutdownAsync(executor);
    }


    /**
     * 存储最近的url，防止下载重复
     * Keeps every url of the recording: a manifest may list any number of them on each poll, and
     * a url dropped while still listed would be queued again.
     */
    private static class RecentUrlCache {

        private final int capacity = Integer.MAX_VALUE;
        private LinkedList<String> recentUrls;

        private RecentUrlCache() {
            recentUrls = new LinkedList<>();
        }

        /**
         * Null urls are not recorded.
         */
        public synchronized void add(MediaInfo mediaInfo) {
            String url = mediaInfo.getMediaUrl();
            if(url == null) return;
            recentUrls.add(url);
            if (recentUrls.size() > capacity) {
                recentUrls.removeFirst();
            }
        }

        /**
         * A linear scan over every recorded url.
         */
        public synchronized boolean contains(String url) {
            return recentUrls.contains(url);
        }
    }


    /**
     * 直播文件下载任务
     */
    private static class LiveSegmentTask implements Runnable {

        private LiveMpdDownloadTask owner;
        private String url;
        private Map<String, String> headers;
        private String filePath;
        private int retryCount = 0;

        public LiveSegmentTask(LiveMpdDownloadTask owner, String url, Map<String, String> headers, String filePath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.filePath = filePath;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Synchronized because the owner's handler reads and increments the count from pool
         * threads.
         */
        public synchronized int getRetryCount() {
            return retryCount;
        }

        public synchronized void incrementRetry() {
            retryCount++;
        }

        public void run() {
            // An existing final file reports success with size 0, since resetState already counted
            // its bytes.
            File check = new File(filePath);
            if (check.exists()) {
                notifyLiveSegment(owner, this, true, 0);
                return;
            }
            // Downloading into a temp name keeps the final path absent until complete, so an
            // interrupted download is fetched again next time.
            File tempFile = new File(filePath + "_downloading");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try {
                HttpUtils.downloadFile(url, headers, tempFile.getAbsolutePath(), null);
                Log.d(getTag(), "直播下载成功: " + url);
                File localFile = new File(filePath);
                tempFile.renameTo(localFile);

                // If the plan no longer exists, the file is deleted and no result is reported.
                Plan plan = Plan.getPlan(owner.getTaskId());
                if (plan != null) {
                    notifyLiveSegment(owner, this, true, localFile.length());
                } else {
                    //放弃下载，删除文件
                    localFile.delete();
                }
            } catch (Exception e) {
                Log.d(getTag(), "下载文件失败: " + url);
                e.printStackTrace();
                notifyLiveSegment(owner, this, false, 0);
                return;
            }
        }
    }

}
