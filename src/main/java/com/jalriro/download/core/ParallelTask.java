/*
 * Downloads one file over HTTP as a series of byte ranges fetched in parallel, then hands the
 * parts to the base class to be joined in order. prepareTasks asks for the Content-Length, and in
 * the callback createParts splits that length into ranges. It creates one RangeChunkJob per range
 * and submits those whose part file is not yet on disk. Jobs report through notifyJobDone into the
 * synchronized onJobFinished, which resubmits failures (up to five times, then the task fails) and
 * calls startSaving once completedJobs matches the number of ranges. produceParts then returns the
 * existing part files in range order.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.ExecutorUtils;
import com.jalriro.common.util.HttpUtils;
import com.jalriro.download.component.DownloadService;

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

/**
 * 分块并行下载任务
 * <p>
 * 将文件按字节范围分割为多个分块（chunk），通过多线程并行下载，每块大小约为 5MB。
 * </p>
 * <p>
 * 继承自 {@link DownloadTask} 抽象基类，实现分块下载的特定逻辑：
 * 1. 获取文件总大小
 * 2. 根据文件大小将文件分割为多个 5MB 分块
 * 3. 使用固定线程池并行下载所有分块
 * 4. 所有分块下载完成后，将分块文件列表交给基类按顺序拼接保存
 * </p>
 *
 * @see DownloadTask 抽象基类，提供线程管理和进度跟踪
 * @see DownloadService 下载服务
 * @see com.jalriro.common.util.HttpUtils 用于获取 Content-Length 和下载文件
 */
public final class ParallelTask extends DownloadTask {

    /** 日志标签 */
    private static final String TAG = "o";

    /**
     * 每个下载分块的字节范围列表
     * <p>
     * 数组的每个元素为 [起始字节, 结束字节]，最后一个分块的结束字节为 -1，
     * 表示从起始位置到文件末尾。
     * </p>
     */
    private List<long[]> byteRanges = Collections.synchronizedList(new LinkedList<>());

    /**
     * 已完成的下载任务列表
     * <p>
     * 包含所有已成功下载完成的 RangeChunkJob 实例。
     * 使用 Collections.synchronizedList 包装以保证多线程安全。
     * </p>
     */
    private List<RangeChunkJob> completedJobs = Collections.synchronizedList(new LinkedList<>());

    /**
     * 固定大小的线程池，用于执行分块下载任务
     * <p>
     * 线程数由 {@link AppConfig} 中的配置决定。
     * 线程池在 {@link #stopTask()} 方法中关闭。
     * </p>
     */
    private ExecutorService executor;

    /**
     * 最后一次上报进度时的已下载字节数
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
    public ParallelTask(DownloadService service, long taskId) {
        // The base constructor creates the task directory that partFilePath builds on.
        super(service, taskId);
    }

    /**
     * 供分块任务回调，通知指定的下载任务某个分块已结束
     *
     * @param task 分块下载任务
     * @param job  结束的分块任务
     * @param done 是否下载成功
     */
    static void notifyJobDone(ParallelTask task, RangeChunkJob job, boolean done) {
        // Forwards to the synchronized instance method, so counting and resubmission are
        // serialized on this task.
        task.onJobFinished(job, done);
    }

    /**
     * 回调方法，在单个分块下载结束时被调用
     * <p>
     * 成功时将任务添加到完成列表中，并检查是否可以开始保存（saving）操作；
     * 失败时将任务重新提交到线程池。
     * 注意使用 synchronized 关键字保证线程安全。
     * A job is resubmitted at most five times; after that the task fails.
     * </p>
     *
     * @param job  结束的分块下载任务
     * @param done 是否下载成功
     */
    synchronized private void onJobFinished(RangeChunkJob job, boolean done) {
        if(done){
            completedJobs.add(job);
            // 检查是否所有任务都已完成
            if (completedJobs.size() >= byteRanges.size()) {
                // byteRanges.size() is the total. startSaving reports progress, starts the save on
                // a new thread and stops the pool.
                startSaving();  // 开始合并输出
            }
        }else if(job.retryCount < 5){
            job.retryCount++;
            // 下载失败，重试
            if(executor != null){
                // The same job object goes back into the pool; its run deletes the partial temp
                // file and requests its range again.
                executor.submit(job);
            }
        }else if(isRunning()){
            handleError(new IOException("download range failed: " + job.headers.get("Range")));
        }
    }

    /**
     * 获取指定字节范围对应的本地文件路径
     * <p>
     * 文件命名规则为：{起始字节}_{结束字节}，使用下划线分隔。
     * 当结束字节为 -1 时，文件名为 {起始字节}_（表示到文件末尾）。
     * </p>
     *
     * @param start 起始字节位置
     * @param end   结束字节位置（-1 表示到文件末尾）
     * @return 本地文件路径
     */
    private String partFilePath(long start, long end) {
        String path;
        // The open-ended last range gets a trailing underscore: start 10485762 gives 10485762_,
        // while the bounded range 0 to 5242880 gives 0_5242880.
        if (end == -1) {
            path = getTaskDir() + start + "_";
        } else {
            path = getTaskDir() + start + "_" + end;
        }
        return path;
    }

    /**
     * 将文件按字节范围分割为多个分块并创建下载任务
     * <p>
     * 分块策略：每个分块大小约为 5MB（5 * 1024 * 1024 字节），
     * 最后一个分块的结束字节设为 -1，表示从起始位置到文件的末尾。
     * 已存在的分块文件会被直接标记为完成，跳过重复下载。
     * </p>
     *
     * @param contentLength 文件的总字节长度
     */
    private void createParts(Plan plan, Long contentLength) {
        // 无法获取文件大小时直接报错
        if (contentLength <= 0) {
            // A length of zero or less stops the split before any range, pool or job is created.
            throw new RuntimeException("fail to read content length");
        }
        // 逐块切分文件，每个分块 5MB
        long partSize = 5 * 1024 * 1024;
        long start = 0;
        long end = partSize;
        boolean last = false;
        while (true) {
            // Ranges are inclusive at both ends. For a length of 12000000 the loop adds [0,
            // 5242880] and [5242881, 10485761]; the next end, 15728642, exceeds the length, so the
            // last range becomes [10485762, -1]. A range that reaches the last byte is the last one.
            if (end >= contentLength - 1) {
                end = -1;
                last = true;
            }
            // 记录每个分块的 [起始字节, 结束字节] 范围
            byteRanges.add(new long[]{start, end});
            if (last) {
                break;
            }
            // Each range starts one past the previous inclusive end, and the end moves by partSize
            // + 1, so every bounded range holds partSize + 1 bytes.
            start = end + 1;
            end += partSize + 1;
        }

        // 创建固定大小的线程池并为每个分块创建下载任务
        executor = Executors.newFixedThreadPool(AppConfig.getInstance().getConfig().threadNumber);
        for (long[] range : byteRanges) {
            String partFilePath = partFilePath(range[0], range[1]);
            RangeChunkJob job = new RangeChunkJob(ParallelTask.this, plan.url, plan.getHeader(), range[0], range[1], partFilePath);
            File file = new File(partFilePath);
            // Jobs write to a _downloading file and rename it only after a full download, so an
            // existing part file counts as finished.
            if (file.exists()) {
                // 该分块已下载，直接标记为完成
                completedJobs.add(job);
                Log.d(TAG, "下载任务已完成:" + range[0] + "-" + range[1]);
            } else {
                executor.submit(job);
                Log.d(TAG, "提交下载任务:" + range[0] + "-" + range[1]);
            }
        }
        // Every part already on disk: no job runs, so saving starts here.
        if (completedJobs.size() >= byteRanges.size()) {
            startSaving();
        }
    }

    /**
     * 处理分块下载完成后的保存操作
     * <p>
     * 将所有分块文件收集到一个列表中交给结果回调，
     * 由基类按顺序将这些分块文件拼接为最终的输出文件。
     * </p>
     *
     * @param resultConsumer 处理结果的消费者
     */
    @Override
    protected void produceParts(Consumer<TaskResult> resultConsumer) {
        // 收集所有已下载的分块文件
        List<File> parts = new LinkedList<>();
        // Iterating byteRanges keeps ascending start order, and saveResult concatenates in that
        // order. A missing part is skipped, not reported.
        for (long[] range : byteRanges) {
            String partFilePath = partFilePath(range[0], range[1]);
            File file = new File(partFilePath);
            if (file.exists()) {
                parts.add(file);
            }
        }
        // 将分块文件列表交给结果回调
        resultConsumer.accept(new TaskResult(parts));
    }

    /**
     * 重置分块下载任务的状态
     */
    @Override
    protected void resetState(Plan plan) {
        // 清空完成列表
        completedJobs.clear();
        // createParts fills the ranges again
        byteRanges.clear();
    }

    /**
     * 更新分块下载的进度
     */
    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // 首次调用，记录基础字节数
        if (lastBytes == 0) {
            // The first call only records a baseline; while the counter is still zero, every call
            // ends here.
            lastBytes = getDownloadedBytes();
            return;
        }
        long currentBytes = getDownloadedBytes();
        // Bytes since the last report, passed on as the speed value.
        long deltaBytes = currentBytes - lastBytes;
        lastBytes = currentBytes;
        if (deltaBytes > 0) {
            // 更新分块完成进度和增量字节数
            int taskCount = completedJobs.size();
            // Progress counts finished ranges with integer division: 2 of 3 gives 66 and the text
            // 2 / 3.
            progressInfo.setProgress((taskCount * 100 / byteRanges.size()), taskCount + " / " + byteRanges.size());
            progressInfo.setSpeed(deltaBytes);
        }
    }

    /**
     * 解析并准备分块下载
     * <p>
     * 首先获取文件总大小（Content-Length），
     * 然后调用 createParts 方法将文件分割为多个 5MB 的分块。
     * 如果获取到的大小无效，则抛出异常终止下载。
     * </p>
     */
    @Override
    protected void prepareTasks(Plan plan) {
        // createParts runs from the callback with the length HttpUtils reports for the plan's URL
        // and headers.
        HttpUtils.fetchContentLength(plan.url, plan.getHeader(), length -> createParts(plan, length));
    }

    /**
     * 关闭线程池
     */
    @Override
    protected void shutdownExecutor() {
        ExecutorUtils.shutdownAsync(executor);
    }

    /**
     * 单个分块下载任务
     * <p>
     * 实现 {@link Runnable} 接口，负责下载指定字节范围的文件分块。
     * 通过 HTTP Range 请求头指定下载范围。
     * 下载过程中使用 _downloading 后缀的临时文件，完成后再重命名为正式名称。
     * </p>
     */
    private static class RangeChunkJob implements Runnable {
        /** 所属的下载任务实例，用于通知完成和累计进度 */
        private ParallelTask owner;
        /** 要下载的文件 URL */
        private String url;
        /** HTTP 请求头 */
        private Map<String, String> headers;
        /** 起始字节位置 */
        private long start;
        /** 结束字节位置（-1 表示到文件末尾） */
        private long end;
        /** 保存到本地的文件路径 */
        private String filePath;
        /** Retries so far; onJobFinished allows five */
        private int retryCount = 0;

        public RangeChunkJob(ParallelTask owner, String url, Map<String, String> headers, long start, long end, String filePath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.start = start;
            this.end = end;
            this.filePath = filePath;
        }

        /**
         * 通知所属的下载任务累加已下载的字节数
         *
         * @param bytes 新下载的字节数
         */
        private void addProgress(Long bytes) {
            owner.addDownloadedBytes(bytes);
        }

        /**
         * 执行下载任务
         * <p>
         * 1. 在文件名后添加 _downloading 后缀作为临时文件开始下载
         * 2. 设置 HTTP Range 请求头以指定下载的字节范围
         * 3. 下载成功后将临时文件重命名为正式文件名
         * 4. 如果下载失败，由所属任务重新提交
         * 5. 调用 ParallelTask.notifyJobDone 通知任务结束
         * </p>
         */
        @Override
        public void run() {
            // Stays true unless the download throws an IOException.
            boolean ret = true;
            // 使用 _downloading 后缀的临时文件，防止与最终文件名冲突
            File tempFile = new File(filePath + "_downloading");
            if (tempFile.exists()){
                // A partial temp file from an earlier attempt is removed, so this attempt never
                // starts on top of it.
                tempFile.delete();
            }
            // 设置 HTTP Range 请求头，指定分块范围
            if (end > 0) {
                // A bounded inclusive range, written into this job's headers map, which is the one
                // plan.getHeader() returned.
                headers.put("Range", "bytes=" + start + "-" + end);
            } else {
                // The last range, with end -1, asks for everything from start to the end of the
                // file.
                headers.put("Range", "bytes=" + start + "-");
            }
            try {
                // 执行文件下载，传入进度回调
                HttpUtils.downloadFile(url, headers, tempFile.getAbsolutePath(), this::addProgress);
                // 下载成功后将临时文件重命名为正式文件
                tempFile.renameTo(new File(filePath));
            } catch (IOException e) {
                // An IOException makes onJobFinished resubmit this job, at most five times.
                ret = false;
                e.printStackTrace();
            }
            // 通知所属下载任务此分块已结束
            ParallelTask.notifyJobDone(owner, this, ret);
        }
    }
}
