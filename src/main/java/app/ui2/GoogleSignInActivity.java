/*
 * Runs a Google account sign-in in its own screen and reports success back to the screen that
 * started it. requestSignIn starts this screen for a result and runs its callback only when that
 * result is positive. The signin handler launches the Google sign-in intent and turns the returned
 * account into a JSON user record. It sends the record to the account service, saves it with the
 * returned sid as the session, refreshes premium status, and only then sets RESULT_OK and
 * finishes. A failed or empty sign-in shows a toast and leaves the screen open.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.proxy.ProxyDelegate;

import app.base.BaseActivity;
import app.base.ResultHandler;
import app.premium.ApiClient;
import app.premium.PremiumManager;
import app.premium.StubActivity;
import app.premium.UserSession;
import app.res.refs.LayoutRefs;
import app.res.refs.ViewRefs;
import app.network.JsonCallback;

/**
 * google sign in界面
 */
public final class GoogleSignInActivity extends StubActivity {

  /**
   * The parsed data is Void, so only the boolean result matters, and the callback is skipped
   * whenever that result is false.
   */
  public static void requestSignIn(BaseActivity activity, Runnable callback) {
    activity.startForResult(new ResultHandler<Void>() {
      @Override
      public void onActivityResult(boolean result, Void data) {
        if (result) {
          callback.run();
        }
      }

      @Override
      public Intent createIntent(Context context) {
        // Built with ProxyDelegate rather than a plain Intent, as every launcher in these screens
        // does.
        return ProxyDelegate.createIntent(context, GoogleSignInActivity.class);
      }

      @Override
      public Void parseResult(int code, Intent resultData) {
        return null;
      }
    });

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRefs.googleSignIn);

    getView(ViewRefs.signInTip, TextView.class).setText(PremiumManager.getAppInfo(getActivity()).remark);
  }

  /**
   * Public and takes a View, the shape of a layout onClick handler; parseResult turns the returned
   * Intent into an account, and onActivityResult handles it.
   */
  public void signin(View v) {
    getActivity().startForResult(new ResultHandler<GoogleSignInAccount>() {
      @Override
      public Intent createIntent(@NonNull Context context) {
        // requestEmail is needed for getEmail below to fill the account field.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
        GoogleSignInClient client = GoogleSignIn.getClient(getActivity(), gso);
        return client.getSignInIntent();
      }

      @Override
      public void onActivityResult(boolean result, GoogleSignInAccount data) {
        // A null account means parseResult caught an ApiException, so both a negative result and a
        // failed parse end in the failure toast.
        if (result && data != null) {
          JSONObject uinfo= new JSONObject();
          uinfo.put("systemUserId", data.getId());
          uinfo.put("account", data.getEmail());
          uinfo.put("name", data.getDisplayName());
          // The key is left out entirely when the account has no photo, rather than storing null.
          if (data.getPhotoUrl() != null) {
            uinfo.put("photoUrl", data.getPhotoUrl().toString());
          }
          // The app name is lowercased here, while PremiumActivity sends it unchanged.
          uinfo.put("app", PremiumManager.getAppInfo(getActivity()).name.toLowerCase());

          ApiClient.putWithAuth(getActivity(), "https://www.service.example/user/v1/account/signinGoogle", uinfo, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
              // The sid is merged into the same JSON, which is then serialised and re-parsed into
              // a UserInfo before being saved as the session.
              uinfo.put("sid", data.getString("sid"));
              UserSession.saveUserInfo(JSON.parseObject(uinfo.toJSONString(), UserInfo.class));
              // RESULT_OK is set only inside the premium-check callback, so requestSignIn's
              // callback follows the premium refresh for the new user.
              PremiumManager.checkPremium(getActivity(), (pr)->{
                Toast.makeText(getContext(), "signin success", Toast.LENGTH_SHORT).show();

                Intent intent= new Intent();
                getActivity().setResult(android.app.Activity.RESULT_OK, intent);

                finish();
              });
            }
          });

        } else {
          Toast.makeText(getContext(), "signin failed", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public GoogleSignInAccount parseResult(int code, Intent data) {
        try {
          // getResult throws ApiException when sign-in did not succeed; the exception is logged
          // and null is returned, which onActivityResult treats as failure.
          return GoogleSignIn.getSignedInAccountFromIntent(data)
              .getResult(ApiException.class);
        } catch (ApiException e) {
          e.printStackTrace();
        }
        return null;
      }
    });
  }
}
