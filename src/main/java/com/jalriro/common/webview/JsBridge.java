/*
 * Exposes methods to the page's JavaScript and answers them with data from the hosting
 * CommonWebView and its RequestMonitor. Each public method hands its work to the activity's UI
 * thread through UiThreadUtil. getRequestList then blocks on a FutureTask until that work returns
 * a JSON string. onMediaExtract merges the page's reported video, image and audio lists with
 * captured requests for the current page URL and removes duplicate URLs from each list. It passes
 * the result once to webView.jsonCallback, then clears the callback so a later report cannot call
 * it again.
 */
package com.jalriro.common.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.common.util.DialogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.StringUtils;

public final class JsBridge {
  private CommonWebView webView;

  public JsBridge(CommonWebView webView) {
    this.webView = webView;
  }

  /**
   * Keeps one entry per URL starting with http, in the order each URL first appears. For a
   * repeated URL, a later entry replaces the earlier one only if it has a headers key, so a
   * captured request (which has headers) wins over a page-reported one. Example: [A, B, A with
   * headers] becomes [A with headers, B]. Entries flagged preciseVideo skip this step and are kept
   * even when repeated.
   */
  private JSONArray filterMediaArray(JSONArray array) {
    Map<String, JSONObject> map = new HashMap<>();

    for (int i = 0; i < array.size(); i++) {
      JSONObject obj = array.getJSONObject(i);
      String url = obj.getString("url");

      if (url.startsWith("http")) {
        if (!map.containsKey(url) || obj.containsKey("headers")) {
          map.put(url, obj);
        }
      }
    }

    JSONArray newArray = new JSONArray();

    for (int i = 0; i < array.size(); i++) {
      JSONObject obj = array.getJSONObject(i);

      if (obj.getBooleanValue("preciseVideo")) {
        newArray.add(obj);
      } else {
        // Removing the entry means a later item with the same URL finds nothing, so each URL is
        // emitted once, at its first position. URLs that do not start with http were never mapped
        // and are dropped here.
        obj = map.remove(obj.getString("url"));

        if (obj != null) {
          newArray.add(obj);
        }
      }
    }

    return newArray;
  }

  private void goBack() {
    webView.getSpi().goBack();
  }

  private void extractMedia(String json) {
    // Any dialog still showing on the web view is dismissed and dropped before the result is
    // handled, whether or not parsing succeeds.
    if (webView.dialog != null && webView.dialog.isShowing()) {
      DialogUtils.dismissSafely(webView.dialog);
      webView.dialog = null;
    }

    try {
      // An empty string stops here: the callback is neither called nor cleared.
      if (StringUtils.isNotEmpty(json)) {
        JSONObject result = JSON.parseObject(json);
        JSONArray videoArray = result.getJSONArray("videoArray");
        JSONArray imageArray = result.getJSONArray("imageArray");
        JSONArray audioArray = result.getJSONArray("audioArray");
        JSONArray fuzzyVideoArray = new JSONArray();
        boolean found;

        // Only the page's own videos are sorted. Captured requests appended below stay in capture
        // order after them.
        if (!videoArray.isEmpty()) {
          videoArray.sort(new QualityComparator(this));
        }

        // groupByType puts every group key, so these lookups return lists rather than null. Only
        // requests whose pageUrl equals the web view's current URL are used.
        Map<String, List<RequestInfo>> map = this.webView.getRequestMonitor().groupByType();
        List<RequestInfo> list = map.get("Video");
        String url = webView.getUrl();

        for (RequestInfo req : list) {
          if (req.pageUrl.equals(url)) {
            // The JSON round trip turns a RequestInfo into a JSONObject with its public fields,
            // including headers, so filterMediaArray prefers it over a page entry with the same
            // URL.
            videoArray.add(JSON.parseObject(JSON.toJSONString(req)));
          }
        }

        list = map.get("FuzzyVideo");

        // A fuzzy match goes to fuzzyVideo only if its URL is not already in videoArray, which by
        // now holds both the page's videos and the captured Video requests.
        for (RequestInfo req : list) {
          if (req.pageUrl.equals(url)) {
            found = false;

            for (int i = 0; i < videoArray.size(); i++) {
              JSONObject obj = videoArray.getJSONObject(i);

              if (obj.getString("url").equals(req.url)) {
                found = true;
                break;
              }
            }

            if (!found) {
              fuzzyVideoArray.add(JSON.parseObject(JSON.toJSONString(req)));
            }
          }
        }

        list = map.get("Audio");

        for (RequestInfo req : list) {
          if (req.pageUrl.equals(url)) {
            audioArray.add(JSON.parseObject(JSON.toJSONString(req)));
          }
        }

        JSONObject obj = new JSONObject();
        obj.put("video", filterMediaArray(videoArray));
        obj.put("fuzzyVideo", filterMediaArray(fuzzyVideoArray));
        obj.put("img", filterMediaArray(imageArray));
        obj.put("audio", filterMediaArray(audioArray));

        if (this.webView.jsonCallback != null) {
          this.webView.jsonCallback.accept(obj);
          // Cleared after use, so the callback runs at most once per assignment.
          this.webView.jsonCallback = null;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The caller still gets an answer: null for no result
      if (this.webView.jsonCallback != null) {
        this.webView.jsonCallback.accept(null);
        this.webView.jsonCallback = null;
      }
    }
  }

  @JavascriptInterface
  public void back() {
    // Navigation back is posted to the UI thread rather than run on the calling JavaScript thread.
    UiThreadUtil.runOnUiThread((Activity) webView.getContext(), () -> goBack());
  }

  @JavascriptInterface
  public String getRequestList(String urlFilter) {
    // Only the requests of the page now shown; its URL is read on the UI thread
    FutureTask<String> answer = new FutureTask<>(() -> {
      List<RequestInfo> list = webView.getRequestMonitor().filterByUrl(urlFilter);
      String url = webView.getUrl();
      list.removeIf(req -> !StringUtils.equals(req.pageUrl, url));
      return JSON.toJSONString(list);
    });
    // The calling thread waits in get() until the UI thread has run the task. Any failure answers
    // with an empty JSON array.
    UiThreadUtil.runOnUiThread((Activity) webView.getContext(), answer);
    try {
      return answer.get();
    } catch (Exception e) {
      e.printStackTrace();
      return "[]";
    }
  }

  @JavascriptInterface
  public void lockOrientation(String orientation) {
    Activity activity = (Activity) this.webView.getContext();

    UiThreadUtil.runOnUiThread(activity, () -> {
      // Any value containing landscape, in any letter case, locks the screen to sensor landscape.
      // Every other value releases the lock.
      if (orientation.toUpperCase().contains("LANDSCAPE")) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    });
  }

  @JavascriptInterface
  public void onMediaExtract(String json) {
    UiThreadUtil.runOnUiThread((Activity) this.webView.getContext(), () -> extractMedia(json));
  }
}
