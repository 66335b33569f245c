/*
 * Holds a single public enabled flag, which defaults to false.
 */
package com.jalriro.common.webview;

public class WebViewOptions {
  public boolean enabled;
}
