/*
 * Hooks that a CommonWebView owner implements or overrides to follow and steer page loading.
 * goBack, onPageFinished and onClose must be implemented. Every other hook defaults to doing
 * nothing, allowing the request, or passing its value through.
 */
package com.jalriro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class WebViewCallback {
  private CommonWebView webView;

  public WebViewCallback(CommonWebView webView) {
    this.webView = webView;
  }

  public abstract void goBack();

  public abstract void onPageFinished(String url);

  public abstract void onClose();

  /**
   * By default no URL is blocked, every URL may load, and no request is overridden or answered
   * here.
   */
  public boolean shouldBlock(String url) {
    return false;
  }

  public boolean shouldLoad(String url) {
    return true;
  }

  public void onDownload(String url, String userAgent, String mimeType, long contentLength) {
  }

  public void onDomInfo(DomInfo domInfo) {
  }

  public boolean onUrlOverride(WebResourceRequest req) {
    return false;
  }

  /**
   * Builds a temporary WebView whose first navigation is handed to onUrlOverride instead of being
   * loaded. The view is destroyed at that moment, so it serves one navigation only.
   */
  public WebView createWebView() {
    WebView tmpWebView = new WebView(this.webView.getContext());

    tmpWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        tmpWebView.destroy();
        onUrlOverride(req);

        return true;
      }
    });

    return tmpWebView;
  }

  public void onRequest(WebResourceRequest req) {
  }

  public void onPageStarted(String url) {
  }

  public void onProgressChanged(int newProgress) {
  }

  public void onFavicon(Bitmap icon) {
  }

  public void onTitleReceived(String title) {
  }

  public int mapWindowVisibility(int visibility) {
    return visibility;
  }

  public WebResourceResponse interceptRequest(WebResourceRequest req) {
    return null;
  }
}
