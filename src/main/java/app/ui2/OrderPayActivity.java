/*
 * Shows the payment page for one order in a web view. launch passes the order id as an extra.
 * onCreate asks the order service to check that order, and once it answers, it configures the web
 * view and loads the payUrl from the reply. The web view callbacks drive the progress bar and the
 * title, and back navigation steps through web history before it leaves the screen.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.webview.BrowserConfig;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebViewCallback;

import app.premium.ApiClient;
import app.premium.StubActivity;
import app.res.ids2.ViewIds;
import app.res.refs.LayoutRefs;
import app.network.JsonCallback;

/**
 * 去支付界面
 */
public final class OrderPayActivity extends StubActivity {
  private CommonWebView webView;
  private ProgressBar progressBar;
  private TextView titleView;
  private String orderId;
  private JSONObject orderInfo;

  public static void launch(Context context, String orderId) {
    Intent intent= ProxyDelegate.createIntent(context, OrderPayActivity.class);
    intent.putExtra("orderId", orderId);
    context.startActivity(intent);
  }

  public void back(View v) {
    finish();
  }

  /**
   * Returning false after goBack keeps the screen open; true passes back handling on to the base
   * class.
   */
  @Override
  public boolean onBack() {
    if (webView.canGoBack()) {
      webView.goBack();
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRefs.orderPay);

    orderId= getIntent().getStringExtra("orderId");

    titleView= getView(ViewIds.title, TextView.class);
    webView= getView(ViewIds.webView, CommonWebView.class);
    progressBar= getView(ViewIds.progressBar, ProgressBar.class);

    // setupWebView runs only after the check succeeds, so the web view stays uninitialised if no
    // reply arrives. A missing extra is concatenated as the text "null".
    ApiClient.putWithAuth(getActivity(), "https://www.service.example/tincat/v1/order/checkOrder/"+ orderId, null, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject jsonObject, int code) {
        orderInfo= jsonObject;

        setupWebView();

        webView.loadUrl(orderInfo.getString("payUrl"));
      }
    });
  }

  private void setupWebView() {
    BrowserConfig config= new BrowserConfig();

    WebViewCallback browserCallback= new WebViewCallback(webView) {
      @Override
      public void goBack() {
        // The null check matters because onDestroy clears webView; with no history left, a back
        // request from the page closes the screen.
        if (webView!= null && webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
      }

      @Override
      public void onPageFinished(String url) {
        progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onProgressChanged(int newProgress) {
        progressBar.setProgress(newProgress);
        // The bar is hidden at 100 and shown below it, so 40 keeps it visible at 40 percent.
        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void onTitleReceived(String title) {
        titleView.setText(title);
      }

      @Override
      public void onClose() {
        finish();
      }
    };

    webView.initialize(config, browserCallback);
    // Runs on each setup, so the payment page is not served from earlier cached loads.
    webView.clearCache(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (webView!= null) {
      // Nulling the field makes the goBack callback see null instead of a destroyed view.
      webView.destroy();
      webView= null;
    }
  }
}
