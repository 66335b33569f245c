/*
 * Downloads a DASH stream chosen by the task's plan as many separate segment files, then hands
 * them to FfmpegMerger. prepareTasks reads the saved manifest and builds one DashSegmentJob per
 * video and audio segment. It skips segments whose final file already exists and submits the rest
 * to a fixed thread pool. Each job reports back through notifyJobDone into the synchronized
 * onJobFinished, which counts completions against totalJobs and calls startSaving once every
 * segment is accounted for. produceParts then writes a trimmed video.mpd listing only the segment
 * files present in the task directory and passes it to the merger with the result callback.
 */
package com.jalriro.download.core;

import android.util.Log;

import app.merge.FfmpegMerger;

import com.jalriro.common.util.ExecutorUtils;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.LogUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.ContentProtection;
import com.jalriro.download.mpd.Initialization;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.MediaInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Period;
import com.jalriro.download.mpd.Representation;
import com.jalriro.download.mpd.SegmentBase;
import com.jalriro.download.mpd.SegmentList;
import com.jalriro.download.mpd.SegmentTemplate;
import com.jalriro.download.mpd.SegmentURL;

import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * DASH 流下载任务
 * <p>
 * 并行下载 DASH 格式的视频和音频片段，下载完成后生成合并用的 MPD 清单文件，
 * 交由 {@link FfmpegMerger} 进行合并。
 * </p>
 * <p>
 * 继承自 {@link DownloadTask} 抽象类，实现 DASH 特定的下载逻辑：
 * 1. 读取 MPD 清单，提取视频和音频的分段 URL 列表
 * 2. 使用固定线程池并行下载所有分段文件
 * 3. 所有分段下载完成后，构建合并用 MPD 清单
 * 4. 调用 FfmpegMerger 合并生成最终文件
 * </p>
 *
 * @see DownloadTask 抽象基类，提供线程管理和进度跟踪
 * @see DownloadService 下载服务
 * @see MPDMergeData 合并数据传输对象
 * @see MPDResolutionInfo 解析度信息
 */
public final class MpdTask extends DownloadTask {

    /** 日志标签 */
    private static final String TAG = "l";

    /**
     * 固定大小的线程池，用于并行下载 DASH 片段
     * <p>
     * 线程数由 {@link AppConfig} 中的配置决定。
     * 池在 {@link #stopTask()} 方法中关闭。
     * </p>
     */
    private ExecutorService executor;

    /**
     * 已完成的 DASH 片段任务列表
     * <p>
     * Collections.synchronizedList 包装，支持多线程并发添加操作。
     * 当完成数量达到总任务数时，标记所有下载完成。
     * </p>
     */
    private List<DashSegmentJob> completedJobs = Collections.synchronizedList(new LinkedList<>());

    /**
     * 需要下载的 DASH 片段总数
     * <p>
     * volatile 关键字确保多线程间的可见性。
     * </p>
     */
    private volatile int totalJobs = 0;

    /**
     * 最后一次上报进度时的原始字节数
     * <p>
     * 用于计算增量字节数以推算下载速度。
     * </p>
     */
    private volatile long lastBytes = 0;

    /**
     * 构造函数
     *
     * @param service 关联的下载服务实例
     * @param taskId  任务 ID
     */
    public MpdTask(DownloadService service, long taskId) {
        // The base constructor resolves and creates the per-task directory, so getTaskDir() is
        // usable as soon as this returns.
        super(service, taskId);
    }

    /**
     * 供片段任务回调，通知指定的 MPD 任务某个片段已结束
     *
     * @param task MPD 任务
     * @param job  结束的片段任务
     * @param done 是否视为完成
     */
    static void notifyJobDone(MpdTask task, DashSegmentJob job, boolean done) {
        // Static entry point used by DashSegmentJob.run; it forwards to the synchronized instance
        // method, so completion counting and resubmission for one task are serialized on that task
        // object.
        task.onJobFinished(job, done);
    }

    /**
     * 将媒体分段添加到 SegmentList 元素
     * <p>
     * 根据 contentType 前缀和 URL 生成本地文件名，若输出目录中存在该文件，
     * 则在 SegmentList 元素中添加对应的 SegmentURL（媒体段）元素。
     * </p>
     *
     * @param segmentListElement   SegmentList 元素，用于添加 SegmentURL
     * @param outputDir            输出目录路径，用于检查文件是否存在
     * @param url                  分段文件的 URL
     * @param contentType          分段类型前缀（如 "video" 或 "audio"）
     */
    private static void addSegmentElement(Element segmentListElement, String outputDir, String url, String contentType) {
        // The name must match the one prepareTasks gives the downloaded file: contentType, an
        // underscore, then SpeedFormatter.getFileName of the same URL. Any other rule here would
        // make every exists check fail and leave the SegmentList empty.
        String fileName = contentType + "_" + SpeedFormatter.getFileName(url);
        // outputDir must end with a separator, as the task directory from resolveTaskDir does,
        // because the name is appended by plain concatenation.
        File file = new File(outputDir + fileName);
        // Segments that never reached disk are left out of the manifest instead of being
        // referenced as missing files.
        if (file.exists()) {
            Element segmentURL = segmentListElement.addElement("SegmentURL");
            // The media attribute holds only the bare file name, so the merged manifest refers to
            // segments relative to its own location, video.mpd in the same directory.
            segmentURL.addAttribute("media", fileName);
        }
    }

    /**
     * 构建用于合并的 MPD 清单文件
     * <p>
     * 根据原始 MPD 清单和实际下载的文件列表，构建一个经过过滤的
     * 新 MPD 文件，仅包含已下载成功的视频和音频分段。
     * </p>
     * <p>
     * MPD 结构说明：
     * - 根级元素 MPD，包含 cenc 命名空间定义
     * - Period（时段）元素，包含 duration 属性
     * - AdaptationSet（自适应集）组，包含加密信息
     * - Representation（表征）元素，包含 SegmentList
     * - Initialization（初始化段）或 SegmentURL（媒体段）
     * </p>
     *
     * @param id       任务 ID
     * @param outputDir 输出目录路径
     * @return MPD 合并数据，包含 MPD 文件和下载方案
     * @throws IOException 文件读写失败
     */
    public static MPDMergeData buildMergedMpd(long id, String outputDir) throws IOException {
        // 获取下载方案
        Plan plan = Plan.getPlan(id);

        // 获取解析出的视频和音频表征 ID
        MPDResolutionInfo mpdResolutionInfo = plan.getExtralMPDResolutionInfo();

        // 从输出目录中读取原始 MPD 清单
        Mpd mpd = Mpd.readMpdFromFile(outputDir, plan.url);

        // 创建新的 MPD XML 文档
        Document mainMPDDocument = DocumentHelper.createDocument();
        // The manifest is built from scratch rather than edited, so only the elements written
        // below end up in it.
        Element mpdElement = mainMPDDocument.addElement("MPD");
        FfmpegMerger.writeAttributes(mpd, mpdElement);
        // Declared because the ContentProtection elements below use the cenc:default_KID attribute
        // and the cenc:pssh element.
        mpdElement.addNamespace("cenc", "urn:mpeg:cenc:2013");

        // 添加 Period Element，包含 duration 属性
        Period sourcePeriod = mpd.period;
        Element periodElement = mpdElement.addElement("Period");
        // Only the duration is carried over from the source Period.
        periodElement.addAttribute("duration", sourcePeriod.duration);

        // 收集需要处理的视频和音频表征
        List<Representation> representationList = new LinkedList<>();
        // The plan's video representation always comes first. Audio is appended only when the plan
        // names an audio representation, so a video-only stream yields a single AdaptationSet.
        Representation main = mpd.getRepresentation(mpdResolutionInfo.videoRepresentationId, "video");
        representationList.add(main);
        if (StringUtils.isNotEmpty(mpdResolutionInfo.audioRepresentationId)) {
            Representation audio = mpd.getRepresentation(mpdResolutionInfo.audioRepresentationId, "audio");
            representationList.add(audio);
        }

        // 遍历所有表征，构建 XML 结构
        for (Representation representation : representationList) {
            // Each representation gets its own AdaptationSet in the output, carrying that set's
            // attributes and protection data but only this one representation.
            AdaptationSet adaptationSet = representation.adaptationSet;
            Element adaptationSetElement = periodElement.addElement("AdaptationSet");
            FfmpegMerger.writeAttributes(adaptationSet, adaptationSetElement);

            // 添加内容保护信息
            List<ContentProtection> contentProtectionList = adaptationSet.contentProtectionList;
            if (!contentProtectionList.isEmpty()) {
                for (ContentProtection contentProtection : contentProtectionList) {
                    Element cpElement = adaptationSetElement.addElement("ContentProtection");
                    cpElement.addAttribute("schemeIdUri", contentProtection.schemeIdUri);
                    cpElement.addAttribute("value", contentProtection.value);
                    // Values are copied as parsed; the pssh element is written only when the
                    // source had a non-empty value.
                    cpElement.addAttribute("cenc:default_KID", contentProtection.cenc__default_KID);
                    if (StringUtils.isNotEmpty(contentProtection.cenc__pssh)) {
                        cpElement.addElement("cenc:pssh").setText(contentProtection.cenc__pssh);
                    }
                }
            }

            Element representationElement = adaptationSetElement.addElement("Representation");
            FfmpegMerger.writeAttributes(representation, representationElement);

            // Whatever addressing the source used (SegmentBase, SegmentList or SegmentTemplate),
            // the output always describes the downloaded files as an explicit SegmentList of local
            // names.
            Element segmentListElement = representationElement.addElement("SegmentList");
            SegmentBase segmentBase = representation.segmentBase;
            if (segmentBase != null) {
                // A SegmentBase representation contributes its single media URL as one SegmentURL.
                addSegmentElement(segmentListElement, outputDir, segmentBase.media, representation.adaptationSet.contentType);
            }
            SegmentList segmentList = representation.segmentList;
            if (segmentList != null) {
                Initialization initialization = segmentList.initialization;
                if (initialization != null) {
                    // The initialization entry is added before any media entries, so it precedes
                    // them in the SegmentList.
                    addInitElement(segmentListElement, outputDir, initialization.sourceURL, representation.adaptationSet.contentType);
                }
                // Source order is kept, so segments appear in the order the original manifest
                // lists them.
                for (SegmentURL segmentURL : segmentList.segmentURLList) {
                    addSegmentElement(segmentListElement, outputDir, segmentURL.media, representation.adaptationSet.contentType);
                }
            }
            SegmentTemplate segmentTemplate = representation.segmentTemplate;
            if (segmentTemplate != null) {
                if (StringUtils.isNotEmpty(segmentTemplate.initialization)) {
                    addInitElement(segmentListElement, outputDir, segmentTemplate.initialization, representation.adaptationSet.contentType);
                }
                // segmentUrlList already holds concrete URLs for the template; each one is checked
                // for a local file exactly like an explicit list entry.
                for (String segmentUrl : segmentTemplate.segmentUrlList) {
                    addSegmentElement(segmentListElement, outputDir, segmentUrl, representation.adaptationSet.contentType);
                }
            }
        }

        // 生成 MPD 文件路径，并将 XML 内容写入文件
        File mpdFile = new File(outputDir + "video.mpd");
        // Removes a manifest left by an earlier attempt; the write below also replaces the content
        // because append is false.
        if (mpdFile.exists()) mpdFile.delete();

        String mpdString = mainMPDDocument.asXML();
        LogUtil.logChunkedDebug("aa", "生成合并MPD文件:" + mpdString);
        // Written as UTF-8 into the task directory, where the segment files named in it live.
        FileUtils.writeStringToFile(mpdFile, mpdString, "utf-8", false);

        // 封装并返回合并数据
        MPDMergeData mpdMergeData = new MPDMergeData();
        // The plan read at the start travels with the manifest file into FfmpegMerger.
        mpdMergeData.plan = plan;
        mpdMergeData.mpdFile = mpdFile;
        return mpdMergeData;
    }

    /**
     * 将初始化片段添加到 SegmentList 元素。
     * 若输出目录中存在对应的本地文件，则添加 Initialization 元素。
     */
    private static void addInitElement(Element segmentListElement, String outputDir, String sourceUrl, String contentType) {
        // Same naming rule as addSegmentElement and prepareTasks, so the init file is found under
        // the contentType prefix plus the file name of its URL.
        String fileName = contentType + "_" + SpeedFormatter.getFileName(sourceUrl);

        File file = new File(outputDir + fileName);
        // A missing init file simply leaves the Initialization element out.
        if (file.exists()) {
            Element initElement = segmentListElement.addElement("Initialization");
            initElement.addAttribute("sourceURL", fileName);  // sourceURL 属性指向文件名
        }
    }

    /**
     * 回调方法，在单个 DASH 片段下载结束时被调用
     * <p>
     * 完成时将任务添加到完成列表中，并检查是否可以开始合并操作；
     * 失败时将任务重新提交到线程池。
     * 注意使用 synchronized 关键字。
     * A job is resubmitted at most five times; after that the task fails.
     * </p>
     *
     * @param job  结束的 DASH 片段任务
     * @param done 是否视为完成
     */
    synchronized private void onJobFinished(DashSegmentJob job, boolean done) {
        if (done) {
            completedJobs.add(job);
            // 检查是否所有任务都已完成
            if (completedJobs.size() >= totalJobs) {
                // Reached when the last outstanding segment reports. startSaving also calls
                // stopTask, which shuts the pool down through ExecutorUtils.
                startSaving();  // 开始合并输出
            }
        } else if (job.retryCount < 5) {
            job.retryCount++;
            // A failed job is resubmitted as the same object; its run method deletes any partial
            // temp file and downloads again from the start. The null check covers a pool that has
            // not been created.
            if(executor != null){
                // 重试单个片段
                executor.submit(job);
            }
        } else if (isRunning()) {
            handleError(new IOException("download segment failed: " + job.url));
        }
    }

    /**
     * 处理 DASH 下载完成后的合并操作
     * <p>
     * 1. 构建 MPD 合并文件
     * 2. 交由 FfmpegMerger 异步合并生成最终文件
     * </p>
     *
     * @param resultConsumer 处理合并结果的消费者
     */
    @Override
    protected void produceParts(Consumer<TaskResult> resultConsumer) throws IOException {
        // The manifest is built from the files in the task directory, so it reflects exactly what
        // is on disk at this moment.
        MPDMergeData mpdMergeData = buildMergedMpd(getTaskId(), getTaskDir());
        Log.d(TAG, "下载完成开始合并");
        // 异步执行合并
        FfmpegMerger.mergeMpdAsync(getContext(), getTaskId(), mpdMergeData, resultConsumer);
    }

    /**
     * 重置 DASH 任务的状态
     */
    @Override
    protected void resetState(Plan plan) {
        // totalJobs is recomputed in prepareTasks. completedJobs must be cleared because
        // prepareTasks re-adds the finished segments it finds on disk; old entries would be
        // counted twice.
        totalJobs = 0;
        completedJobs.clear();
    }

    /**
     * 更新 DASH 下载进度
     */
    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // The first call only records a baseline and reports nothing, since there is no earlier
        // value to subtract. While no bytes have arrived, lastBytes stays zero and every call ends
        // here.
        if (lastBytes == 0) {
            lastBytes = getDownloadedBytes();
            return;
        }

        long currentBytes = getDownloadedBytes();
        // deltaBytes is the byte count since the previous report, and it is passed on as the
        // speed, so the unit is bytes per reporting interval.
        long deltaBytes = currentBytes - lastBytes;
        lastBytes = currentBytes;

        // When nothing new arrived, progress and speed keep their previous values.
        if (deltaBytes > 0) {
            int total = totalJobs;
            int taskCount = completedJobs.size();
            // Progress counts segments, not bytes, using integer division: 3 of 8 segments gives
            // 300 / 8 = 37 and the text 3 / 8.
            progressInfo.setProgress((taskCount * 100 / total), taskCount + " / " + total);
            progressInfo.setSpeed(deltaBytes);
        }
    }

    /**
     * 解析并准备 DASH 下载
     * <p>
     * 读取 MPD 清单文件，提取视频和音频的分段 URL 列表。
     * 创建 DASH 片段下载任务并提交到线程池执行。
     * 对于已下载的分段跳过重复下载。
     * </p>
     *
     * @throws IOException 文件读取失败
     */
    @Override
    protected void prepareTasks(Plan plan) throws IOException {
        // Reads the manifest saved in the task directory for the plan's URL; buildMergedMpd reads
        // the same file again later.
        Mpd mpd = Mpd.readMpdFromFile(getTaskDir(), plan.url);
        // The exception reaches runPrepare, which marks the plan Failed and stores this message as
        // its remark.
        if (mpd.isEncrypted()) { // 加密的 MPD 流不支持下载
            throw new UnsupportedOperationException("not support encrypted mpd now");
        }
        MPDResolutionInfo mpdResolutionInfo = plan.getExtralMPDResolutionInfo();
        List<MediaInfo> mediaList = new LinkedList<>();
        // Video segments come first, then audio. Each MediaInfo carries its contentType, which
        // becomes the file name prefix and keeps video and audio files with the same URL name
        // apart.
        mediaList.addAll(mpd.getMediaList(mpdResolutionInfo.videoRepresentationId, "video"));
        mediaList.addAll(mpd.getMediaList(mpdResolutionInfo.audioRepresentationId, "audio"));

        List<DashSegmentJob> pendingJobs = new LinkedList<>();
        for (MediaInfo mediaInfo : mediaList) {
            String dashSegmentUrl = mediaInfo.getMediaUrl();
            // Same naming rule as addSegmentElement and addInitElement, which look these files up
            // again when the merged manifest is built.
            String filePath = getTaskDir() + mediaInfo.contentType + "_" + SpeedFormatter.getFileName(dashSegmentUrl);
            DashSegmentJob job = new DashSegmentJob(MpdTask.this, dashSegmentUrl, plan.getHeader(), filePath);
            pendingJobs.add(job);
        }
        // Set before any job is submitted, so a job that finishes early compares against the real
        // total and cannot trigger saving too soon.
        totalJobs = pendingJobs.size();

        // 创建固定线程池并逐个提交下载任务（跳过已下载的分段）
        executor = Executors.newFixedThreadPool(AppConfig.getInstance().getConfig().threadNumber);
        for (DashSegmentJob job : pendingJobs) {
            // Jobs write to a _downloading file and rename it only after the download returns, so
            // an existing final file means the segment is complete.
            File file = new File(DashSegmentJob.getFilePath(job));
            if (file.exists()) {
                // 该分段已下载，直接标记为完成
                completedJobs.add(job);
                Log.d(TAG, "下载任务已完成:" + DashSegmentJob.getUrl(job));
            } else {
                executor.submit(job);
                Log.d(TAG, "提交下载任务:" + DashSegmentJob.getUrl(job));
            }
        }

        // 检查是否已经所有任务（包括跳过的）都已完成
        if (completedJobs.size() >= totalJobs) {
            // Needed when every segment was already on disk: no job runs, so onJobFinished would
            // never call startSaving.
            startSaving();
        }
    }

    /**
     * 关闭线程池
     */
    @Override
    protected void shutdownExecutor() {
        // Called from stopTask; the pool is shut down asynchronously through ExecutorUtils.
        ExecutorUtils.shutdownAsync(executor);
    }

    /**
     * DASH 片段下载任务类
     * <p>
     * 实现 {@link Runnable} 接口，负责下载 DASH 清单中的单个分段文件。
     * 采用 _downloading 后缀的临时文件策略。
     * </p>
     */
    private static class DashSegmentJob implements Runnable {
        /** 所属的 MPD 任务实例，用于通知完成和累计进度 */
        private MpdTask owner;
        /** DASH 片段的 URL */
        private String url;
        /** HTTP 请求头 */
        private Map<String, String> headers;
        /** 保存到本地的文件路径 */
        private String filePath;
        /** Retries so far; onJobFinished allows five */
        private int retryCount = 0;

        public static String getUrl(DashSegmentJob job) {
            return job.url;
        }

        public static String getFilePath(DashSegmentJob job){
            return job.filePath;
        }

        public DashSegmentJob(MpdTask owner, String dashSegmentUrl, Map<String, String> headers, String filePath) {
            this.owner = owner;
            this.url = dashSegmentUrl;
            this.headers = headers;
            this.filePath = filePath;
        }

        /**
         * 通知所属的 MPD 任务累加已下载的字节数
         *
         * @param bytes 新下载的字节数
         */
        private void addProgress(Long bytes) {
            // Runs on the pool thread for each progress report from HttpUtils.downloadFile; the
            // base class adds the value to an AtomicLong shared by all jobs.
            owner.addDownloadedBytes(bytes);
        }

        /**
         * 执行下载任务
         * <p>
         * 先下载到 _downloading 临时文件，成功后重命名为正式文件；
         * 失败时通知 MPD 任务重新提交。
         * </p>
         */
        @Override
        public void run() {
            // Starts as true, so only the catch block can mark the segment for another attempt.
            boolean success = true;
            // 使用 _downloading 后缀的临时文件
            File tempFile = new File(filePath + "_downloading");
            if (tempFile.exists()) {
                // A partial file left by an interrupted earlier attempt is removed, so this
                // attempt never starts on top of it.
                tempFile.delete();
            }
            try {
                // 执行文件下载，传入进度回调
                HttpUtils.downloadFile(url, headers, tempFile.getAbsolutePath(), this::addProgress);
                // 下载完成，将临时文件重命名为正式文件
                tempFile.renameTo(new File(filePath));
            } catch (Exception e) {
                // Any exception from the download, a ProtocolException too, marks the segment
                // failed, which makes onJobFinished resubmit it.
                success = false;
                e.printStackTrace();
            }
            // 通知所属的 MPD 任务此片段下载结束
            MpdTask.notifyJobDone(owner, this, success);
        }
    }
}
