/*
 * Robolectric tests of the web screens that run inside ProxyActivity and of the link handling of
 * their WebViewClient. open marks the app launched and builds a ProxyActivity for a delegate class
 * and a URL, and click presses a view by its text. The tests cover the toolbar buttons and the
 * loading view, which screen each kind of link starts, which requests get an empty answer, which
 * permissions a page is granted, the mixed-content setting, which requests of the request monitor
 * a page can list, and the one-time handling of a sign-in. Interactions go through the shadows of
 * the WebView, such as its clients, its history and its JavaScript interface.
 */
package app.ui;

import static app.ui2.AccountTest.screenOf;
import static app.ui2.AccountTest.withText;
import static com.jalriro.tube.StartTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.webview.JsBridge;
import com.jalriro.tube.R;
import com.jalriro.tube.TubeApplication;
import com.jalriro.tube.activity.YtShortsActivity;
import com.jalriro.tube.activity.YtVideoActivity;
import com.jalriro.tube.video.engine.YtWebView;
import com.jalriro.tube.video.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.settings.SettingsStore;
import app.youtube.YtWebViewClient;

/** The web screens in ProxyActivity and the link routing of YtWebViewClient (job 5). */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static ProxyActivity open(Class<? extends ProxyDelegate> screen, String url) {
        // Marks the app launched before the screen is built, so that every test starts from the
        // same state.
        TubeApplication.fromContext(RuntimeEnvironment.getApplication()).markLaunched();
        // The screen to show is passed as the delegate class; the URL extra may be null, as it is
        // for the results screen.
        Intent intent = ProxyDelegate.createIntent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url);
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    private static void click(ProxyActivity activity, String text) {
        // Finds the first view that shows exactly this text in the window and clicks it.
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void webPageHasItsButtonsAndHidesTheLoadingViewWhenLoaded() {
        ProxyActivity page = open(WebViewActivity.class, "https://m.youtube.com/@someone");
        YtWebView web = page.findViewById(R.id.web_view);
        assertEquals("https://m.youtube.com/@someone", shadowOf(web).getLastLoadedUrl());
        // Page loads are not run under Robolectric, so the test calls onPageFinished itself; this
        // hides the loading view and runs a script.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.youtube.com/@someone");
        assertEquals(View.GONE, page.findViewById(R.id.loading_view).getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("yt"));

        click(page, "Copy");
        assertEquals("https://m.youtube.com/@someone", ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Two history entries give both Back and Forward a step to take, and each button is
        // expected to call the WebView once.
        shadowOf(web).pushEntryToHistory("https://m.youtube.com/@someone");
        shadowOf(web).pushEntryToHistory("https://m.youtube.com/@someone/videos");
        click(page, "Back");
        click(page, "Forward");
        click(page, "Refresh");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        click(page, "Close");
        assertTrue(page.isFinishing());

        ProxyActivity results = open(YoutubeResultsActivity.class, null);
        // With no URL, the results screen loads its fixed results page; a back press then finishes
        // it.
        assertEquals("https://m.youtube.com/results", shadowOf((YtWebView) results.findViewById(R.id.web_view)).getLastLoadedUrl());
        results.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(results.isFinishing());
    }

    @Test
    public void linksOpenTheirScreensAndBlockedRequestsGetEmptyAnswers() throws Exception {
        ProxyActivity page = open(WebViewActivity.class, "https://m.youtube.com/feed/library");
        YtWebView web = page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pairs of a link and the screen it must start: watch and shorts links open their own
        // activities, the sign-in host opens SignInActivity, and channel or playlist links open a
        // new WebViewActivity.
        String[][] routes = {
                {"https://m.youtube.com/watch?v=abc", YtVideoActivity.class.getName()},
                {"https://m.youtube.com/shorts/abc", YtShortsActivity.class.getName()},
                {"https://accounts.google.com/ServiceLogin?x=1", SignInActivity.class.getName()},
                {"https://m.youtube.com/@someone", WebViewActivity.class.getName()},
                {"https://m.youtube.com/playlist?list=1", WebViewActivity.class.getName()},
        };
        for (String[] route : routes) {
            // Returning true means the link is taken away from this WebView and handled by
            // starting the screen.
            assertTrue(route[0], client.shouldOverrideUrlLoading(web, request(route[0])));
            Intent next = shadowOf(page).getNextStartedActivity();
            // Proxy screens carry their delegate in the "proxyClass" extra, which screenOf reads;
            // other screens are checked by their component class.
            assertEquals(route[1], next.hasExtra("proxyClass") ? screenOf(next) : next.getComponent().getClassName());
            assertEquals(route[0], next.getStringExtra("url"));
        }
        // A subpage of a channel loads in the same WebView: nothing is overridden and no screen is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.youtube.com/@someone/videos")));
        assertNull(shadowOf(page).getNextStartedActivity());

        // blockedUrls is static, so this host stays in the list after the test.
        YtWebViewClient.blockedUrls.add("doubleclick.net");
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://m.youtube.com/youtubei/v1/player?key=1"));
        // An empty answer has no data, so available() is 0; on this screen both the player API
        // request and the blocked host get one.
        assertEquals(0, blocked.getData().available());
        assertEquals(0, client.shouldInterceptRequest(web, request("https://ad.doubleclick.net/x")).getData().available());

        YtWebView watch = Robolectric.buildActivity(YtVideoActivity.class,
                new Intent(page, YtVideoActivity.class).putExtra("url", "https://m.youtube.com/watch?v=abc")).setup().get().findViewById(R.id.web_view);
        WebViewClient watchClient = shadowOf(watch).getWebViewClient();
        // On the video screen the player API request gets null, so the WebView loads it normally,
        // while the blocked host is still answered empty.
        assertNull(watchClient.shouldInterceptRequest(watch, request("https://m.youtube.com/youtubei/v1/player?key=1")));
        assertEquals(0, watchClient.shouldInterceptRequest(watch, request("https://ad.doubleclick.net/x")).getData().available());
    }

    /** A page's request for resources; its answer is added to answers. */
    private static PermissionRequest permission(List<String> answers, String... resources) {
        // Records each answer to the page's request as a string, so the test can compare the order
        // of grants and denials.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://m.youtube.com"); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add("grant " + Arrays.toString(granted)); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void pagesGetOnlyPermittedCaptureNoPlainContentInSecurePagesAndOnlyTheirOwnRequests() {
        ProxyActivity page = open(WebViewActivity.class, "https://m.youtube.com/@someone");
        YtWebView web = page.findViewById(R.id.web_view);
        // The page must not load plain HTTP content into a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Video capture alone is denied. Once RECORD_AUDIO is granted, a request for audio and
        // video is granted only the audio part.
        chrome.onPermissionRequest(permission(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(permission(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(Arrays.asList("deny", "grant [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]"), answers);

        // Requests are recorded per page URL; only those of the current page should show up in the
        // list the page reads.
        web.getRequestMonitor().addPageRequest("https://accounts.google.com/signin", request("https://accounts.google.com/token"));
        web.getRequestMonitor().addPageRequest("https://m.youtube.com/@someone", request("https://m.youtube.com/api/feed"));
        // The page reads the list through the "__native__" JavaScript interface, and
        // getRequestList returns it as a JSON array.
        JSONArray list = JSON.parseArray(((JsBridge) shadowOf(web).getJavascriptInterface("__native__")).getRequestList("/"));
        assertEquals(1, list.size());
        assertEquals("https://m.youtube.com/api/feed", list.getJSONObject(0).getString("url"));
    }

    @Test
    public void signInIsMarkedAndTheMainScreenRestartedOnceForThePageAndItsResources() {
        ProxyActivity page = open(SignInActivity.class, "https://accounts.google.com/ServiceLogin");
        YtWebView web = page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Three requests to the site after a sign-in: the page, an image and a script; all three
        // must count as one sign-in.
        for (String url : new String[]{"https://m.youtube.com/", "https://m.youtube.com/img/logo.png", "https://m.youtube.com/sw.js"}) {
            client.shouldInterceptRequest(web, request(url));
        }
        // The restart of the main screen is posted to the main looper, so it runs here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsStore.hasSignedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Exactly one MainActivity start and one toast show that later requests did not sign in
        // again.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
