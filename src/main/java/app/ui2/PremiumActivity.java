/*
 * Presents the app's premium features and lets the user start a trial or buy a plan. onCreate
 * builds one row per FeatureItem from the app info's details. trial and createOrder both need a
 * saved user and otherwise offer to log in. buyNow fetches the price list first and shows it in a
 * dialog, where each buy button carries its price JSON as a tag. Choosing a price closes the
 * dialog, creates an online order with that price's code, and opens OrderPayActivity with the
 * order id from the reply.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.FeatureItem;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.DialogUtils;

import java.util.List;

import ui.binding.ConfigListener;

import app.premium.ApiClient;
import app.premium.PremiumManager;
import app.premium.StubActivity;
import app.premium.UserSession;
import app.res.refs.LayoutRefs;
import app.res.refs.ViewRefs;

import org.apache.commons.lang3.StringUtils;

import app.network.JsonCallback;

/**
 * premium页面
 */
public final class PremiumActivity extends StubActivity {
  public static void launch(Context context) {
    context.startActivity(ProxyDelegate.createIntent(context, PremiumActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRefs.premium);

    LinearLayout featureList= getView(ViewRefs.itemContainer, LinearLayout.class);

    // Rows are added in list order; an empty list leaves the container empty.
    List<FeatureItem> featureItems= PremiumManager.getAppInfo(getActivity()).details;
    for (FeatureItem feature: featureItems) {
      // Inflated with a null parent, so the row's root layout attributes are not applied; addView
      // gives it the container's defaults.
      View item= LayoutInflater.from(getActivity()).inflate(LayoutRefs.featureItem, null);

      ((TextView) item.findViewById(ViewRefs.featureTitle)).setText(feature.title);

      View descView= item.findViewById(ViewRefs.featureDesc);
      descView.setOnClickListener(view-> showFeatureDesc(feature, view));
      // The description trigger is hidden when desc is null or empty, so its click listener only
      // fires for features that have text.
      descView.setVisibility(StringUtils.isEmpty(feature.desc)? View.GONE: View.VISIBLE);

      featureList.addView(item);
    }
  }

  public void trial(View view) {
    // Without a saved user, only the login prompt is shown and no request is sent.
    if (UserSession.getUserInfo() == null) {
      promptLogin();
      return;
    }

    JSONObject trialInfo= new JSONObject();
    trialInfo.put("app", PremiumManager.getAppInfo(getActivity()).name);
    ApiClient.putWithAuth(getActivity(), "https://www.service.example/tincat/v1/order/trial", trialInfo, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject data, int code) {
        // afterExpireDate is shown exactly as the server sends it.
        String msg= "Apply success! Your premium expired on " + data.getString("afterExpireDate");
        DialogUtils.showTextDialog(getActivity(), msg);
      }
    });
  }

  public void buyNow(View view) {
    // No login check happens here; one is made only once a price is chosen, in createOrder.
    ApiClient.getWithAuth(getActivity(), "https://www.service.example/tincat/v1/order/price/"+ PremiumManager.getAppInfo(getActivity()).name, null, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject data, int code) {
        Dialog dlg= DialogUtils.createCenterDialog(getActivity(), LayoutRefs.priceDialog);
        // Looked up from the dialog window's root view because the container belongs to the dialog
        // layout, not to the activity's.
        LinearLayout pricesList= (LinearLayout) dlg.getWindow().getDecorView().getRootView().findViewById(ViewRefs.itemContainer);

        JSONArray priceList= data.getJSONArray("priceList");
        for (int i= 0; i< priceList.size(); ++ i) {
          JSONObject p= priceList.getJSONObject(i);
          // The price is replaced by its display string before binding, for example 5 becomes
          // "$5.0" and 4.99 becomes "$4.99"; only code is read from this JSON later.
          p.put("price", "$"+ p.getDoubleValue("price"));

          ConfigListener itemView= new ConfigListener(getActivity(), LayoutRefs.priceItem, p);
          pricesList.addView(itemView.getRootView());
          // A positive discountPrice strikes through the regular price; a zero or missing value
          // hides the discount view instead.
          if (p.getDoubleValue("discountPrice") > 0) {
            TextView priceTxt= itemView.findView(ViewRefs.price, TextView.class);
            priceTxt.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
          } else {
            itemView.findView(ViewRefs.discountPrice).setVisibility(View.GONE);
          }

          View button= itemView.findView(ViewRefs.buyButton);
          // The tag hands this price JSON to onPriceClick, which reads it back from the button.
          button.setTag(p);
          button.setOnClickListener(view-> onPriceClick(dlg, button, view));
        }
        DialogUtils.showDialogSafely(dlg);
      }
      //点击购买按钮
      private void onPriceClick(Dialog dlg, View buttonView, View view) {
        // The dialog is closed first, then createOrder takes the code from the tagged JSON.
        DialogUtils.dismissSafely(dlg);
        JSONObject priceInfo= (JSONObject) buttonView.getTag();
        createOrder(priceInfo);
      }
    });
  }

  private void showFeatureDesc(FeatureItem feature, View view) {
    DialogUtils.showTextDialog(getActivity(), feature.desc);
  }

  private void createOrder(JSONObject priceInfo) {
    if (UserSession.getUserInfo() == null) {
      promptLogin();
      return;
    }

    JSONObject buyInfo= new JSONObject();
    // Only the price code and the app name are sent.
    buyInfo.put("priceCode", priceInfo.getString("code"));
    buyInfo.put("app", PremiumManager.getAppInfo(getActivity()).name);
    ApiClient.putWithAuth(getActivity(), "https://www.service.example/tincat/v1/order/create-online", buyInfo, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject data, int code) {
        Toast.makeText(getActivity(), "create order success", Toast.LENGTH_SHORT).show();

        // OrderPayActivity checks this order id and loads its payment page.
        OrderPayActivity.launch(getActivity(), data.getString("orderId"));
      }
    });
  }

  private void promptLogin() {
    // onLoginResult receives whether the user confirmed the prompt.
    DialogUtils.showConfirmDialog(getActivity(), "Premium users are bind to your account not device, so you need to login first, login now?", this:: onLoginResult);
  }

  private void onLoginResult(Boolean ack) {
    // Only a confirmation hands off to runPremiumCallback; declining does nothing.
    if (ack) {
      PremiumManager.runPremiumCallback(getActivity());
    }
  }

}
