/*
 * Subclass of BrowserConfig that adds nothing of its own.
 */
package app.music;

import com.jalriro.common.webview.BrowserConfig;

public class MusicWebClient extends BrowserConfig {
}
