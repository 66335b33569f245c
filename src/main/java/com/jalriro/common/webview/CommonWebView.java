/*
 * Wraps a WebView with browsing behaviour that a BrowserConfig drives and that is reported to a
 * WebViewCallback (spi). initialize must run once before any loading, navigating, reloading or
 * resuming. It stores the config and callback, builds the chrome and page clients, the request
 * monitor and the JS bridge, then runs applySettings, which onResume repeats so config changes
 * take effect. Page requests and service-worker requests both pass through one interception path,
 * where spi can block or answer them and the request monitor records them. Fullscreen video, long
 * presses and the text-selection menu feed their state back through customViewCallback and spi.
 */
package com.jalriro.common.webview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.DocumentPickerUtil;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.KeyboardUtil;
import com.jalriro.common.util.LogUtil;
import com.jalriro.common.util.PermissionUtil;
import com.jalriro.common.util.UiThreadUtil;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.res.ids2.LayoutIds;
import app.res.ids2.MiscIds;
import app.res.ids2.StyleIds;
import app.res.ids2.ViewIds;

public class CommonWebView extends WebView {

    private static final String TAG = "CommonWebView";

    /**
     * Shared by every instance. The first initialize fetches it and sets its worker settings, and
     * each applySettings points it at that view's serviceWorkerClient, so the last view to apply
     * settings receives the worker requests.
     */
    private static ServiceWorkerController serviceWorkerController;
    protected Dialog dialog;
    protected Consumer<JSONObject> jsonCallback;
    private BrowserConfig config;
    private WebChromeClient chromeClient;
    /**
     * Receives page events and decides blocking, window creation and URL overrides; it stays null
     * until initialize.
     */
    private WebViewCallback spi;
    /**
     * Set true once the page commits, finishes or reports 100 percent progress, and reset to false
     * when a new page starts.
     */
    private volatile boolean pageReady;
    private WebViewClient webViewClient;
    private RequestMonitor requestMonitor;
    /**
     * Non-null only while a fullscreen custom view is showing; canGoBack and goBack use it to
     * treat back as leaving fullscreen.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Decor view UI flags saved on entering fullscreen and restored on exit.
     */
    private int savedSystemUiVisibility;
    private ServiceWorkerClient serviceWorkerClient;

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing when the config has no fullscreen container, so the callback is not stored and
     * the view never counts as fullscreen.
     */
    private void showFullscreenView(View view, WebChromeClient.CustomViewCallback callback) {
        Activity context = (Activity) getContext();
        ViewGroup container = config.getFullscreenContainer();
        if (container != null) {
            setVisibility(View.GONE);
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(LayoutIds.fullscreenVideo, null);
            ImageView oriBtn = (ImageView) layout.findViewById(ViewIds.orientationButton);
            // Toggles between sensor landscape and unspecified orientation, swapping the button
            // icon to match.
            oriBtn.setOnClickListener(v -> {
                if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    oriBtn.setImageResource(MiscIds.orientationPortraitIcon);
                } else {
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    oriBtn.setImageResource(MiscIds.orientationLandscapeIcon);
                }
            });
            layout.findViewById(ViewIds.hideToolbarButton).setOnClickListener(v -> {
                View topBar = layout.findViewById(ViewIds.toolbar);
                topBar.setVisibility(View.GONE);
            });
            // Index 0 places the video first in the layout's drawing order, below the toolbar and
            // buttons.
            layout.addView(view, 0);
            container.setVisibility(View.VISIBLE);
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            customViewCallback = callback;
            View decorView = context.getWindow().getDecorView();
            // Saved before the immersive flags are applied, so exitFullscreenView can restore the
            // window's previous state.
            savedSystemUiVisibility = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (!config.isShowFullscreenToolbar()) {
                layout.findViewById(ViewIds.toolbar).setVisibility(View.GONE);
            }
            // Landscape-first mode sets the icon and orientation up front, matching the state the
            // toggle button expects on its first click.
            if (config.isLandscapeFullscreen()) {
                oriBtn.setImageResource(MiscIds.orientationLandscapeIcon);
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    /**
     * Undoes showFullscreenView; clearing customViewCallback after notifying it is what makes
     * isCustomViewShowing false again.
     */
    private void exitFullscreenView() {
        Activity context = (Activity) getContext();
        ViewGroup container = config.getFullscreenContainer();
        if (container != null) {
            context.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            savedSystemUiVisibility = 0;
            container.setVisibility(View.GONE);
            container.removeAllViews();
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            // Orientation goes back to unspecified whatever it was before fullscreen.
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the settings that depend on config and theme; it runs at the end of initialize and
     * again on every onResume, so serviceWorkerController and config must already be set.
     */
    private void applySettings() {
        WebSettings setting = getSettings();
        setting.setJavaScriptEnabled(config.isJavaScriptEnabled());
        setting.setJavaScriptCanOpenWindowsAutomatically(!config.isBlockPopups());
        setting.setTextZoom(config.getTextZoom());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);//允许Cookie
        cookieManager.setAcceptThirdPartyCookies(this, config.isThirdPartyCookiesAllowed());
        if (config.isDesktopMode()) {
            setting.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36");
        } else {
            // If the configured agent cannot be set, the platform default user agent is used
            // instead.
            String userAgent = config.getUserAgent(getContext());
            try {
                setting.setUserAgentString(userAgent);
            } catch (Exception e) {
                e.printStackTrace();
                setting.setUserAgentString(WebSettings.getDefaultUserAgent(getContext()));
            }
        }
        setting.setBlockNetworkImage(config.isBlockImages());//禁止显示图片
        // Dark rendering follows the system night mode, but only where the WebView supports forced
        // dark.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(setting, AndroidVersion.isNightMode((Context) getContext()) ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
        }
        setting.setSavePassword(!config.isIncognito());
        setting.setSaveFormData(!config.isIncognito());
        setting.setDatabaseEnabled(!config.isIncognito());
        setting.setDomStorageEnabled(!config.isIncognito());
        // Runs after the cookie acceptance above, so incognito overrides both the general and the
        // third-party cookie settings.
        if (config.isIncognito()) {
            cookieManager.setAcceptCookie(false);
            cookieManager.setAcceptThirdPartyCookies(this, false);
        }
        setting.setSafeBrowsingEnabled(config.isSafeBrowsingEnabled());
        serviceWorkerController.setServiceWorkerClient(serviceWorkerClient);
    }

    private boolean isCustomViewShowing() {
        return customViewCallback != null;
    }

    /**
     * Always returns false, so the WebView's own long-press handling still runs. Unknown, edit
     * text, email, geo and phone hits are skipped; any other hit, for example a link or image,
     * triggers a DOM lookup.
     */
    private boolean handleLongPress(View view) {
        int[] ignoreHittypes = new int[]{HitTestResult.UNKNOWN_TYPE,
                HitTestResult.EDIT_TEXT_TYPE,
                HitTestResult.EMAIL_TYPE,
                HitTestResult.GEO_TYPE
                , HitTestResult.PHONE_TYPE};
        HitTestResult targetObj = getHitTestResult();
        for (int ignoreHittype : ignoreHittypes) {
            if (targetObj.getType() == ignoreHittype) {
                return false;
            }
        }
        extractTouchDom();
        return false;
    }

    /**
     * Strips the quoting that evaluateJavascript puts around a string result: abc wrapped in
     * double quotes becomes abc. Empty input and the text null both give null, and values without
     * surrounding quotes pass through unchanged.
     */
    private String cleanJsonString(String evalValue) {
        if (StringUtils.isEmpty(evalValue)) {
            return null;
        } else if ("null".equals(evalValue)) {
            return null;
        } else if (evalValue.startsWith("\"") && evalValue.endsWith("\"")) {
            return evalValue.substring(1, evalValue.length() - 1);
        } else {
            return evalValue;
        }
    }

    /**
     * Adds one item, titled by the config's selection menu title when that is set; clicking it
     * reads the touched DOM and returns false, leaving the click unconsumed. A null mode is
     * returned as it is.
     */
    private ActionMode addActionMenuItem(ActionMode mode) {
        if (mode != null) {
            Menu menu = mode.getMenu();
            String title = config.getSelectionMenuTitle();
            if (title != null) {
                menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        extractTouchDom();
                        return false;
                    }
                });
            }
        }
        return mode;
    }

    private void extractTouchDom() {
        // Calls a page-side function on window.__webview__; the result arrives later on this
        // callback, is parsed into DomInfo and is handed to spi.onDomInfo.
        evaluateJavascript("window.__webview__.getTouchDom();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String evalValue) {
                try {
                    DomInfo domInfo = JSON.parseObject(cleanJsonString(evalValue), DomInfo.class);
                    Log.d(TAG, "选中Dom:" + JSON.toJSONString(domInfo, JSONWriter.Feature.PrettyFormat));
                    spi.onDomInfo(domInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Reports true while fullscreen so that a back press reaches goBack, which leaves fullscreen
     * instead of navigating.
     */
    @Override
    public boolean canGoBack() {
        if (isCustomViewShowing()) {
            return true;
        }
        return super.canGoBack();
    }

    /**
     * Incognito pages drop session cookies before the view is torn down; the null check allows
     * destroy before initialize.
     */
    @Override
    public void destroy() {
        if (config != null && config.isIncognito()) {
            CookieManager.getInstance().removeSessionCookies(null);
        }
        super.destroy();
    }

    /**
     * Ignores a null script and removes every newline before evaluation; the asset scripts
     * injected on page load pass through here too.
     */
    @Override
    public void evaluateJavascript(@NonNull String script, @Nullable ValueCallback<String> resultCallback) {
        if (script == null) {
            return;
        }
        super.evaluateJavascript(script.replace("\n", ""), resultCallback);
    }

    /**
     * Full content height in pixels, taken from the scroll range rather than the visible height.
     */
    public int getPageHeight() {
        return computeVerticalScrollRange();
    }

    /**
     * Full content width in pixels, taken from the scroll range rather than the visible width.
     */
    public int getPageWidth() {
        return computeHorizontalScrollRange();
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    protected WebViewCallback getSpi() {
        return spi;
    }

    /**
     * In fullscreen, back only exits fullscreen; otherwise the recorded requests are cleared
     * before history moves back.
     */
    @Override
    public void goBack() {
        if (isCustomViewShowing()) {
            exitFullscreenView();
        } else {
            requestMonitor.clear();
            super.goBack();
        }
    }

    /**
     * Routes through the two-argument overload so the block check and the monitor reset apply to
     * every load.
     */
    @Override
    public void loadUrl(final String url) {
        loadUrl(url, null);
    }

    /**
     * Must be called once before any load, navigation or resume, since those paths use the config,
     * spi and requestMonitor set here.
     */
    public void initialize(BrowserConfig browserConfig, WebViewCallback spi) {
        // Only the first instance in the process configures the shared service-worker controller.
        if (serviceWorkerController == null) {
            serviceWorkerController = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings swSettings = serviceWorkerController.getServiceWorkerWebSettings();
            swSettings.setAllowContentAccess(true);
            swSettings.setAllowFileAccess(true);
        }
        this.config = browserConfig;
        this.spi = spi;
        // Starts pages at 25 percent scale.
        setInitialScale(25);
        WebSettings setting = getSettings();
        setting.setAllowContentAccess(true);
        setting.setAllowFileAccess(true);
        // File URLs may load local content, but their scripts may not read other file or
        // cross-origin resources.
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        setting.setGeolocationEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // DOM storage and database are enabled here; applySettings then turns them off in
        // incognito mode.
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setDisplayZoomControls(false);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setMediaPlaybackRequiresUserGesture(browserConfig.isMediaPlaybackRequiresGesture());
        // Lets pages open new windows, which onCreateWindow below handles.
        setting.setSupportMultipleWindows(true);
        setting.setDefaultFontSize(16);
        setting.setDefaultFixedFontSize(16);
        this.chromeClient = new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView view) {
                // The page closing its window is passed to spi, which closes this view.
                spi.onClose();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    LogUtil.logChunked(TAG, "WebView日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " "
                            + consoleMessage.lineNumber());
                } else {
                    LogUtil.logChunkedDebug(TAG, "WebView日志: " + consoleMessage.message());
                }
                // Returning true marks the message as handled by this logger.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // 添加一个新窗口
                if (!isUserGesture) {
                    // 不允许自动弹窗
                    return false;
                }
                // Checks only the opener view's current URL, not the URL the new window will load.
                if (!spi.shouldLoad(view.getUrl())) {
                    return false;
                }
                WebView contentView;
                // Dialog windows open in a WebViewDialog. Other windows come from spi and are
                // tagged enabled, which makes shouldOverrideUrlLoading call spi.goBack when that
                // window's navigation is blocked.
                if (isDialog) {
                    WebViewDialog dialog = new WebViewDialog(getContext(), config);
                    dialog.show();
                    contentView = dialog.getWebView();
                } else {
                    contentView = spi.createWebView();
                    WebViewOptions options = new WebViewOptions();
                    options.enabled = true;
                    contentView.setTag(options);
                }
                // The transport hands the new view to WebView; sending the message completes
                // window creation, and returning true tells WebView a window was made.
                WebViewTransport webViewTransport = (WebViewTransport) resultMsg.obj;
                webViewTransport.setWebView(contentView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // The geolocation callback is granted only when the app location permission is
                // granted; a refusal invokes nothing here.
                PermissionUtil.requestLocationPermission((BaseActivity) getContext(), granted -> {
                    if (granted) {
                        callback.invoke(origin, true, false);
                    }
                });
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onHideCustomView() {
                exitFullscreenView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The result is cancelled right away, so the page's alert returns without waiting
                // for the dialog to close.
                DialogUtils.showTextDialog((Activity) getContext(), message);
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Returning true holds the page until the dialog reports a choice through confirm
                // or cancel.
                DialogUtils.showConfirmDialog((Activity) getContext(), message, ok -> {
                    if (ok) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                });
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                DialogUtils.showInputDialog((Activity) getContext(), message, defaultValue, new DialogUtils.InputCallback() {
                    @Override
                    public void onResult(boolean yesno, String input) {
                        // Confirm passes the typed text back as the prompt's value; cancel makes
                        // the prompt return null.
                        if (yesno) {
                            result.confirm(input);
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Collects only resource names containing AUDIO_CAPTURE, each mapped to the
                // RECORD_AUDIO permission. For example, a request for audio and video capture
                // grants just the audio resource once the permission is given.
                BaseActivity activity = (BaseActivity) getContext();
                Set<String> permissions = new HashSet<>();
                Set<String> resources = new HashSet<>();
                request.getResources();
                for (String reqPermission : request.getResources()) {
                    if (reqPermission.contains("AUDIO_CAPTURE")) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                        resources.add(reqPermission);
                    }
                }
                // Only resources backed by a granted app permission are granted; the rest are denied
                if (resources.isEmpty()) {
                    request.deny();
                    return;
                }
                // If the app permission is refused, the whole request is denied.
                activity.requestPermissionsIfNeeded(permissions.toArray(new String[permissions.size()]), granted -> {
                    if (granted) {
                        request.grant(resources.toArray(new String[resources.size()]));
                    } else {
                        request.deny();
                    }
                });
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress of 100 counts as ready even if onPageFinished has not arrived yet.
                if (progress >= 100) {
                    pageReady = true;
                }
                spi.onProgressChanged(progress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                spi.onFavicon(icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                spi.onTitleReceived(title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showFullscreenView(view, callback);
            }

            // Ignores the chooser parameters and returns at most one picked document; a cancel
            // passes null, so the pending chooser is still answered.
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                DocumentPickerUtil.pickDocuments((BaseActivity) getContext(), null, new DocumentPickerUtil.DocumentPickCallback() {
                    @Override
                    public void onPicked(Uri uri, String name, long size) {
                        Uri[] arr = new Uri[]{uri};
                        filePathCallback.onReceiveValue(arr);
                    }

                    @Override
                    public void onCancel() {
                        filePathCallback.onReceiveValue(null);
                    }
                });
                return true;
            }
        };
        setWebChromeClient(chromeClient);
        this.webViewClient = new WebViewClient() {

            // Links a subresource to the page URL at the time it runs; it is posted to the UI
            // thread because getUrl must be called there.
            private void recordRequest(WebResourceRequest request) {
                requestMonitor.addPageRequest(getUrl(), request);
            }

            // The same assets are injected here and again in onPageFinished, so the scripts run as
            // soon as the page is first visible and again once it finishes loading. The
            // forced-scale and desktop scripts are appended only when the config enables them.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                pageReady = true;
                String js = FileUtils2.readAssetAsString(getContext(), "common_webview.js");
                if (config.isForceScale()) {
                    js += FileUtils2.readAssetAsString(getContext(), "common_webview_forcescale.js");
                }
                if (config.isDesktopMode()) {
                    js += FileUtils2.readAssetAsString(getContext(), "common_webview_desktop.js");
                }
                evaluateJavascript(js, null);
                spi.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                String js = FileUtils2.readAssetAsString(getContext(), "common_webview.js");
                if (config.isForceScale()) {
                    js += FileUtils2.readAssetAsString(getContext(), "common_webview_forcescale.js");
                }
                if (config.isDesktopMode()) {
                    js += FileUtils2.readAssetAsString(getContext(), "common_webview_desktop.js");
                }
                evaluateJavascript(js, null);
                spi.onPageFinished(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageReady = false;
            }

            // Shows a credentials dialog that cannot be cancelled by the back key. OK keeps it
            // open until both user name and password are non-empty, and Cancel rejects the
            // challenge.
            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                Dialog dialog = DialogUtils.createCenterDialog((Activity) getContext(), LayoutIds.httpAuthDialog);
                dialog.setCancelable(false);
                View dialogView = dialog.getWindow().getDecorView().getRootView();
                EditText userEdt = (EditText) dialogView.findViewById(ViewIds.usernameInput);
                EditText pwdEdt = (EditText) dialogView.findViewById(ViewIds.passwordInput);
                dialogView.findViewById(ViewIds.cancelButton).setOnClickListener(v -> {
                    DialogUtils.dismissSafely(dialog);
                    handler.cancel();
                });
                dialogView.findViewById(ViewIds.okButton).setOnClickListener(v -> {
                    String user = userEdt.getText().toString();
                    String pwd = pwdEdt.getText().toString();
                    if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(pwd)) {
                        DialogUtils.dismissSafely(dialog);
                        handler.proceed(user, pwd);
                    }
                });
                DialogUtils.showDialogSafely(dialog);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (config.isIgnoreSslErrors()) {
                    handler.proceed();
                } else {
                    // Otherwise the user decides: Continue proceeds with the load and Cancel stops
                    // it.
                    final Activity activity = (Activity) getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.dialogTheme);
                    builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    DialogUtils.showDialogSafely(builder.create());
                }
            }

            // Runs off the UI thread for each subresource, and also for service-worker requests
            // through serviceWorkerClient. The order is block check, monitoring, spi override,
            // then normal loading.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String urlStr = request.getUrl().toString();
                JSONObject webResourceRequest = new JSONObject();
                webResourceRequest.put("url", urlStr);
                webResourceRequest.put("isRedirect", request.isRedirect());
                webResourceRequest.put("hasGesture", request.hasGesture());
                webResourceRequest.put("isForMainFrame", request.isForMainFrame());
                webResourceRequest.put("method", request.getMethod());
                webResourceRequest.put("headers", request.getRequestHeaders());
                if (config.isLogRequests()) {
                    Log.d(TAG, "拦截资源请求:\n" + webResourceRequest.toJSONString(JSONWriter.Feature.PrettyFormat));
                }
                // Blocked URLs get an empty HTML body instead of a network fetch, and are recorded
                // when monitoring is on.
                if (spi.shouldBlock(urlStr)) {
                    if (config.isRequestMonitorEnabled()) {
                        requestMonitor.addRequest(request);
                    }
                    ByteArrayInputStream str = new ByteArrayInputStream(new byte[0]);
                    return new WebResourceResponse("text/html", "utf-8", str);
                }
                if (config.isRequestMonitorEnabled()) {
                    // Recording is posted to the UI thread, so the page URL it stores is read
                    // there.
                    UiThreadUtil.runOnUiThread((Activity) getContext(), () -> recordRequest(request));
                }
                // A non-null response from spi replaces the network load; otherwise the base class
                // answer lets WebView fetch the resource normally.
                WebResourceResponse response = spi.interceptRequest(request);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Returning true stops WebView from loading the URL, and false lets it load.
            // view-source URLs load, and other non-web schemes such as mailto go to spi.onRequest.
            // Blocked URLs are cancelled, and the current URL loads again without recording.
            // Redirects load after recording, spi.onUrlOverride decides user-gesture navigation,
            // and anything else loads.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                JSONObject webResourceRequest = new JSONObject();
                webResourceRequest.put("url", request.getUrl().toString());
                webResourceRequest.put("isRedirect", request.isRedirect());
                webResourceRequest.put("hasGesture", request.hasGesture());
                webResourceRequest.put("isForMainFrame", request.isForMainFrame());
                webResourceRequest.put("getMethod", request.getMethod());
                webResourceRequest.put("getRequestHeaders", request.getRequestHeaders());
                Log.d(TAG, "拦截页面跳转:\n" + webResourceRequest.toJSONString(JSONWriter.Feature.PrettyFormat));
                String url = request.getUrl().toString();
                if (url.startsWith("view-source:")) {
                    return false;
                }
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    spi.onRequest(request);
                    return true;
                }
                // spi.goBack runs for a blocked redirect and for a popup window tagged in
                // onCreateWindow; either way the load is cancelled with a toast.
                if (spi.shouldBlock(url)) {
                    if (request.isRedirect()) {
                        spi.goBack();
                    }
                    WebViewOptions options = (WebViewOptions) getTag();
                    if (options != null && options.enabled) {
                        spi.goBack();
                    }
                    Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (StringUtils.equals(url, getUrl())) {
                    return false;
                }
                if (config.isRequestMonitorEnabled()) {
                    requestMonitor.addPageRequest(getUrl(), request);
                }
                if (request.isRedirect()) {
                    return false;
                }
                if (request.hasGesture()) {
                    // The soft keyboard is hidden before spi takes over a tapped link.
                    KeyboardUtil.hideSoftInput((Activity) getContext(), null);
                    return spi.onUrlOverride(request);
                }
                return false;
            }
        };
        setWebViewClient(this.webViewClient);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String urlText, final String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                // Only URLs starting with http, which includes https, and with a non-negative
                // length reach spi; a length of -1 is dropped.
                if (urlText == null || !urlText.startsWith("http") || contentLength < 0) {
                    return;
                } else {
                    spi.onDownload(urlText, userAgent, mimetype, contentLength);
                }
            }
        });
        setOnLongClickListener(v -> CommonWebView.this.handleLongPress(v));
        // Forwards service-worker requests to the page client with this view, so they share its
        // block, monitor and spi interception path.
        serviceWorkerClient = new ServiceWorkerClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                Log.d(TAG, "拦截sw请求: " + request.getUrl().toString());
                return webViewClient.shouldInterceptRequest(CommonWebView.this, request);
            }
        };
        // Created with the content-type flag; loadUrl, goBack and reload clear it, so it holds one
        // page's requests.
        requestMonitor = new RequestMonitor(config.isFetchContentType());
        // Exposes a JsBridge for this view to page scripts as window.__native__.
        addJavascriptInterface(new JsBridge(this), "__native__");
        // Runs last because it wires serviceWorkerClient, created just above, into the shared
        // controller.
        applySettings();
    }

    /**
     * Reapplies settings so changes to config, night mode and incognito take effect when the view
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        applySettings();
    }

    /**
     * spi may substitute a different visibility before WebView sees it; before initialize the
     * value passes through unchanged.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (spi != null) {
            super.onWindowVisibilityChanged(spi.mapWindowVisibility(visibility));
        } else {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    @Override
    public void reload() {
        // Clearing first keeps requests from the old load out of the new record.
        requestMonitor.clear();
        super.reload();
    }

    /**
     * Both overloads add the configured selection item to whatever action mode WebView starts.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return addActionMenuItem(super.startActionMode(callback));
    }

    @Override
    public void loadUrl(final String url, Map<String, String> additionalHttpHeaders) {
        // A blocked URL is not loaded; spi steps back and a toast is shown. Otherwise the monitor
        // is cleared before the load.
        if (spi.shouldBlock(url)) {
            spi.goBack();
            Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
            return;
        } else {
            requestMonitor.clear();
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return addActionMenuItem(super.startActionMode(callback, type));
    }
}
