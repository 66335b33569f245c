/*
 * Small static helpers for posting view work and reading pointer data out of touch actions.
 */
package app.gesture;

import android.view.View;

public class GestureUtils {
    public static void postOnAnimationCompat(View view, Runnable runnable) {
        // The runnable runs just before the view's next animation frame.
        view.postOnAnimation(runnable);
    }

    public static int getPointerIndex(int action) {
        // Reads the pointer index from bits 8 to 15; for example, action 0x0106 gives index 1.
        return (action & 0xFF00) >> 8;
    }
}
