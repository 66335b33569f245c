/*
 * Common contract for touch gesture detectors: a view feeds them events, and they report through
 * the listener set on them.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean isScaling();

    boolean isDragging();

    boolean onTouchEvent(MotionEvent event);

    void setListener(OnGestureListener listener);
}
