package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.tube.video.engine.YtWebView;
import com.jalriro.tube.video.main.MainActivity;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.settings.SettingsStore;
import app.youtube.ViewContainer;
import app.youtube.WebPageFragment;
import app.youtube.YtWebViewClient;

public final class SignInActivity extends WebPageFragment {
    public static void startSignIn(Context context) {
        String url = "https://accounts.google.com/InteractiveLogin/signinchooser?continue=" + URLEncoder.encode("https://m.youtube.com");
        Intent intent = ProxyDelegate.createIntent(context, SignInActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void startWithUrl(Context context, String url) {
        Intent intent = ProxyDelegate.createIntent(context, SignInActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutSignIn);
        webView = getView(ViewIds.webView, YtWebView.class);
        // The container is created with a null argument.
        ViewContainer container = new ViewContainer(null);
        webView.initWebView(container, new SignInWebClient(webView));
        // The page comes only from the "url" extra, which both starters set.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private static class SignInWebClient extends YtWebViewClient {

        // Set once sign-in is marked, so the restart and toast run once
        private final AtomicBoolean signedIn = new AtomicBoolean();

        public SignInWebClient(YtWebView webView) {
            super(webView, true);
        }

        private void notifySignInSuccess() {
            Toast.makeText(webView.getContext(), "signin success", Toast.LENGTH_SHORT).show();
        }

        private void notifySignInSuccessOnIntercept() {
            Toast.makeText(webView.getContext(), "signin success", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onUrlOverride(WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("https://m.youtube.com/")) {
                if (!signedIn.getAndSet(true)) {
                    SettingsStore.setSignedIn(true);
                    // The WebView's context is cast to Activity to post the toast on the UI
                    // thread. This client therefore needs a WebView hosted directly in an
                    // Activity.
                    UiThreadUtil.runOnUiThread((Activity) webView.getContext(), this::notifySignInSuccess);
                    MainActivity.restart(webView.getContext());
                }
                return true;
            }
            // Any other URL is logged and returns false.
            Log.d("aa", "访问未知地址: " + url);
            return false;
        }

        @Override
        public WebResourceResponse interceptRequest(WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Same check as onUrlOverride, but for every resource request. The request still goes
            // on to the parent client; sign-in is marked and the restart run for the first matching
            // request only.
            if (url.startsWith("https://m.youtube.com/") && !signedIn.getAndSet(true)) {
                SettingsStore.setSignedIn(true);
                UiThreadUtil.runOnUiThread((Activity) webView.getContext(), this::notifySignInSuccessOnIntercept);
                MainActivity.restart(webView.getContext());
            }
            // Every request is logged, matches included, before it is handed to the parent client.
            Log.d("aa", "登录访问未知地址: " + url);
            return super.interceptRequest(request);
        }
    }
}
