/*
 * Resolves a YouTube page URL into its stream lists through the NewPipe extractor and hands them
 * on as JSON. The static initializer installs a Downloader once, when the class is loaded, and
 * that Downloader sends every extractor HTTP request through Spring's RestTemplate, so NewPipe is
 * ready before fetchStreamInfo runs. loadStreams runs the extraction as a background task with a
 * progress indicator. It builds an object with title, uploader and sorted video-only and audio
 * option lists, then either shows a toast for an exception or passes the object to the callback.
 */
package app.media;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.ValueUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class NewPipeExtractor {

    /**
     * 加载视频流
     * @param activity
     * @param url
     * @param cb 加载完成回调，参数为视频信息
     *           title: 视频标题
     *           uploader: 上传者名称
     *           videoList： 视频流列表
     *              label: 显示名称
     *              url: 视频下载地址
     *           audioList: 音频流列表
     *             label: 显示名称
     *             url: 音频下载地址
     */
    public static void loadStreams(Activity activity, String url, Consumer<JSONObject> cb) {
        // The background step returns either the result object or the caught exception, and
        // onPostExecute tells them apart with instanceof, so the callback runs only on success.
        ActivityUtils.executeWithProgress(activity, "loading", new ActivityUtils.Task() {
            @Override
            public Object doInBackground(ActivityUtils.TaskExecutor progress) {
                try {
                    StreamInfo streamInfo = fetchStreamInfo(url);
                    // 提取视频流
                    List<VideoStream> videoStreams = streamInfo.getVideoOnlyStreams();
                    // 按视频高度从大到小排序
                    videoStreams.sort((a, b) ->  Integer.compare(a.getHeight(), b.getHeight()) * -1);
                    // 视频流列表
                    JSONArray videoOptions = new JSONArray();
                    // A label uses whichever attributes are present, each followed by three
                    // spaces: the quality text if it is not empty, otherwise height and frame
                    // rate, then bitrate. For example, quality "720p60" and a bitrate of 1500000
                    // give "720p60   1500000bit   ".
                    for (VideoStream vs: videoStreams) {
                        JSONObject opt = new JSONObject();
                        opt.put("url", vs.getContent());
                        StringBuilder label = new StringBuilder();
                        String quality = vs.getQuality();
                        if (StringUtils.isNotEmpty(quality)) {
                            label.append(quality).append("   ");
                        } else {
                            ValueUtil.acceptIfPresent(vs.getHeight(), h -> label.append(h).append("P   "));
                            ValueUtil.acceptIfPresent(vs.getFps(), fps -> label.append(fps).append("fps   "));
                        }
                        ValueUtil.acceptIfPresent(vs.getBitrate(), bitrate -> label.append(bitrate).append("bit   "));
                        opt.put("label", label.toString());
                        videoOptions.add(opt);
                    }
                    // 提取音频流
                    List<AudioStream> as = streamInfo.getAudioStreams();
                    // 按比特率从大到小排序
                    as.sort((a, b) -> Integer.compare(a.getBitrate(), b.getBitrate()) * -1);
                    JSONArray audioOptions = new JSONArray();
                    // Audio labels are bitrate then codec, in the same trailing-space format, for
                    // a list already sorted highest bitrate first.
                    for (AudioStream aud: as) {
                        JSONObject opt = new JSONObject();
                        opt.put("url", aud.getContent());
                        StringBuilder label = new StringBuilder();
                        ValueUtil.acceptIfPresent(aud.getBitrate(), bitrate -> label.append(bitrate).append("bit   "));
                        ValueUtil.acceptIfPresent(aud.getCodec(), codec -> label.append(codec).append("   "));
                        opt.put("label", label.toString());
                        audioOptions.add(opt);
                    }
                    JSONObject result = new JSONObject();
                    result.put("title", streamInfo.getName());
                    result.put("uploader", streamInfo.getUploaderName());
                    result.put("videoList", videoOptions);
                    result.put("audioList", audioOptions);
                    return result;
                } catch (Exception e) {
                    // Any failure, from extraction or from the network, is returned instead of
                    // thrown so that it reaches onPostExecute.
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object o) {
                if (o instanceof Exception) {
                    // Only the exception message is shown, and the callback is not called.
                    Toast.makeText(activity, "extract error: " + ((Exception) o).getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    cb.accept((JSONObject) o);
                }
            }
        });
    }

    /**
     * 获得视频/音频流
     * @param url 视频页面地址
     */
    public static StreamInfo fetchStreamInfo(String url) throws IOException, ExtractionException {
        // The service is fixed to YouTube, and the call depends on the Downloader installed in the
        // static block below.
        return StreamInfo.getInfo(ServiceList.YouTube, url);
    }

    static {
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(@Nonnull final Request request) {
                String url = request.url();
                // NewPipe's method name must match one of Spring's HttpMethod constants, or
                // valueOf throws.
                HttpMethod method = HttpMethod.valueOf(request.httpMethod());
                HttpHeaders headers = new HttpHeaders();
                Map<String, List<String>> headerEntries = request.headers();
                if (request.headers() != null) {
                    // Only the first value of each header is forwarded.
                    for (String key: headerEntries.keySet()) {
                        headers.add(key, headerEntries.get(key).get(0));
                    }
                }
                String body = null;
                if (request.dataToSend() != null) {
                    // The body bytes become a String in the platform default charset before
                    // sending.
                    body = new String(request.dataToSend());
                }
                RestTemplate restTemplate = new RestTemplate();
                // A new RestTemplate is made per request and the body is read as a String; with
                // RestTemplate's default error handling, a 4xx or 5xx status throws instead of
                // returning a Response.
                ResponseEntity<String> exchange = restTemplate.exchange(url, method, new HttpEntity<String>(body, headers), String.class);
                // Status, headers, body and the request URL go back to NewPipe, with a null
                // response message.
                return new Response(exchange.getStatusCode().value(), null, exchange.getHeaders(), exchange.getBody(), url);
            }
        });
    }

}
