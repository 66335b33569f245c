/*
 * An ActiveAndroid model for the t_plan table, holding one row per download task, with static
 * helpers that insert, select, update and delete rows through DatabaseUtil. addPlan picks the task
 * type from the URL scheme and the DownloadInfo and stores headers as JSON, which getHeader
 * decodes. The extral column holds a JSON envelope of a type tag and a data string: the setExtral
 * methods write it on the object in memory, and the getExtral methods read it back, returning null
 * for another tag. The static updaters write chosen columns by id and leave loaded Plan objects
 * unchanged.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DatabaseUtil;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.UriUtils;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;

import config.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/* 下载计划 */
@Table(name = "t_plan")
public final class Plan extends Model {

    /* 任务类型: 普通 */
    public static final int Type_Common = 1;
    /* 任务类型: M3U8 */
    public static final int Type_M3U8 = 2;
    /* 任务类型: M3U8直播 */
    public static final int Type_M3U8_Live = 3;
    /* 任务类型: 并行下载 */
    public static final int Type_Parallel = 4;
    /* 任务类型: MPD */
    public static final int Type_Mpd = 5;
    /* 任务类型: MPD直播 */
    public static final int Type_Mpd_Live = 6;
    /* 任务类型: flv直播 */
    public static final int Type_Flv_Live = 7;
    /* 任务类型: Ts直播 */
    public static final int Type_Ts_Live = 8;
    /* 任务类型: Yt资源下载 */
    public static final int Type_Yt = 9;
    /* 任务类型: Torrent资源下载 */
    public static final int Type_Torrent = 10;

    /* 任务状态: 下载中 */
    public static final String Status_Downloading = "Downloading";
    /* 任务状态: 资源解析中 */
    public static final String Status_Resolution = "Resolution";
    /* 任务状态: 合并中 */
    public static final String Status_Merging = "Merging";
    /* 任务状态: 下载完成 */
    public static final String Status_Finish = "Finish";
    /* 任务状态: 下载失败 */
    public static final String Status_Failed = "Failed";

    /* 额外类型: M3U8资源解析信息 */
    public static final String Extral_Type_M3U8_ResolutionInfo = "Extral_Type_M3U8_ResolutionInfo";
    /* 额外类型: MPD资源解析信息 */
    public static final String Extral_Type_MPD_ResolutionInfo = "Extral_Type_MPD_ResolutionInfo";
    /* 额外类型: Yt资源解析信息 */
    public static final String Extral_Type_Yt_ResolutionInfo = "Extral_Type_Yt_ResolutionInfo";
    /* 额外类型: Torrent资源解析信息 */
    public static final String Extral_Type_TorrentId = "Extral_Type_TorrentId";

    /* 唯一标识 */
    @Column(name = "uuid")
    public String uuid;

    /* 类型:1为普通下载;2为m3u8下载;3为m3u8直播 */
    @Column(name = "type")
    public int type;

    /* 下载链接(http或本地uri) */
    @Column(name = "url")
    public String url;

    /* 目标链接 */
    @Column(name = "targetUri")
    public String targetUri;

    /* 下载链接请求头(json序列化) */
    @Column(name = "headers")
    public String headers;

    /* 文件名 */
    @Column(name = "fileName")
    public String fileName;

    /* 文件大小(bytes) */
    @Column(name = "fileSize")
    public long fileSize;

    /* 下载状态: Downloading, Resolution, Merging, Finish, Failed*/
    @Column(name = "status")
    public String status;

    /* 任务进度:0~100 */
    @Column(name = "progress")
    public int progress;

    /* 进度文字 2.6M/5M */
    @Column(name = "progressText")
    public String progressText;

    /* 额外的一些信息(json序列化) */
    @Column(name = "extral")
    public String extral;

    /* 文件saf位置 */
	@Column(name = "locationUri")
	public String locationUri;

    /* 下载速度 */
    @Column(name = "speed")
    public long speed;

    /* 备注 */
    @Column(name = "remark")
    public String remark;

    /* m3u8文件加密方式 */
    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    /* m3u8/mpd直播自动结束 */
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;

    /* 添加下载计划 */
    public static long addPlan(final Context context, final DownloadInfo downloadInfo) {
        String localFileName = null;
        Plan pb = new Plan();
        // A random UUID with dashes removed, leaving 32 hex characters.
        pb.uuid = UUID.randomUUID().toString().replace("-", "");
        pb.url = downloadInfo.url;
        // 序列化header
        if (downloadInfo.headers != null) {
            // Null headers become an empty string, which getHeader turns into an empty map.
            pb.headers = JSON.toJSONString(downloadInfo.headers);
        } else {
            pb.headers = "";
        }
        pb.fileName = downloadInfo.fileName;
        // Any URL starting with http, https included, is remote. Later checks override earlier
        // ones, so a parallel request whose taskType is TS_Live ends up as Type_Ts_Live.
        if (downloadInfo.url.startsWith("http")) {
            pb.type = Type_Common;
            if (downloadInfo.parallel) {
                pb.type = Type_Parallel;
            }
            if (TaskType.FLV_Live == downloadInfo.taskType) {
                pb.type = Type_Flv_Live;
            }
            if (TaskType.TS_Live == downloadInfo.taskType) {
                pb.type = Type_Ts_Live;
            }
        } else {
            // 本地uri需要处理fileName
            localFileName = FileUtils2.getFileName(context, Uri.parse(downloadInfo.url));
            if (localFileName.toLowerCase().endsWith(".m3u8")) {
                pb.type = Type_M3U8;
                // An m3u8 task always takes the output name video.mp4, whatever fileName was
                // passed.
                pb.fileName = "video.mp4";
            }
            if (localFileName.toLowerCase().endsWith(".torrent")) {
                pb.type = Type_Torrent;
                pb.fileName = localFileName;
            }
        }
        pb.status = Status_Downloading;
        pb.progress = 0;
        pb.progressText = "0%";
        // extral is copied only when given, so a new plan otherwise has a null extral and every
        // getExtral method returns null for it.
        if (downloadInfo.extral != null) {
            pb.extral = downloadInfo.extral;
        }
        pb.locationUri = downloadInfo.location;
        // A snapshot of the global setting stored as 1 or 0. M3U8LiveTask reads this column, not
        // the global setting, so later changes go through updateLiveAutoEnd.
        pb.liveAutoEnd = AppConfig.getInstance().getConfig().liveAutoEnd ? 1 : 0;

        // The generated row id is returned and also names the task directory below.
        long planId = DatabaseUtil.insert(pb);

        // 拷贝torrent文件
        if (!downloadInfo.url.startsWith("http") && localFileName.toLowerCase().endsWith(".torrent")) {
            // 任务目录
            String taskDir = DownloadTask.resolveTaskDir(context, planId);
            TorrentTask.copyUriToFile(context, taskDir, UriUtils.toUri(downloadInfo.url), localFileName);
        }

        return planId;
    }

    /* 修改下载类型 */
    public static void changeType(long planId, String url, int type) {
        // Live and torrent tasks have no known total, so their text starts as 0B instead of 0 / 0.
        // Progress and url are reset in both cases.
        String progressText = "0 / 0";
        if(type == Type_M3U8_Live || type == Type_Mpd_Live || type == Type_Torrent) {
            progressText = "0B";
        }
        DatabaseUtil.update(new Update(Plan.class)
                .set("type=?,url=?,progress=?,progressText=?", type, url, 0, progressText)
                .where("id=?", planId));
    }

    /* 删除下载计划 */
    public static void delete(long planId) {
        DatabaseUtil.delete(new Delete().from(Plan.class).where("id=?", planId));
    }

    /* 获取已完成的下载计划 */
    public static List<Plan> getFinishTaskList() {
        // Only rows in the Finish status, newest id first.
        return DatabaseUtil.select(new Select().from(Plan.class).where("status=?", Status_Finish).orderBy("id desc"));
    }

    /* 获取下载计划 */
    public static Plan getPlan(long planId) {
        // Yields whatever selectSingle gives for an unknown id. M3U8LiveTask compares the result
        // with null to tell that a task was deleted.
        return DatabaseUtil.selectSingle(new Select().from(Plan.class).where("id=?", planId));
    }

    /* 获取下载计划列表 */
    public static List<Plan> getPlanList() {
		// Every row, whatever its status, newest id first.
		return DatabaseUtil.select(new Select().from(Plan.class).orderBy("id desc"));
    }

    /* 更新下载计划扩展字段 */
    public static void updateExtral(long planId, String extral) {
        DatabaseUtil.update(new Update(Plan.class).set("extral=?", extral).where("id=?", planId));
    }

    /* 修改下载文件名 */
    public static void updateFileName(long id, String fileName) {
        DatabaseUtil.update(new Update(Plan.class).set("fileName=?", fileName).where("id=?", id));
    }

    /* 修改是否自动结束直播 */
    public static void updateLiveAutoEnd(long id, boolean autoEnd) {
        DatabaseUtil.update(new Update(Plan.class).set("liveAutoEnd=?", autoEnd ? 1 : 0).where("id=?", id));
    }

    /* 修改SAF位置 */
    public static void updateLocationUri(long id, Uri location) {
        DatabaseUtil.update(new Update(Plan.class).set("locationUri=?", location.toString()).where("id=?", id));
    }

    /* 更新m3u8加密算法 */
    public static void updateM3U8EncryptMethod(long planId, String m3u8EncryptMethod) {
        DatabaseUtil.update(new Update(Plan.class).set("m3u8EncryptMethod=?", m3u8EncryptMethod).where("id=?", planId));
    }

    /* 更新下载计划进度 */
    public static void updateProgress(long planId, long downloadSpeed, int progress, String progressText) {
        // Null text is stored as an empty string, so the column never receives null from this
        // method.
        if (progressText == null) {
            progressText = "";
        }
        DatabaseUtil.update(new Update(Plan.class)
                .set("speed=?,progress=?,progressText=?", downloadSpeed, progress, progressText)
                .where("id=?", planId));
    }

    /* 更新下载计划说明 */
    public static void updateRemark(long id, String remark) {
        DatabaseUtil.update(new Update(Plan.class).set("remark=?", remark).where("id=?", id));
    }

    /* 更新下载计划状态 */
    public static void updateStatus(long planId, String status) {
        DatabaseUtil.update(new Update(Plan.class).set("status=?", status).where("id=?", planId));
    }

    /* 更新目标位置(saf) */
    public static void updateTarget(long planId, DocumentFile target) {
        // A directory's size comes from sizeOfDocument, and a file's size from its length. The
        // document's URI and name also replace targetUri and fileName.
        long fileSize = target.isDirectory() ? FileUtils2.sizeOfDocument(target) : target.length();
        DatabaseUtil.update(new Update(Plan.class)
                .set("targetUri=?,fileName=?,fileSize=?", target.getUri().toString(), target.getName(), fileSize)
                .where("id=?", planId));
    }

    /* 获取M3U8解析信息 */
    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        // Returns null when extral is empty or tagged with another type. A malformed extral is not
        // caught here, unlike in getHeader.
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralJson = JSON.parseObject(extral);
        if (!Extral_Type_M3U8_ResolutionInfo.equals(extralJson.getString("type"))) {
            return null;
        }
        JSONObject data = extralJson.getJSONObject("data");
        // The data object is serialized again and parsed into the target class.
        return JSON.parseObject(data.toJSONString(), M3U8ResolutionInfo.class);
    }

    /* 获取MPD解析信息 */
    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        // The same envelope check as the M3U8 getter, for the MPD tag.
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralJson = JSON.parseObject(extral);
        if (!Extral_Type_MPD_ResolutionInfo.equals(extralJson.getString("type"))) {
            return null;
        }
        JSONObject data = extralJson.getJSONObject("data");
        return JSON.parseObject(data.toJSONString(), MPDResolutionInfo.class);
    }

    /* 获取种子文件元数据信息 */
    public TorrentMeta getExtralTorrentMeta() {
        // The same envelope check, for the torrent tag.
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralJson = JSON.parseObject(extral);
        if (!Extral_Type_TorrentId.equals(extralJson.getString("type"))) {
            return null;
        }
        JSONObject data = extralJson.getJSONObject("data");
        return JSON.parseObject(data.toJSONString(), TorrentMeta.class);
    }

    /* 获取yt解析信息 */
    public YtResolutionInfo getExtralYtResolutionInfo() {
        // The same envelope check, for the yt tag.
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralJson = JSON.parseObject(extral);
        if (!Extral_Type_Yt_ResolutionInfo.equals(extralJson.getString("type"))) {
            return null;
        }
        JSONObject data = extralJson.getJSONObject("data");
        return JSON.parseObject(data.toJSONString(), YtResolutionInfo.class);
    }

    /* 获取下载计划的header */
    public Map<String, String> getHeader() {
        // Always returns a new mutable map, which is empty when headers are blank or fail to
        // parse. M3U8LiveTask copies it before adding a Range header.
        Map<String, String> res = new HashMap<>();
        if (StringUtils.isNotEmpty(headers)) {
            try {
                JSONObject json = JSON.parseObject(headers);
                for (String key : json.keySet()) {
                    // Each value is read with getString, so non-string JSON values are stored as
                    // text.
                    res.put(key, json.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /* 设置M3U8资源解析信息 */
    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo res) {
        // data holds res as a JSON string inside the envelope. Only this object's field changes;
        // nothing is written to the database here.
        JSONObject extralJson = new JSONObject();
        extralJson.put("type", Extral_Type_M3U8_ResolutionInfo);
        extralJson.put("data", JSON.toJSONString(res));
        this.extral = extralJson.toJSONString();
    }

    /* 设置MPD资源解析信息 */
    public void setExtralMPDResolutionInfo(MPDResolutionInfo res) {
        // The same envelope shape as the M3U8 setter, tagged for MPD.
        JSONObject extralJson = new JSONObject();
        extralJson.put("type", Extral_Type_MPD_ResolutionInfo);
        extralJson.put("data", JSON.toJSONString(res));
        this.extral = extralJson.toJSONString();
    }

    /* 设置种子文件元数据信息 */
    public void setExtralTorrentMeta(TorrentMeta res) {
        // The same envelope shape, tagged for torrent metadata.
        JSONObject extralJson = new JSONObject();
        extralJson.put("type", Extral_Type_TorrentId);
        extralJson.put("data", JSON.toJSONString(res));
        this.extral = extralJson.toJSONString();
    }

    /* 设置yt资源解析信息 */
    public void setExtralYtResolutionInfo(YtResolutionInfo res) {
        // The same envelope shape, tagged for yt.
        JSONObject extralJson = new JSONObject();
        extralJson.put("type", Extral_Type_Yt_ResolutionInfo);
        extralJson.put("data", JSON.toJSONString(res));
        this.extral = extralJson.toJSONString();
    }

}
