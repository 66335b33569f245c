/*
 * Describes one captured web request and sorts it into a group name used by RequestMonitor and
 * JsBridge. getGroup tries its sources in order: the static matcherList rules for the page, the
 * Accept header, the Content-Type header, and a response Content-Type fetched by
 * readResponseContentType. After those come the URL path's extension and, last, loose substring
 * checks on the whole URL. The response type is written from the fetch callback under the object's
 * lock, so a request's group can change once it arrives. Two instances are equal when their URLs
 * are equal.
 */
package com.jalriro.common.webview;

import androidx.annotation.Nullable;

import com.jalriro.common.util.HttpUtils;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.util.UriUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class RequestInfo implements Serializable {
  /**
   * These extensions are matched against the end of the URL path, and as plain substrings of the
   * whole URL in the fuzzy pass.
   */
  private final static String[] VideoFormats = {".m3u8", ".ts", ".mpd", ".mp4", ".webm", ".avi", ".mkv", ".wmv", ".flv", ".rmvb", ".mov"};
  private final static String[] AudioFormats = {".mp3", ".wma", ".m4a", ".wav", ".flac"};
  private final static String[] ImageFormats = {".png", ".jpg", ".jpeg", ".gif", ".svg", ".bmp", ".webp", ".tiff", ".ico"};
  private final static String[] FontFormats = {".woff", ".woff2", ".ttf", ".eot", "otf"};
  private final static String[] DocFormats = {".html", ".htm", ".shtml", ".stm", ".shtm", ".jsp", ".asp", ".aspx", ".php", ".cgi", ".perl"};
  /**
   * Substrings that mark a URL as a possible stream for isFuzzyVideo, such as a path containing
   * /hls/ or any URL containing mp4.
   */
  private final static String[] FuzzyVideos = {"/hls/", "/dash/", "/m3u8/", "/mpd/", "/master.", "m3u8", "mpd", "mp4"};
  /**
   * Shared by all instances. getGroup checks each rule in list order.
   */
  protected static List<Matcher> matcherList = new LinkedList<>();
  /**
   * getGroup reads this without a null check. RequestMonitor puts an empty map here when the
   * request has no headers.
   */
  public Map<String, String> headers;
  public boolean isRedirect;
  public long timestamp;
  public String pageUrl;
  /**
   * Lowercased when set, and null until response headers have been fetched and stored.
   */
  public String responseContentType;
  public String url;

  /**
   * A suffix test on the path: /a/b.mp4 matches .mp4, but /a.mp4/x does not.
   */
  private boolean checkFormats(String[] formats, String path) {
    for (String format : formats) {
      if (path.endsWith(format)) {
        return true;
      }
    }

    return false;
  }

  /**
   * A substring test on the full URL, query included, so ?file=clip.mp4 matches .mp4.
   */
  private boolean checkFormatsFuzzy(String[] formats) {
    for (String format : formats) {
      if (this.url.contains(format)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The getter and setter are paired under the same lock, so getGroup sees the value written by
   * the fetch callback.
   */
  private synchronized String getResponseContentType() {
    return this.responseContentType;
  }

  private synchronized void setResponseContentType(String contentType) {
    // A missing header leaves any earlier value in place.
    if (contentType != null) {
      this.responseContentType = contentType.toLowerCase();
    }
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj instanceof RequestInfo) {
      // Only the URL is compared. Page, headers and timestamp are ignored, so groupByType's
      // contains check treats repeats of a URL as one.
      return ((RequestInfo)obj).url.equals(url);
    }

    return false;
  }

  public String getGroup() {
    // A rule applies only when its site pattern matches the page URL. A match on the request URL
    // returns Video only for the Video type; other types fall through to the checks below.
    for (Matcher matcher : matcherList) {
      if (!SpeedFormatter.matchesPattern(Matcher.getSiteMatcher(matcher), this.pageUrl)) {
        continue;
      }

      if (SpeedFormatter.matchesPattern(Matcher.getRuleMatcher(matcher), this.url)) {
        switch (Matcher.getType(matcher)) {
          case Video:
            return "Video";
        }
      }
    }

    // Accept comes before Content-Type and the path, so a request accepting text/html is Doc even
    // if its path ends in .mp4.
    String accept = this.headers.get("Accept");

    if (StringUtils.isNotEmpty(accept)) {
      if (accept.contains("text/html")) {
        return "Doc";
      }

      if (accept.contains("text/css")) {
        return "CSS";
      }

      if (accept.contains("image/")) {
        return "Image";
      }

      if (accept.contains("javascript")) {
        return "JS";
      }

      if (accept.contains("video/")
          || accept.contains("application/x-mpegurl")
          || accept.contains("application/vnd.apple.mpegurl")) {
        return "Video";
      }

      if (accept.contains("audio/")) {
        return "Audio";
      }
    }

    String contentType = this.headers.get("Content-Type");

    if (StringUtils.isNotEmpty(contentType)) {
      if (contentType.contains("video/")
          || contentType.contains("application/x-mpegurl")
          || contentType.contains("application/vnd.apple.mpegurl")) {
        return "Video";
      }

      if (contentType.contains("audio/")) {
        return "Audio";
      }

      if (contentType.contains("image/")) {
        return "Image";
      }
    }

    // The fetched response type counts only once it has arrived. Before that, the path checks
    // below decide.
    contentType = getResponseContentType();

    if (StringUtils.isNotEmpty(contentType)) {
      if (contentType.contains("video/")
          || contentType.contains("application/x-mpegurl")
          || contentType.contains("application/vnd.apple.mpegurl")) {
        return "Video";
      }

      if (contentType.contains("audio/")) {
        return "Audio";
      }

      if (contentType.contains("image/")) {
        return "Image";
      }
    }

    String path = UriUtils.toUri(this.url).getPath();

    // A URL with no path counts as Doc.
    if (StringUtils.isEmpty(path)) {
      return "Doc";
    }

    if (path.endsWith(".css")) {
      return "CSS";
    }

    if (path.endsWith(".js")) {
      return "JS";
    }

    if (checkFormats(DocFormats, path)) {
      return "Doc";
    }

    if (checkFormats(FontFormats, path)) {
      return "Font";
    }

    if (checkFormats(ImageFormats, path)) {
      return "Image";
    }

    if (checkFormats(VideoFormats, path)) {
      return "Video";
    }

    if (checkFormats(AudioFormats, path)) {
      return "Audio";
    }

    // A Range header on a path with no known extension is taken as Video.
    if (this.headers.containsKey("Range")) {
      return "Video";
    }

    if (isRedirect) {
      return "Redirect";
    }

    // The last checks look for extensions anywhere in the URL, trying video, then audio, then
    // image. Anything left over is XHR.
    if (checkFormatsFuzzy(VideoFormats)) {
      return "Video";
    }

    if (checkFormatsFuzzy(AudioFormats)) {
      return "Audio";
    }

    if (checkFormatsFuzzy(ImageFormats)) {
      return "Image";
    }

    return "XHR";
  }

  public boolean isFuzzyVideo() {
    return checkFormatsFuzzy(FuzzyVideos);
  }

  /**
   * Passes the URL and request headers to HttpUtils.fetchHeaders and stores the response
   * Content-Type from its callback. Errors inside the callback are printed and ignored.
   */
  public void readResponseContentType() {
    HttpUtils.fetchHeaders(this.url, this.headers, responseHeaders -> {
      try {
        setResponseContentType((String) responseHeaders.get("Content-Type"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  /**
   * A classification rule with a site pattern for the page URL, a rule pattern for the request
   * URL, and the type to report on a match.
   */
  protected static class Matcher implements Serializable {
    private MatcherType type;
    private String siteMatcher;
    private String ruleMatcher;

    public Matcher(MatcherType type, String siteMatcher, String ruleMatcher) {
      this.type = type;
      this.siteMatcher = siteMatcher;
      this.ruleMatcher = ruleMatcher;
    }

    static String getRuleMatcher(Matcher matcher) {
      return matcher.ruleMatcher;
    }

    static String getSiteMatcher(Matcher matcher) {
      return matcher.siteMatcher;
    }

    static MatcherType getType(Matcher matcher) {
      return matcher.type;
    }
  }
}
