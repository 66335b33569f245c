package com.jalriro.common.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;

/**
 * Settings that CommonWebView reads when it sets itself up. The defaults suit a plain mobile page;
 * subclasses override what they need (e.g. the container that full-screen video goes into).
 */
public class BrowserConfig {
    public ViewGroup getFullscreenContainer() { return null; }
    public boolean isShowFullscreenToolbar() { return true; }
    public boolean isLandscapeFullscreen() { return true; }
    public boolean isJavaScriptEnabled() { return true; }
    public boolean isBlockPopups() { return true; }
    public int getTextZoom() { return 100; }
    public boolean isThirdPartyCookiesAllowed() { return true; }
    public boolean isDesktopMode() { return false; }
    public String getUserAgent(Context context) { return WebSettings.getDefaultUserAgent(context); }
    public boolean isBlockImages() { return false; }
    public boolean isIncognito() { return false; }
    public boolean isSafeBrowsingEnabled() { return true; }
    public String getSelectionMenuTitle() { return null; }
    public boolean isForceScale() { return false; }
    public boolean isIgnoreSslErrors() { return false; }
    public boolean isLogRequests() { return false; }
    public boolean isRequestMonitorEnabled() { return false; }
    /** Whether the request monitor also asks each XHR or video-like request for its content type. */
    public boolean isFetchContentType() { return false; }
    public boolean isMediaPlaybackRequiresGesture() { return false; }
    public boolean allowsBackground() { return false; }
    public boolean isSticky() { return true; }
}
