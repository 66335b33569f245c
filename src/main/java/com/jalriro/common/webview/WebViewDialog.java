/*
 * Shows a CommonWebView inside a centered dialog with a title, a progress bar and a close button.
 * The constructor inflates the layout and sizes the content to half the activity's height. It then
 * wires the web view to a callback that drives the progress bar and title and dismisses the dialog
 * on close. Dismissing the dialog destroys the web view and clears the field, so getWebView
 * returns null afterwards.
 */
package com.jalriro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriro.common.util.DialogUtils;

import app.res.ids2.LayoutIds;
import app.res.ids2.ViewIds;

public final class WebViewDialog {
  private Dialog dialog;
  private ProgressBar progressBar;
  private TextView titleView;
  private BrowserConfig settings;
  private CommonWebView webView;

  public WebViewDialog(Context ctx, BrowserConfig settings) {
    // The context must be an Activity, or this cast throws.
    Activity activity = (Activity) ctx;
    this.settings = settings;
    dialog = DialogUtils.createCenterDialog(activity, LayoutIds.dialog_webview);
    View view = dialog.getWindow().getDecorView().getRootView();
    progressBar = view.findViewById(ViewIds.progress);
    webView = view.findViewById(ViewIds.web_view);
    titleView = view.findViewById(ViewIds.title);
    RelativeLayout content = view.findViewById(ViewIds.modal_content);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)content.getLayoutParams();
    // Half the activity's current decor height: a 1920-pixel window gives 960.
    params.height = (int)(activity.getWindow().getDecorView().getHeight() * 0.5f);
    content.setLayoutParams(params);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // The null check and reset make a later dismiss leave the already destroyed view alone.
        if (webView != null) {
          webView.destroy();
          webView = null;
        }
      }
    });
    view.findViewById(ViewIds.btn_close).setOnClickListener(v -> close(v));
    initWebView();
  }

  private void initWebView() {
    WebViewCallback cb = new WebViewCallback(webView) {
      @Override
      public void goBack() {
        webView.goBack();
      }

      @Override
      public void onPageFinished(String url) {
        progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onProgressChanged(int newProgress) {
        progressBar.setProgress(newProgress);
        // The bar is hidden at 100 percent and shown again when a new load reports less.
        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void onTitleReceived(String title) {
        titleView.setText(title);
      }

      @Override
      public void onClose() {
        DialogUtils.dismissSafely(dialog);
      }
    };

    // The callback reads the webView field each time it is called, not when it is built.
    this.webView.initialize(this.settings, cb);
  }

  private void close(View v) {
    DialogUtils.dismissSafely(dialog);
  }

  public CommonWebView getWebView() {
    return webView;
  }

  public void show() {
    DialogUtils.showDialogSafely(dialog);
  }
}
