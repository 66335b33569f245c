/*
 * Tests ConfigListener under Robolectric by giving plain views custom attributes (jbind, jclick,
 * jvisible, jenable), adding them to a LinearLayout, and building a listener on that root. Each
 * test feeds JSON through bind and then checks what the views show, their visibility and enabled
 * state, and where clicks go. The second and third tests change values after bind, either with
 * setValue or by checking a box, and expect every view bound to that key to follow.
 */
package ui.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JCheckBox;
import com.jalriro.juicer.view.JTextView;
import com.jalriro.tube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigListenerTest {

    /**
     * Object handed to setTarget; the jclick value "onTitle" is expected to reach onTitle(View),
     * which records the clicked view.
     */
    public static class Target {
        View clicked;

        public void onTitle(View view) {
            clicked = view;
        }
    }

    /**
     * The set-up Activity only serves as the Context for the views; JUnit builds a fresh test
     * instance, and so a fresh Activity, for each test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void jbindShowsValuesAndJclickCallsTheTarget() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.jbind, "video.title").addAttribute(R.attr.jclick, "onTitle").build();
        LinearLayout root = new LinearLayout(activity);
        JTextView title = new JTextView(activity, attrs);
        root.addView(title);

        ConfigListener listener = new ConfigListener(root);
        Target target = new Target();
        listener.setTarget(target);
        // The dotted jbind path "video.title" is expected to resolve through the nested object to
        // "Cats".
        listener.bind(JSONObject.parseObject("{\"video\":{\"title\":\"Cats\"}}"));
        assertEquals("Cats", title.getText().toString());

        title.performClick();
        assertSame(title, target.clicked);
    }

    @Test
    public void negatedVisibilityAndSharedKeysFollowSetValue() {
        LinearLayout root = new LinearLayout(activity);
        // With "!busy" the view is expected to be VISIBLE while busy is false and GONE, not
        // INVISIBLE, once it is true.
        JTextView busy = new JTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.jvisible, "!busy").build());
        JCheckBox box = new JCheckBox(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.jbind, "on").build());
        JTextView mirror = new JTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.jbind, "on").build());
        root.addView(busy);
        root.addView(box);
        root.addView(mirror);
        ConfigListener listener = new ConfigListener(root);
        listener.bind(JSONObject.parseObject("{\"busy\":false,\"on\":false}"));
        assertEquals(View.VISIBLE, busy.getVisibility());

        // The value changes after bind, and the negated view must update without another bind
        // call.
        listener.setValue(null, "busy", true);
        assertEquals(View.GONE, busy.getVisibility());

        // Checking the box must write Boolean.TRUE into getData() under "on" and push it to the
        // other view bound to "on", which shows it as the text "true".
        box.setChecked(true);
        assertEquals(Boolean.TRUE, listener.getData().get("on"));
        assertEquals("true", mirror.getText().toString());
    }

    @Test
    public void setValueReadsDottedVisibleAndEnableKeysAsBindDoes() {
        LinearLayout root = new LinearLayout(activity);
        JTextView live = new JTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.jvisible, "video.live").addAttribute(R.attr.jenable, "video.live").build());
        root.addView(live);
        ConfigListener listener = new ConfigListener(root);
        listener.bind(JSONObject.parseObject("{\"video\":{\"live\":false}}"));
        assertEquals(View.GONE, live.getVisibility());

        // A dotted key given to setValue must reach both the jvisible and the jenable binding, as
        // bind did when it hid the view for false.
        listener.setValue(null, "video.live", true);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertTrue(live.isEnabled());
    }
}
