/*
 * Drives the account, premium, app-config, HTTP-cache and QR screens under Robolectric against a
 * local VendorServer, whose base URL is published through the "vendor_server" system property.
 * Each test begins from cleared key-value storage and a freshly started server, and stop() shuts
 * the server and clears the static premium callback so no test sees another's state. Screens are
 * opened as ProxyActivity instances named by their delegate class, and views are found by their
 * visible text. Results that arrive from background HTTP work are awaited with waitUntil, which
 * keeps running the main looper while it polls.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.tube.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.base.AppApplication;
import app.network.HttpClient;
import app.network.JsonCallback;
import app.network.RequestConfig;
import app.premium.PremiumManager;
import app.premium.UserSession;
import vendorserver.VendorServer;

/** Account and premium screens against the vendor server stand-in (jobs 7, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started anew for every test; tests override single routes with handle(), and one test stops
     * and restarts it partway through.
     */
    private VendorServer server;

    @Before
    public void start() throws Exception {
        // Wipes stored values such as "isPremium" so an answer saved by one test cannot decide
        // another.
        KeyValueUtil.clear();
        server = new VendorServer().start();
        // The app's request URLs are built from this property; the pay test checks that the loaded
        // page starts with this server's base URL.
        System.setProperty("vendor_server", server.getBaseUrl());
        AppApplication.from(RuntimeEnvironment.getApplication()).markLaunched();
    }

    @After
    public void stop() {
        server.stop();
        // PremiumManager holds the callback statically, so it would outlive the test that set it
        // unless it is reset here.
        PremiumManager.setPremiumCallback(null);
    }

    /**
     * Polls for at most 500 rounds of 20 ms, about 10 s in all. Each round first runs the tasks
     * posted to the main looper, so callbacks that background threads post there are delivered.
     * The condition is read once more after the loop, and the assert fails with "timed out" if it
     * still does not hold.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Searches the tree depth first and returns the first TextView whose text equals the given
     * string exactly; contentEquals also matches styled CharSequence text. Returns null when no
     * view matches.
     */
    public static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when it is
     * returned.
     */
    static ProxyActivity open(Intent intent) {
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    static Intent screen(Class<? extends ProxyDelegate> delegate) {
        return ProxyDelegate.createIntent(RuntimeEnvironment.getApplication(), delegate);
    }

    /**
     * Stores a user that has only a sid. The premium test shows that a user like this takes
     * requirePremium to the server check rather than straight to the premium screen.
     */
    public static void signIn() {
        UserInfo user = new UserInfo();
        user.sid = "s1";
        UserSession.saveUserInfo(user);
    }

    /**
     * Reads the "proxyClass" extra, which tells which delegate a started intent opens. A null
     * intent gives null, so an assert compares it instead of throwing.
     */
    public static String screenOf(Intent intent) {
        return intent == null ? null : intent.getStringExtra("proxyClass");
    }

    @Test
    public void vendorSignInStoresTheAccountThenChecksPremium() throws Exception {
        ProxyActivity activity = open(screen(GoogleSignInActivity.class));
        assertTrue(((TextView) activity.findViewById(R.id.sign_in_tip)).getText().toString().contains("bound to your account"));

        withText(activity.getWindow().getDecorView(), "Sign in with Google").performClick();
        // The intent of the sign-in activity that was started is kept, because the successful
        // attempt hands it back as the result data.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result has to end in the "signin failed" toast and leave the screen open for
        // another try.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("signin failed", ShadowToast.getTextOfLatestToast());

        withText(activity.getWindow().getDecorView(), "Sign in with Google").performClick();
        // The second attempt returns RESULT_OK with the earlier intent as its data. The screen
        // then signs in with the server and finishes, which is why the test waits for isFinishing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, signIn);
        waitUntil(activity::isFinishing);
        UserInfo user = UserSession.getUserInfo();
        assertEquals("user@example.com", user.account);
        assertEquals("tube", user.app);
        assertFalse(user.sid.isEmpty());
        // The premium check after sign-in stores its answer under "isPremium" as the string
        // "false" when the server's default answer is used.
        assertEquals("false", KeyValueUtil.getString("isPremium", null));
        assertFalse(PremiumManager.isPremium());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void premiumJobsLeadToThePremiumScreenUntilTheServerSaysPaid() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> ran = new ArrayList<>();
        // Without a user the premium screen opens at once and the job never runs. The final
        // assert, which holds only "paid", confirms this.
        PremiumManager.requirePremium(activity, () -> ran.add("no user"));
        assertEquals(PremiumActivity.class.getName(), screenOf(shadowOf(activity).getNextStartedActivity()));

        signIn();
        PremiumManager.requirePremium(activity, () -> ran.add("unpaid"));
        // With a user the server is asked first, so the screen opens only after that answer
        // arrives on the main looper.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PremiumActivity.class.getName(), screenOf(shadowOf(activity).getNextStartedActivity()));
        assertEquals("only premium user allow", ShadowToast.getTextOfLatestToast());

        // From here checkPremium answers "{}", which requirePremium takes as paid, so the job runs
        // in place of opening the screen.
        server.handle("/tincat/v1/account/checkPremium/", ex -> VendorServer.send(ex, 200, "{}"));
        PremiumManager.requirePremium(activity, () -> ran.add("paid"));
        waitUntil(() -> !ran.isEmpty());
        assertEquals(List.of("paid"), ran);
        PremiumManager.checkPremium(activity, p -> ran.add("checked " + p));
        waitUntil(() -> ran.size() == 2);
        assertTrue(PremiumManager.isPremium());
        // Clearing the user turns isPremium false even though a paid answer was stored, so the
        // flag counts only while someone is signed in.
        UserSession.saveUserInfo(null);
        assertFalse(PremiumManager.isPremium());
    }

    @Test
    public void premiumScreenListsFeaturesAsksForLoginAndSellsNothing() throws Exception {
        List<Activity> loginAsked = new ArrayList<>();
        // The callback receives the activity when the screen needs a sign-in.
        PremiumManager.setPremiumCallback(loginAsked::add);
        ProxyActivity activity = open(screen(PremiumActivity.class));
        View root = activity.getWindow().getDecorView();
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.item_container)).getChildCount());
        withText(root, "Picture-In-Picture");

        withText(root, "Free trial").performClick();
        // With no user, the trial button shows a dialog, and its OK button hands the screen's
        // activity to the callback.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(List.of(activity), loginAsked);

        signIn();
        withText(root, "Free trial").performClick();
        // Once signed in, the trial goes to the server, and the default answer ends in the "not
        // paid" toast.
        waitUntil(() -> "not paid".equals(ShadowToast.getTextOfLatestToast()));

        withText(root, "Buy now").performClick();
        // The price dialog is built after the price list arrives, so the test waits until a dialog
        // with a buy button is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buy_button) != null);
        Dialog prices = ShadowDialog.getLatestDialog();
        LinearLayout rows = prices.findViewById(R.id.item_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("$24.99", ((TextView) rows.getChildAt(1).findViewById(R.id.price)).getText().toString());
        // The first row's discount view is hidden. The second row shows the full price.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.discount_price).getVisibility());
        rows.getChildAt(1).findViewById(R.id.buy_button).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        // Buying creates an order, and the pay screen is started with its "orderId" extra.
        assertEquals(OrderPayActivity.class.getName(), screenOf(pay));

        ProxyActivity payPage = open(pay);
        CommonWebView web = payPage.findViewById(R.id.web_view);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The pay page loads the server's /pay/ path followed by the order id.
        assertEquals(server.getBaseUrl() + "/pay/" + pay.getStringExtra("orderId"), shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not finish pages itself, so onPageFinished is called by hand
        // to reach the script injection and the hiding of the progress bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getTouchDom"));
        assertEquals(View.GONE, payPage.findViewById(R.id.progress_bar).getVisibility());
        // Opening the pay page does not make the user premium.
        assertFalse(PremiumManager.isPremium());
    }

    @Test
    public void appConfigOffersAnUpdateOnlyWhenTheServerHasOne() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<JSONObject> configs = new ArrayList<>();
        PremiumManager.fetchAppConfig(activity, configs::add);
        waitUntil(() -> configs.size() == 1);
        // The default config offers no update, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // The "config" field holds JSON encoded as a string, which is why its quotes are escaped
        // twice. Inside it, version.canUpdate is true, with a remark and a download URL.
        server.handle("/tincat/v1/app/config", ex -> VendorServer.send(ex, 200, "{\"config\":\"{\\\"version\\\":{\\\"canUpdate\\\":true,"
                + "\\\"remark\\\":\\\"Version 2 is out\\\",\\\"url\\\":\\\"https://www.vendor.example/app/tube/index.html\\\"}}\"}"));
        PremiumManager.fetchAppConfig(activity, configs::add);
        waitUntil(() -> configs.size() == 2);
        Dialog update = ShadowDialog.getLatestDialog();
        // The dialog's content text ends in a tab after the message; the dialog tests expect the
        // same.
        assertEquals("Version 2 is out\t", ((TextView) update.findViewById(R.id.content_text)).getText().toString());
        // OK starts an activity whose data is the update URL.
        update.findViewById(R.id.ok_button).performClick();
        assertEquals("https://www.vendor.example/app/tube/index.html", shadowOf(activity).getNextStartedActivity().getDataString());

        server.stop();
        PremiumManager.fetchAppConfig(activity, configs::add);
        // The update dialog is still the latest until a new one appears, so comparing against it
        // detects the error dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != update);
        assertEquals("Network error. Please make sure the network is ok!\t",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
        // Started again because stop() in @After stops the server once more.
        server.start();
    }

    @Test
    public void cachedRequestsAnswerWithNoDataAndWhenTheCacheCannotBeWritten() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The trial route answers 200 with no body.
        server.handle("/tincat/v1/order/trial", ex -> VendorServer.send(ex, 200, null));
        String full = server.getBaseUrl() + "/tincat/v1/order/price/";
        // a folder where the cache file would go: writing the cache fails
        new File(activity.getCacheDir(), SpeedFormatter.md5(full + "{}")).mkdirs();
        List<String> answers = new ArrayList<>();
        for (String url : List.of(server.getBaseUrl() + "/tincat/v1/order/trial", full)) {
            // Each request is awaited before the next is sent, so the answers stay in URL order.
            int before = answers.size();
            RequestConfig config = new RequestConfig();
            config.writeCache = true;
            new HttpClient().send(activity, 0, url, new JSONObject(), new HashMap<>(), config, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject data, int code) {
                    // Records the code and whether the data holds "priceList", or "null" when
                    // there is no data.
                    answers.add(code + " " + (data == null ? null : data.containsKey("priceList")));
                }
            });
            waitUntil(() -> answers.size() > before);
        }
        // A body-less 200 still reaches onSuccess, with null data. The price answer is still
        // delivered when its cache file cannot be written.
        assertEquals(List.of("200 null", "200 true"), answers);
    }

    @Test
    public void qrCodeScreenShowsTheCode() {
        ProxyActivity activity = open(screen(QrCodeActivity.class).putExtra("url", "https://www.vendor.example/app/tube/index.html"));
        // The QR image is drawn from the "url" extra when the screen is created.
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_image)).getDrawable());
    }
}
