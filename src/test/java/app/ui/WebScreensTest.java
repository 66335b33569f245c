package app.ui;

import static app.ui2.AccountTest.screenOf;
import static app.ui2.AccountTest.withText;
import static com.jalriro.tube.StartTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tube.R;
import com.jalriro.tube.TubeApplication;
import com.jalriro.tube.activity.YtShortsActivity;
import com.jalriro.tube.activity.YtVideoActivity;
import com.jalriro.tube.video.engine.YtWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.youtube.YtWebViewClient;

/** The web screens in ProxyActivity and the link routing of YtWebViewClient (job 5). */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static ProxyActivity open(Class<? extends ProxyDelegate> screen, String url) {
        TubeApplication.fromContext(RuntimeEnvironment.getApplication()).markLaunched();
        Intent intent = ProxyDelegate.createIntent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url);
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    private static void click(ProxyActivity activity, String text) {
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void webPageHasItsButtonsAndHidesTheLoadingViewWhenLoaded() {
        ProxyActivity page = open(WebViewActivity.class, "https://m.youtube.com/@someone");
        YtWebView web = page.findViewById(R.id.web_view);
        assertEquals("https://m.youtube.com/@someone", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.youtube.com/@someone");
        assertEquals(View.GONE, page.findViewById(R.id.loading_view).getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("yt"));

        click(page, "Copy");
        assertEquals("https://m.youtube.com/@someone", ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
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
        assertEquals("https://m.youtube.com/results", shadowOf((YtWebView) results.findViewById(R.id.web_view)).getLastLoadedUrl());
        results.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(results.isFinishing());
    }

    @Test
    public void linksOpenTheirScreensAndBlockedRequestsGetEmptyAnswers() throws Exception {
        ProxyActivity page = open(WebViewActivity.class, "https://m.youtube.com/feed/library");
        YtWebView web = page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String[][] routes = {
                {"https://m.youtube.com/watch?v=abc", YtVideoActivity.class.getName()},
                {"https://m.youtube.com/shorts/abc", YtShortsActivity.class.getName()},
                {"https://accounts.google.com/ServiceLogin?x=1", SignInActivity.class.getName()},
                {"https://m.youtube.com/@someone", WebViewActivity.class.getName()},
                {"https://m.youtube.com/playlist?list=1", WebViewActivity.class.getName()},
        };
        for (String[] route : routes) {
            assertTrue(route[0], client.shouldOverrideUrlLoading(web, request(route[0])));
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(route[1], next.hasExtra("proxyClass") ? screenOf(next) : next.getComponent().getClassName());
            assertEquals(route[0], next.getStringExtra("url"));
        }
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.youtube.com/@someone/videos")));
        assertNull(shadowOf(page).getNextStartedActivity());

        YtWebViewClient.blockedUrls.add("doubleclick.net");
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://m.youtube.com/youtubei/v1/player?key=1"));
        assertEquals(0, blocked.getData().available());
        assertEquals(0, client.shouldInterceptRequest(web, request("https://ad.doubleclick.net/x")).getData().available());

        YtWebView watch = Robolectric.buildActivity(YtVideoActivity.class,
                new Intent(page, YtVideoActivity.class).putExtra("url", "https://m.youtube.com/watch?v=abc")).setup().get().findViewById(R.id.web_view);
        WebViewClient watchClient = shadowOf(watch).getWebViewClient();
        assertNull(watchClient.shouldInterceptRequest(watch, request("https://m.youtube.com/youtubei/v1/player?key=1")));
        assertEquals(0, watchClient.shouldInterceptRequest(watch, request("https://ad.doubleclick.net/x")).getData().available());
    }
}
