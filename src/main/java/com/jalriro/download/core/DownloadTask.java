/*
 * Runs the shared lifecycle of a download task, while subclasses decide how the parts are fetched.
 * startDownload loads the plan, resets counters and calls the subclass's prepareTasks on a new
 * thread. Worker jobs add bytes through addDownloadedBytes and eventually call startSaving, which
 * reports progress, stops the subclass executor and runs produceParts on another thread. Its
 * callback, saveResult, copies or concatenates the output into the user's document tree, marks the
 * plan Finish, shows a notification, deletes the task directory and removes the task from the
 * service. Any failure goes to handleError, which marks the plan Failed, stops the task and
 * removes it.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.MetaDataUtil;
import com.jalriro.download.component.DownloadNotificationReceiver;
import com.jalriro.download.component.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;

/**
 * 下载任务基类 - 核心业务逻辑抽象层
 * <p>
 * 定义了下载任务的完整生命周期，包括资源的准备、并行下载、结果处理和资源清理。
 * 子类（如 {@link ParallelTask}、{@link MpdTask}）只需专注于具体的下载策略，
 * 而公共的线程管理、进度跟踪和文件保存等逻辑由本类统一处理。
 * </p>
 *
 * @see ParallelTask 使用多线程分块下载普通文件
 * @see MpdTask 使用多线程下载 DASH 多媒体片段
 */
public abstract class DownloadTask {

    /** 日志标签 */
    private static final String TAG = "s";

    /** 下载方案 */
    public Plan plan;

    /** 任务进度信息，记录下载进度百分比、进度文本和下载速度 */
    private ProgressInfo progressInfo = new ProgressInfo();

    /** 任务运行状态标志，使用 volatile 关键字保证多线程可见性 */
    private volatile boolean running = false;

    /** 关联的下载服务实例，提供上下文和通知管理能力 */
    protected DownloadService service;

    /** 任务 ID，对应 Plan 的 ID */
    private long taskId;

    /**
     * 已下载的总字节数
     * <p>
     * 使用 {@link AtomicLong} 保证多线程并发访问的原子性。
     * 各子下载任务（如 RangeChunkJob、DashSegmentJob）通过 {@link #addDownloadedBytes(long)}
     * 方法累加已下载的字节数，用于计算下载速度和更新进度。
     * </p>
     */
    private AtomicLong downloadedBytes = new AtomicLong(0);

    /** 任务文件存储目录，用于存放下载的临时文件和分块 */
    private String taskDir;

    /**
     * 删除指定任务的所有下载临时文件
     * <p>
     * 定位 DOWNLOADS 目录下的 .tasks/{taskId} 并将整个目录递归删除。
     * </p>
     *
     * @param context 上下文，用于获取应用的数据目录
     * @param taskId  任务 ID，用于定位文件路径
     */
    public static void deleteTaskFiles(Context context, long taskId) {
        // resolveTaskDir creates the directory when it is missing, so an empty directory may be
        // created just before this check.
        File file = new File(resolveTaskDir(context, taskId));
        if (file.exists() && file.isDirectory()) {
            FileUtils2.deleteRecursively(file);
        }
    }

    /**
     * 解析任务的文件存储目录路径
     * <p>
     * 获取应用的 DOWNLOADS 目录，并在其下创建 .tasks/{taskId} 子目录。
     * </p>
     *
     * @param context 上下文，用于获取应用的数据目录
     * @param taskId  任务 ID
     * @return 任务文件存储目录的绝对路径（以 / 结尾）
     */
    public static String resolveTaskDir(Context context, long taskId) {
        File extFileDir = MetaDataUtil.getAppDir(context, Environment.DIRECTORY_DOWNLOADS);
        // Layout is the app downloads directory, then .tasks, then the task id, so each task's
        // parts live in their own directory.
        File file = new File(extFileDir.getAbsolutePath() + "/.tasks/" + taskId + "/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The trailing slash is added because callers append file names directly, as in
        // getTaskDir() + start + "_" + end.
        return file.getAbsolutePath() + "/";
    }

    /**
     * 构造函数
     *
     * @param service 下载服务实例
     * @param taskId  任务 ID
     */
    protected DownloadTask(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
        // getContext reads service, so service must be assigned before the directory is resolved
        // here.
        this.taskDir = resolveTaskDir(getContext(), taskId);
    }

    /**
     * 结果处理主方法（后台线程执行）
     * <p>
     * 由 {@link #startSaving()} 在新线程中调用，通过 {@link #produceParts(Consumer)}
     * 生成结果并在回调中保存；出错时交由 {@link #handleError(Exception)} 处理。
     * </p>
     */
    private void runTask() {
        // produceParts may call saveResult directly, as ParallelTask does, or pass it on, as
        // MpdTask does to FfmpegMerger; failures inside saveResult are handled there, not by this
        // catch.
        try {
            // 生成结果，并在回调中保存
            produceParts(this::saveResult);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * 处理下载结果并保存到用户指定的目录
     * <p>
     * 结果为单个文件或目录时，复制到目标位置；
     * 结果为分块文件列表时，按顺序拼接为目标文件。
     * 完成目标文件的创建后会更新 Plan 的状态为完成，并显示通知。
     * 处理完成后，清理临时文件。
     * </p>
     *
     * @param result 包含待保存文件的结果对象
     */
    private void saveResult(TaskResult result) {
        try {
            Log.d(TAG, "下载处理完成，开始另存为");
            // A null result ends silently: the status is left as it was and the task stays
            // registered with the service.
            if(result == null) return;
            if (result.error != null) {  // 处理错误情况
                // An error carried in the result is rethrown so it takes the same handleError path
                // as local failures.
                throw result.error;
            }
            // 从数据库获取方案信息
            Plan plan = Plan.getPlan(getTaskId());
            DocumentFile targetFile = null;

            // 单个文件或目录：复制到目标位置
            if (result.file != null) {
                if (result.file.isFile()) {
                    // plan.locationUri is a document tree URI, so the output is created through
                    // DocumentFile in that tree rather than at a plain file path.
                    DocumentFile tree = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri));
                    targetFile = tree.createFile(FileUtils2.getMimeType(plan.fileName), plan.fileName);
                    if (targetFile != null) {
                        FileUtils2.copyFileToUri(getContext(), result.file, targetFile.getUri(), null);
                    } else {
                        throw new IOException("fail to create file");
                    }
                } else {
                    // A directory result is named after the plan's file name with .torrent
                    // removed, so movie.torrent becomes movie; its children are then copied
                    // recursively.
                    String dirName = plan.fileName.replace(".torrent", "");
                    DocumentFile tree = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri));
                    targetFile = tree.createDirectory(dirName);
                    for (File resultFile : result.file.listFiles()) {
                        copyTree(getContext(), targetFile, resultFile);
                    }
                }
            }

            // 分块文件列表：按顺序拼接为目标文件
            if (result.files != null) {
                // The status shows Merging while the parts are concatenated.
                Plan.updateStatus(getTaskId(), "Merging");
                DocumentFile tree = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri));
                targetFile = tree.createFile(FileUtils2.getMimeType(plan.fileName), plan.fileName);

                // Closed after all parts are copied, and also when a copy throws (the exception
                // then goes to the outer catch).
                try (OutputStream outputStream = getContext().getContentResolver().openOutputStream(targetFile.getUri())) {
                    // 遍历所有下载的分块文件
                    for (File part : result.files) {
                        // Missing or empty parts are skipped, and each part is deleted right after
                        // it is appended; the list order decides the byte order of the output.
                        if (part.exists() && part.isFile() && part.length() > 0) {
                            try (FileInputStream fis = new FileInputStream(part)) {
                                // 将分块文件的内容复制到（输出）合并文件中
                                IOUtils.copyLarge(fis, outputStream);
                            }
                            part.delete();
                        }
                    }
                }
            }

            Log.d(TAG, "下载文件保存完成");
            // targetFile stays null when the result had neither file nor files.
            Plan.updateTarget(getTaskId(), targetFile);

            // 更新方案为已完成
            Plan.updateStatus(taskId, "Finish");
            // 显示完成通知
            DownloadNotificationReceiver.showCompleteNotification(service, Plan.getPlan(taskId));
            // Deleting the task directory removes parts, temp files and, for DASH, the generated
            // manifest.
            deleteTaskFiles(getContext(), taskId);
            // 从服务中移除此任务
            service.removeTask(taskId, false);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * 任务准备方法（后台线程执行）
     * <p>
     * 由 {@link #startDownload()} 在新线程中调用，执行子类的 {@link #prepareTasks(Plan)}。
     * 如果准备过程出错，则交由 {@link #handleError(Exception)} 处理。
     * </p>
     */
    private void runPrepare(Plan plan) {
        try {
            // Exceptions from the subclass, such as the encrypted manifest check, end here.
            prepareTasks(plan);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * 错误处理方法
     * <p>
     * 当下载流程发生异常时被调用，执行以下操作：
     * 1. 打印错误堆栈信息并记录备注
     * 2. 更新方案状态为失败
     * 3. 停止任务执行
     * 4. 通知服务移除此任务
     * </p>
     *
     * @param e 需要被处理的异常
     */
    protected void handleError(Exception e) {
        if (e != null) {
            e.printStackTrace();
            // A FileNotFoundException gets a fixed remark. Other exceptions set the remark only
            // when their message is non-empty, so an earlier remark otherwise stays.
            if (e instanceof FileNotFoundException) {
                Plan.updateRemark(getTaskId(), "file not found 404");
            } else {
                String msg = e.getMessage();
                if(StringUtils.isNotEmpty(msg)) {
                    Plan.updateRemark(getTaskId(), msg);
                }
            }
        }
        // The plan is marked Failed even when e is null.
        Plan.updateStatus(taskId, "Failed");
        // stopTask shuts down the subclass's pool before the service drops the task.
        stopTask();
        service.removeTask(taskId, false);
    }

    /**
     * 递归地将本地文件或目录复制到目标目录中
     */
    private void copyTree(Context context, DocumentFile targetDir, File source) {
        // Checked exceptions from copying, such as the IOException below, leave through
        // sneakyThrow, so this method needs no throws clause; saveResult catches them as
        // Exception.
        try {
            if (source.isFile()) {
                DocumentFile file = targetDir.createFile(FileUtils2.getMimeType(source.getName()), source.getName());
                if (file != null) {
                    FileUtils2.copyFileToUri(context, source, file.getUri(), null);
                } else {
                    throw new IOException("fail to create file");
                }
            } else {
                DocumentFile dir = targetDir.createDirectory(source.getName());
                File[] children = source.listFiles();
                // listFiles returns null when the directory cannot be read; the created directory
                // is then left empty.
                if (children == null) return;
                for (File child : children)
                    copyTree(context, dir, child);
            }
        } catch (Throwable t) {
            // 原样抛出异常，不做包装
            throw sneakyThrow(t);
        }
    }

    /**
     * 累加已下载的字节数
     * <p>
     * 此方法由各子下载任务（RangeChunkJob、DashSegmentJob）在下载过程中调用，
     * 传入新增加的字节数。
     * 使用 {@link AtomicLong#addAndGet(long)} 保证线程安全。
     * </p>
     *
     * @param extraBytes 新下载的字节数
     */
    public void addDownloadedBytes(long extraBytes) {
        // Called concurrently by worker threads; addAndGet keeps concurrent additions from being
        // lost.
        downloadedBytes.addAndGet(extraBytes);
    }

    /**
     * 获取应用上下文（从服务中获取）
     *
     * @return 应用级别的上下文实例
     */
    public Context getContext() {
        // The application context, not the service itself, is what DocumentFile and the content
        // resolver receive.
        return service.getApplicationContext();
    }

    /**
     * 获取任务文件存储目录
     *
     * @return 任务目录的绝对路径
     */
    public String getTaskDir() {
        return taskDir;
    }

    /**
     * 获取当前已下载的总字节数
     *
     * @return 已下载的字节数
     */
    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    /**
     * 获取任务进度信息对象
     *
     * @return 进度信息，包含下载进度和速度
     */
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * 查询任务是否正在运行
     *
     * @return true 表示正在执行下载，false 表示已停止或完成
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * 启动结果处理流程（将下载的文件保存到目标位置）
     * <p>
     * 上报进度后在新线程中触发 {@link #runTask()}，然后停止任务。
     * </p>
     */
    public void startSaving() {
        // Progress is reported first, so the final counts are written before the task stops
        // running.
        reportProgress();
        // 子线程保存文件
        new Thread(this::runTask).start();
        // 停止任务并关闭线程池
        stopTask();
    }

    /**
     * 启动下载任务
     * <p>
     * 读取方案数据并初始化进度信息，重置已下载字节数，然后在子线程中调用 {@link #runPrepare(Plan)}。
     * 如果找不到对应的方案记录，则直接返回不执行任何操作。
     * </p>
     */
    public void startDownload() {
        // Returns without starting anything when the plan no longer exists.
        Plan plan = Plan.getPlan(getTaskId());
        if(plan == null) return;

        // 使用方案中已保存的进度信息初始化
        this.progressInfo.setProgress(plan.progress, plan.progressText);

        // 重置已下载字节数
        this.downloadedBytes = new AtomicLong(0);

        // 标记任务为运行状态
        this.running = true;

        // 根据下载任务的状态重置下载任务
        this.resetState(plan);

        // 在子线程中执行任务准备工作
        new Thread(() -> runPrepare(plan)).start();
    }

    /**
     * 停止任务，关闭线程池等资源
     * <p>
     * 将 running 标志设为 false，然后调用子类的 {@link #shutdownExecutor()} 释放资源。
     * </p>
     */
    public void stopTask() {
        // running is cleared before the executor shuts down, so isRunning reports false while the
        // shutdown proceeds.
        this.running = false;
        try{
            // Exceptions from shutting down are only printed, so callers such as handleError still
            // go on to removeTask.
            shutdownExecutor();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 上报下载进度
     * <p>
     * 由子类计算最新的进度信息，写入数据库，并通知服务刷新通知栏显示。
     * </p>
     */
    public void reportProgress() {
        // Logged before updateProgress runs, so the line shows the values from the previous
        // report.
        Log.d(TAG, "进度: " + JSON.toJSONString(progressInfo));

        // 由子类计算最新的进度信息
        updateProgress(progressInfo);

        // 将进度信息持久化到数据库
        Plan.updateProgress(getTaskId(), progressInfo.getSpeed(), progressInfo.getProgress(), progressInfo.getProgressText());

        // 刷新通知栏
        service.refreshNotification();
    }

    /**
     * 获取任务 ID
     *
     * @return 任务 ID，即 Plan 的 ID
     */
    public long getTaskId() {
        return taskId;
    }

    // ==================== 子类必须实现的抽象方法 ====================

    /**
     * 重置下载状态
     * <p>
     * 由子类实现，在每次开始下载前清理内部状态。
     * 例如 ParallelTask 需要清空已完成任务列表等。
     * </p>
     */
    abstract protected void resetState(Plan plan);

    /**
     * 更新下载进度和速度
     * <p>
     * 由子类实现，根据已下载的字节数计算下载速度并设置到进度信息中。
     * 此方法由 {@link #reportProgress()} 调用。
     * </p>
     *
     * @param progressInfo 进度信息对象
     */
    abstract protected void updateProgress(ProgressInfo progressInfo);

    /**
     * 准备下级下载任务
     * <p>
     * 子类在此方法实现具体的下载逻辑，例如：
     * - ParallelTask：将文件按字节范围分割为多个分块
     * - MpdTask：从 MPD 清单中提取多媒体片段 URL 列表
     * </p>
     *
     * @throws IOException 由子类抛出的任务准备错误
     */
    abstract protected void prepareTasks(Plan plan) throws IOException, InterruptedException;

    /**
     * 生成输出结果，实现下载完成后的后续处理逻辑
     * <p>
     * 例如 MpdTask 在所有片段下载完成后构建 MPD 合并文件并交给合并器处理；
     * ParallelTask 直接构造包含分块文件列表的 TaskResult。
     * 结果通过回调交给 {@link #saveResult(TaskResult)} 保存。
     * </p>
     *
     * @param onDone 结果回调，接收 TaskResult
     * @throws IOException 下载或处理过程中发生 IO 异常
     */
    abstract protected void produceParts(Consumer<TaskResult> onDone) throws IOException, DocumentException;

    /**
     * 关闭线程池等资源
     * <p>
     * 由子类实现，释放任务执行所占用的资源。
     * </p>
     */
    abstract protected void shutdownExecutor();

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the declared RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
