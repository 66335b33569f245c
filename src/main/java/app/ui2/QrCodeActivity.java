/*
 * Displays a QR code for the URL passed in by launch. onCreate encodes the url extra into a square
 * bitmap 150 dp wide, and onDestroy recycles that bitmap.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.DisplayUtils;
import com.qrcode.util.QRCodeUtil;

import app.premium.StubActivity;
import app.res.refs.LayoutRefs;
import app.res.refs.ViewRefs;

/**
 * qr code界面
 */
public final class QrCodeActivity extends StubActivity {
  private ImageView qrImageView;
  private Bitmap qrBitmap;

  public static void launch(Context context, String url) {
    Intent intent= ProxyDelegate.createIntent(context, QrCodeActivity.class);
    intent.putExtra("url", url);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRefs.qrCode);

    qrImageView= getView(ViewRefs.qrImage, ImageView.class);

    String url= getIntent().getStringExtra("url");

    // 150 dp is converted to pixels, so the code's size scales with screen density; width and
    // height are equal.
    int qrsize= DisplayUtils.dp2px(getContext(), 150.0F);
    try {
      qrBitmap= QRCodeUtil.createQRImage(url, qrsize, qrsize);
      qrImageView.setImageBitmap(qrBitmap);
    } catch (WriterException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The null check covers a failed encoding, where no bitmap was created to recycle.
    if (qrBitmap!= null) {
      qrBitmap.recycle();
      qrBitmap= null;
    }
  }
}
