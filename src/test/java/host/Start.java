/*
 * Runs the app once at 360x640 dp xhdpi with native drawing. The vendor, subtitle and renderer
 * servers are started and their addresses are put into system properties before the launcher
 * activity is built. If the start property names a button on the first screen, it is clicked and
 * the started activity is shown too. show() builds each screen, lets the main looper run, then
 * prints its texts and saves a PNG. The servers are stopped in finally even when a screen fails.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import dlnarenderer.MediaRenderer;
import opensubtitles.SubtitleServer;
import vendorserver.VendorServer;

/**
 * The start command (README): runs the program in its host. Starts the stand-in servers of stubs/ on
 * loopback with the settings pointed at them, launches the launcher activity through the manifest's
 * application, prints each screen's visible texts and writes its picture under target/screens/;
 * -Dstart=video or -Dstart=music presses that choice on the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        VendorServer vendor = new VendorServer().start();
        SubtitleServer subtitles = new SubtitleServer("guest", "guest");
        MediaRenderer renderer = new MediaRenderer(0);
        renderer.start();
        System.setProperty("vendor_server", vendor.getBaseUrl());
        System.setProperty("opensubtitles.url", subtitles.getUrl());
        // The search address pairs loopback with the port the renderer reports for SSDP.
        System.setProperty("upnp.search.address", "127.0.0.1:" + renderer.getSsdpPort());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity first = show(launch);
            // The empty default means only the first screen is shown.
            String choice = System.getProperty("start", "");
            if (!choice.isEmpty()) {
                View button = withText(first.getWindow().getDecorView(), choice);
                // An unknown choice fails before any click, naming the missing text.
                if (button == null) throw new IllegalArgumentException("no choice named " + choice + " on the first screen");
                button.performClick();
                show(shadowOf(first).getNextStartedActivity());
            }
        } finally {
            vendor.stop();
            subtitles.stop();
            renderer.stop();
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // asSubclass throws if the component named in the intent is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // 50 rounds of idling plus 20 ms sleeps, about one second, give background work time to
        // post its results to the main thread before the screen is read.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // A proxyClass extra, when present, names the screen instead of the built class.
        String name = intent.hasExtra("proxyClass") ? intent.getStringExtra("proxyClass") : cls.getName();
        System.out.println("== " + name);
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bitmap takes the size of the laid-out decor view, which setup() gave it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Drops the leading app package from the file name, so
        // com.jalriro.tube.activity.HomeActivity becomes activity.HomeActivity.png.
        File file = new File(dir, name.replaceFirst("^com\\.jalriro\\.tube\\.", "") + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
        return activity;
    }

    private static void printTexts(View v) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!v.isShown()) return;
        // Prints only non-empty texts with some part inside the visible screen area.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            System.out.println("   " + ((TextView) v).getText());
        }
        // The ViewGroup check in the loop condition lets leaf views skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            printTexts(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Matches the whole text ignoring case, testing a view before its children and returning the
     * first match in child order, or null.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
